/*
 * Deletes one card-info record chosen by the "cardInfoId" element. It authenticates, loads the
 * record by id with a query and, if it is found, commits a context whose only content is that
 * record marked for removal. The response reports isSuccess "true" whether or not a record was
 * found, so an unknown id is not an error. A malformed id or any other failure is logged with its
 * stack trace and rethrown. Authentication is cleared in finally.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

/**
 * WebService for removing a card info record
 *
 */

public class RemoveCardInfoEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(LoadListEntitiesEndpoint.class);

    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Authentication.authenticate(requestElement);

            String entityId = requestElement.element("cardInfoId").getText();

            LoadContext<CardInfo> ctx = new LoadContext<CardInfo>(CardInfo.class);
            ctx.setQueryString("select ca From wf$CardInfo ca where ca.id=:id")
                    .setParameter("id", UuidProvider.fromString(entityId));
            DataService dataService = AppBeans.get(DataService.NAME);
            CardInfo card = dataService.load(ctx);
            if (card != null) {
                // Commits no new or changed instances; the single-element removal list is the only
                // work.
                CommitContext cC= new CommitContext(new Entity[0]);
                cC.setRemoveInstances(Collections.singletonList(card));
                dataService.commit(cC);
            }

            //fill XML file with values
            Element responseElem = responseDocument.addElement("RemoveCardInfoResponse", ReminderConstants.SCHEMA);
            // Reached on every normal return, including when no record matched the id.
            responseElem.addElement("isSuccess").setText("true");

            return responseElem;
        } catch (Exception e) {
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
