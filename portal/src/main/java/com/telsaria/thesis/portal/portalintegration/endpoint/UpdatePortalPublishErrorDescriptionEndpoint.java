/*
 * Stores an error description reported by the portal for a document: it reads docId and
 * errorDescription from the request, passes them to the portal integration service and answers
 * with a fixed ok element.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.app.PortalIntegrationService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class UpdatePortalPublishErrorDescriptionEndpoint extends AbstractPortalEndpoint {
    @Override
    protected Element processRequest(Element requestElement, Document responseDocument, Map<String, Object> preProcessResult) throws Exception {
        Element docIdEl = requestElement.element("docId");
        String docId = docIdEl.getText();

        Element errorDescriptionEl = requestElement.element("errorDescription");
        String portalPublishStateErrorDescription = errorDescriptionEl.getText();

        PortalIntegrationService portalIntegrationService = AppBeans.get("ts_PortalIntegrationService");
        // An empty text, such as from <errorDescription/>, is sent as null rather than as an empty
        // string; StringUtils.isEmpty also treats null as empty.
        portalIntegrationService.updatePortalErrorDescription(UuidProvider.fromString(docId),
                StringUtils.isEmpty(portalPublishStateErrorDescription) ? null : portalPublishStateErrorDescription);

        Element response = responseDocument.addElement("UpdatePortalPublishErrorDescriptionResponse", SCHEMA_URI);
        response.addElement("response", SCHEMA_URI).setText("ok");

        return response;
    }
}
