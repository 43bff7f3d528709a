/*
 * Answers the reminder client's GetInfo request with one page of card info notifications and the
 * total count for the same users. The request is authenticated first, the user ids come from
 * NotificationService, and ReminderWebService turns them into one map that drives both the page
 * and the count. Each card info becomes a notification element with date, description, card,
 * status, activity and user. Card details come from ReminderWorkerBean (state), the latest
 * finished assignment (planned finish date) and makeUrl (link).
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EntityLoadInfo;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.NotificationService;
import com.telsaria.thesis.core.app.UrlService;
import com.telsaria.thesis.portal.app.ReminderWorkerBean;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetInfoEndpoint extends AbstractDom4jPayloadEndpoint {

    private Log log = LogFactory.getLog(GetInfoEndpoint.class);
    private ReminderWebService service;
    /**
     * Local time to the second with a literal T and no zone or milliseconds; used for both the
     * notification date and the card's finishDatePlan.
     */
    public static final String DATE_TIME_FMT = "yyyy-MM-dd'T'HH:mm:ss";

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            // Must run before any service call; the finally block pairs it with
            // Authentication.forget whether the request succeeds or throws.
            Authentication.authenticate(requestElement);
            NotificationService notificationService = AppBeans.get(NotificationService.class);
            List<UUID> userIds = notificationService.getNotificationUserIds();
            // The same map feeds the page query and the count below, so countCardInfo always
            // describes the same user set as the listed notifications.
            Map<UUID, String> selectedAndSubstitutedUser = service.getMapSelectedAndSubstitutedUser(userIds, true);

            // Defaults used when the request leaves the paging elements empty, omits them or sends
            // non-numbers.
            int firstNumber = 0;
            int maxCardCount = 100;
            try {
                // Both parses share one catch, so a failure keeps whatever was already set:
                // firstCardInfoNumber "20" with maxCardCount "abc" gives 20 and 100, while a
                // missing firstCardInfoNumber element throws before maxCardCount is read and
                // leaves 0 and 100.
                firstNumber = StringUtils.isEmpty(requestElement.element("firstCardInfoNumber").getText()) ? 0 : Integer.parseInt(requestElement.element("firstCardInfoNumber").getText());
                maxCardCount = StringUtils.isEmpty(requestElement.element("maxCardCount").getText()) ? 100 : Integer.parseInt(requestElement.element("maxCardCount").getText());
            } catch (Exception e) {
                // do nothing, value does not set
            }

            GetInfoResult result = service.getInfo(firstNumber, maxCardCount, selectedAndSubstitutedUser);

            Element responseElem = responseDocument.addElement("GetInfoResponse", "http://www.telsaria.com/schema/thesis/reminder");
            Element notificationsElem = responseElem.addElement("notifications");
            Element countCardInfo = responseElem.addElement("countCardInfo");
            // Filled from the service count, not from the page size, so a client can compare it
            // with firstNumber to page further.
            countCardInfo.setText(service.getCardInfoCount(selectedAndSubstitutedUser));

            for (CardInfo cardInfo : result.getCardInfoList()) {
                Element notificationElem = notificationsElem.addElement("notification");
                notificationElem.addAttribute("id", cardInfo.getId().toString());

                Element dateElem = notificationElem.addElement("date");
                dateElem.setText(DateFormatUtils.format(cardInfo.getCreateTs(), DATE_TIME_FMT));

                Element descrElem = notificationElem.addElement("description");
                String description = cardInfo.getDescription();
                descrElem.setText(description != null ? description : "");

                Element cardElem = notificationElem.addElement("card");
                // A card info without a card still gets a card element, built from the card info's
                // own id and description with empty state and url, so clients can read every
                // notification the same way.
                if (cardInfo.getCard() == null) {
                    cardElem.addAttribute("id", String.valueOf(cardInfo.getId()));
                    Element cardDescrElem = cardElem.addElement("description");
                    description = cardInfo.getDescription();
                    cardDescrElem.setText(description != null ? description : "");
                    cardElem.addAttribute("state", "");
                    Element urlElem = cardElem.addElement("url");
                    urlElem.setText("");
                } else{
                    cardElem.addAttribute("id", cardInfo.getCard().getId().toString());
                    Element cardDescrElem = cardElem.addElement("description");
                    description = cardInfo.getCard().getInstanceName();
                    cardDescrElem.setText(description != null ? description : "");

                    LoadContext<Assignment> ctx = new LoadContext(Assignment.class);
                    // Only finished assignments of this user on this card, newest first; the first
                    // one's due date becomes finishDatePlan. A card info without user has none.
                    ctx.setQueryString("select a from wf$Assignment a where a.user.id = :userId" +
                            " and a.card.id = :cardId" +
                            " and a.finished is not null order by a.finished desc")
                            .setParameter("userId", cardInfo.getUser() == null ? null : cardInfo.getUser().getId())
                            .setParameter("cardId", cardInfo.getCard().getId());
                    // With no user the query is never run and the list stays empty, so
                    // finishDatePlan ends up null.
                    List<Assignment> assignments = cardInfo.getUser() == null ? Collections.<Assignment>emptyList()
                            : AppBeans.get(DataService.class).loadList(ctx);

                    // The query sorts by finish time descending, so index 0 is the most recently
                    // finished assignment and its due date is used.
                    Date finishDatePlan = !assignments.isEmpty() ? assignments.get(0).getDueDate() : null;

                    String state = AppBeans.get(ReminderWorkerBean.class).getStateFromCardInfo(cardInfo);
                    cardElem.addAttribute("state", state != null ? state : "");

                    // The attribute is left out entirely, not written empty, when no finished
                    // assignment exists.
                    if (finishDatePlan != null) {
                        cardElem.addAttribute("finishDatePlan", DateFormatUtils.format(finishDatePlan, DATE_TIME_FMT));
                    }
                    Element urlElem = cardElem.addElement("url");
                    // Comment activities get a link that opens the card on its comment tab; every
                    // other activity gets the plain edit link.
                    if ("Comment".equals(cardInfo.getActivity())) {
                        urlElem.setText(makeUrl(cardInfo, true));
                    } else {
                        urlElem.setText(makeUrl(cardInfo, false));
                    }
                }

                // A null type becomes an empty status, whereas String.valueOf on a null activity
                // writes the text "null".
                notificationElem.addAttribute("status", cardInfo.getType() == null ? "" : String.valueOf(cardInfo.getType()));
                notificationElem.addAttribute("activity", String.valueOf(cardInfo.getActivity()));

                User user = cardInfo.getUser();
                // A card info without user is reported with "?" for id, login and name; a user
                // with a null name gets an empty name instead.
                String id = "?", login = "?", name = "?";
                if (user != null) {
                    id = user.getId().toString();
                    login = user.getLogin();
                    name = user.getName() == null ? "" : user.getName();
                }
                Element userElem = notificationElem.addElement("user");
                userElem.addAttribute("id", id);
                Element userLoginElem = userElem.addElement("login");
                userLoginElem.setText(login);
                Element userNameElem = userElem.addElement("name");
                userNameElem.setText(name);
            }
            // The returned root is the element already added to responseDocument.
            return responseElem;
        } catch (Exception e) {
            // The failure is logged with the endpoint's class name and rethrown so the web service
            // framework still produces a fault.
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }

    /**
     * Builds the web link that opens the card's edit screen as the card info's user, e.g.
     * <webAppUrl>/open?screen=<metaclass>.edit&item=<loadInfo>&user=<uuid> (no user parameter for a
     * card info without user), then passes it to the UrlService with the web app URL.
     */
    private String makeUrl(CardInfo cardInfo, boolean isTabComment) {
        // The item parameter carries the card together with the "edit" view name as encoded by
        // EntityLoadInfo.
        EntityLoadInfo loadInfo = EntityLoadInfo.create(cardInfo.getCard(), "edit");
        Configuration config = AppBeans.get("cuba_Configuration");
        UrlService urlService = AppBeans.get("docflow_UrlService");
        GlobalConfig globalConfig = config.getConfig(GlobalConfig.class);

        StringBuilder url = new StringBuilder()
                .append(globalConfig.getWebAppUrl())
                .append("/open?")
                .append("screen=")
                .append(cardInfo.getCard().getMetaClass().getName())
                .append(".edit")
                .append("&item=")
                .append(loadInfo.toString())
                .append(cardInfo.getUser() == null ? "" : "&user=" + cardInfo.getUser().getId());

        // Appended last, after the optional user parameter.
        if (isTabComment) {
            url.append("&params=isTabComment:true");
        }
        // The link returned is whatever UrlService produces from the web app URL and the built
        // string, not necessarily the string itself.
        return urlService.generateUrlByNumerator(globalConfig.getWebAppUrl(), url.toString());
    }
}
