/*
 * Returns a Base64 barcode for a card. After authenticating, it finds the card either through one
 * of its attachments ("entityId") or by its own id ("cardId"). It then asks ReminderWorkerBean for
 * barcode bytes for the resolved entity name and the card's id. When no card matches or no bytes
 * come back, an empty response element is returned. Errors are logged and rethrown, and the
 * security context is cleared afterward.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.portal.app.ReminderWorkerBean;
import com.telsaria.workflow.core.entity.Card;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetBarcodeEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(LoadListEntitiesEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            // This only fetches the bean; the load runs after authentication, so it uses the
            // caller's session.
            DataService dataService = AppBeans.get("cuba_DataService");
            Authentication.authenticate(requestElement);
            Metadata metadata = AppBeans.get(Metadata.class);
            // The name is mapped to its effective meta-class name before it is passed to the
            // barcode lookup.
            String entityName = metadata.getExtendedEntities().getEffectiveMetaClass(metadata.getClass(requestElement.element("entityName").getText())).getName();
            String entityId = requestElement.element("entityId").getText();
            // Both elements must be present even though only one is used, because getText is
            // called on each of them.
            String cardId = requestElement.element("cardId").getText();
            LoadContext<Card> ctx = new LoadContext<Card>(Card.class);
            // A non-blank entityId wins. With both ids sent, the attachment query is used and
            // cardId is ignored. A whitespace-only entityId counts as blank, so cardId is parsed
            // instead.
            if (StringUtils.isNotBlank(entityId)) {
                // Joining the attachments lets an attachment id find its owning card.
                ctx.setQuery(new LoadContext.Query("select c from wf$Card c join c.attachments a    where a.id = :id")
                        .setParameter("id", UuidProvider.fromString(entityId)));
            } else {
                ctx.setQuery(new LoadContext.Query("select c from wf$Card c    where c.id = :id")
                        .setParameter("id", UuidProvider.fromString(cardId)));
            }
            Card card = dataService.load(ctx);
            Element responseElem = responseDocument.addElement("GetBarcodeResponse", "http://www.telsaria.com/schema/thesis/reminder");
            if (card != null) {
                byte[] barcodeDecode = AppBeans.get(ReminderWorkerBean.class).getBarcode(entityName, card.getId());
                if (barcodeDecode != null) {
                    byte[] barcode = Base64.encodeBase64(barcodeDecode);
                    // The bytes are turned into text with the platform charset, which is harmless
                    // because Base64 output is ASCII.
                    responseElem.addElement("barcode").setText(barcode == null ? null : new String(barcode));
                }
            }
            return responseElem;
        } catch (Exception e) {
            log.error(String.format("%s: %s", getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
