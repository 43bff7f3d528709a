/*
 * Returns the documents in a requested portal publish state. Each document carries its card fields
 * and only those attachments whose own publish state matches. The state name comes from the
 * portalPublishState element and is resolved with valueOf, so an unknown name fails the request
 * with IllegalArgumentException. preProcessRequest is not overridden, so no user substitution
 * takes place. Dates are written as two-digit day, two-digit month and four-digit year through one
 * shared formatter.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class GetDocByPublishStateEndpoint extends AbstractPortalEndpoint {

    protected static final String DATE_FORMAT = "dd.MM.yyyy";
    /**
     * SimpleDateFormat keeps mutable state and this instance is shared by every call on this
     * endpoint object, hence the synchronized block in formatDate.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

    @Override
    protected Element processRequest(Element requestElement, Document responseDocument, Map<String, Object> preProcessResult) throws Exception {

        Element portalPublishStateElement = requestElement.element("portalPublishState");
        String portalPublishStateStr = portalPublishStateElement.getText();

        PortalIntegrationService portalIntegrationService = AppBeans.get("ts_PortalIntegrationService");
        // The text must match an enum constant name exactly, case included.
        PortalPublishState portalPublishState = PortalPublishState.valueOf(portalPublishStateStr);
        List<SimpleDoc> docs = portalIntegrationService.getDocsByPublishState(portalPublishState);

        Element responseElement = responseDocument.addElement("GetDocsByPublishStateResponse", SCHEMA_URI);

        for (SimpleDoc doc : docs) {
            Element docEl = responseElement.addElement("doc", SCHEMA_URI);
            // A missing kind, organization or department is written as an empty string rather than
            // dropping the element.
            docEl.addElement("docKind", SCHEMA_URI).setText(doc.getDocKind() == null ? "" : doc.getDocKind().getName());
            docEl.addElement("number", SCHEMA_URI).setText(doc.getNumber());
            docEl.addElement("date", SCHEMA_URI).setText(formatDate(doc.getDate()));
            docEl.addElement("regNumber", SCHEMA_URI).setText(StringUtils.defaultString(doc.getRegNo()));
            docEl.addElement("regDate", SCHEMA_URI).setText(formatDate(doc.getRegDate()));
            docEl.addElement("content", SCHEMA_URI).setText(StringUtils.defaultString(doc.getComment()));
            docEl.addElement("organization", SCHEMA_URI).setText(doc.getOrganization() == null ? "" : doc.getOrganization().getName());
            docEl.addElement("department", SCHEMA_URI).setText(doc.getDepartment() == null ? "" : doc.getDepartment().getName());
            docEl.addElement("docId", SCHEMA_URI).setText(StringUtils.defaultString(doc.getId().toString()));
            docEl.addElement("theme", SCHEMA_URI).setText(StringUtils.defaultString(doc.getTheme()));
            docEl.addElement("description", SCHEMA_URI).setText(StringUtils.defaultString(doc.getDescription()));
            Element attachmentsEl = docEl.addElement("attachments", SCHEMA_URI);
            // Each attachment is cast to ThesisCardAttachment, so an attachment of another type
            // throws ClassCastException and fails the whole response.
            for (CardAttachment cardAttachment : doc.getAttachments()) {
                ThesisCardAttachment thesisCardAttachment = (ThesisCardAttachment) cardAttachment;
                // Identity comparison is enough because enum constants are singletons. Attachments
                // in other states are skipped, so a document can end up with an empty attachments
                // element.
                if (thesisCardAttachment.getPortalPublishState() == portalPublishState) {
                    Element attachmentEl = attachmentsEl.addElement("attachment", SCHEMA_URI);
                    attachmentEl.addElement("name", SCHEMA_URI).addText(cardAttachment.getName());
                    attachmentEl.addElement("fileName", SCHEMA_URI).addText(cardAttachment.getFile().getName());
                    attachmentEl.addElement("fileSize", SCHEMA_URI).addText(cardAttachment.getFile().getSize().toString());
                    attachmentEl.addElement("attachmentType", SCHEMA_URI).addText(cardAttachment.getAttachType() == null ? "" : cardAttachment.getAttachType().getLocName());
                    attachmentEl.addElement("fileId", SCHEMA_URI).addText(cardAttachment.getFile().getId().toString());
                }
            }
        }

        return responseElement;
    }

    /**
     * Null gives an empty string. Otherwise the date is formatted under the lock, so day 5 of
     * month 3 comes out as "05.03." followed by the four-digit year.
     */
    protected String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        synchronized (sdf) {
            return sdf.format(date);
        }
    }

}
