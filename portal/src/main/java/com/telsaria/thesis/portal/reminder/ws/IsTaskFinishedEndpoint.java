package com.telsaria.thesis.portal.reminder.ws;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

/**
 * Answers whether a task, found directly or through one of its attachments, has a state outside a
 * fixed list. After authentication it loads the card by cardId when fileId is empty, otherwise the
 * card owning the attachment with id fileId, skipping deleted cards in both cases. The answer is
 * "true" only for a Task whose state is non-null and not among finishedStates; any other case,
 * including no card found, gives "false". Authentication is cleared in finally, and errors are
 * logged and rethrown.
 */
public class IsTaskFinishedEndpoint extends AbstractDom4jPayloadEndpoint {

    /**
     * Matched by exact string equality against the card state, commas included.
     */
    List<String> finishedStates = Lists.newArrayList(",New,", ",Assigned,", ",InWork,", ",InControl,",
            ",Completed,", ",NotCompleted,", ",Refused,", ",DelayedStart,");
    
    private Log log = LogFactory.getLog(LoadListEntitiesEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Authentication.authenticate(requestElement);

            DataService dataService = AppBeans.get(DataService.NAME);

            String entityId = requestElement.element("fileId").getText();
            String cardId = requestElement.element("cardId").getText();

            // если файл не прикреплен, смотрится по таску, если прикреплен, то по файлу
            String query;
            if (StringUtils.isEmpty(entityId)) {
                query = "select c from wf$Card c " +
                        "where c.id = :id and c.deleteTs is null";
            } else {
                query = "select ca.card from wf$CardAttachment ca " +
                        "where ca.id = :id and ca.card.deleteTs is null";
            }

            LoadContext<Card> ctx = new LoadContext<>(Card.class);
            // Only one id is parsed: fileId when present, otherwise cardId, so an empty fileId
            // with an empty cardId fails while parsing.
            ctx.setQuery(new LoadContext.Query(query).setParameter("id", UuidProvider.fromString(StringUtils.isEmpty(entityId) ? cardId : entityId)));
            Card card = dataService.load(ctx);

            Element responseElem = responseDocument.addElement("IsTaskFinishedResponse", "http://www.telsaria.com/schema/thesis/reminder");
            // A deleted card or an attachment with no matching card yields null and falls through
            // to "false".
            if (card != null && card instanceof Task && !finishedStates.contains(card.getState()) && card.getState() != null) {
                 responseElem.addElement("isFinished").setText("true");
            } else {
                responseElem.addElement("isFinished").setText("false");
            }
            return responseElem;
        } catch (Exception e) {
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
