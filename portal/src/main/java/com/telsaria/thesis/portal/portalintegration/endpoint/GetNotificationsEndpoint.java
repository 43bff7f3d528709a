/*
 * Returns notifications from the injected reminder web service after substituteUser has put the
 * portal user named in the request into the session. Each CardInfo becomes a notification element
 * with id, creation timestamp, type and description. It also gets a card element with the card id,
 * an opening URL from makeUrl, and the card description. The users-and-dates subclass reuses
 * service, DATE_TIME_FMT and makeUrl.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EntityLoadInfo;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.thesis.core.app.UrlService;
import com.telsaria.thesis.portal.reminder.ws.GetInfoResult;
import com.telsaria.thesis.portal.reminder.ws.ReminderWebService;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class GetNotificationsEndpoint extends AbstractPortalEndpoint {

    /**
     * Second-precision local timestamp with a literal T between date and time and no zone part.
     */
    public static final String DATE_TIME_FMT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Must be set through setService before any request; processRequest and the subclass call it
     * without a null check.
     */
    protected ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element processRequest(Element requestElement, Document responseDocument, Map<String, Object> preProcessResult) throws Exception {
        Element response = responseDocument.addElement("GetNotificationsResponse", SCHEMA_URI);
        // getInfo takes no arguments. It runs after preProcessRequest has substituted the portal
        // user into the session.
        GetInfoResult getInfoResult = service.getInfo();
        for (CardInfo cardInfo : getInfoResult.getCardInfoList()) {
            Element notificationEl = response.addElement("notification");
            notificationEl.addElement("id").setText(cardInfo.getId().toString());
            notificationEl.addElement("date").setText(DateFormatUtils.format(cardInfo.getCreateTs(), DATE_TIME_FMT));
            notificationEl.addElement("type").setText(StringUtils.defaultString(cardInfo.getType().toString()));
            notificationEl.addElement("description").setText(StringUtils.defaultString(cardInfo.getDescription()));

            Element cardEl = notificationEl.addElement("card", SCHEMA_URI);
            cardEl.addElement("id").setText(cardInfo.getCard().getId().toString());
            cardEl.addElement("url").setText(makeUrl(cardInfo));
            cardEl.addElement("description").setText(cardInfo.getCard().getDescription());
        }
        return response;
    }

    @Override
    protected Map<String, Object> preProcessRequest(Element requestElement, Document responseDocument) throws Exception {
        substituteUser(requestElement);
        return null;
    }

    /**
     * Builds webAppUrl + "/open?screen=<meta class name>.edit&item=<load info>&user=<id of the
     * CardInfo's user>". For a card whose meta class is named X, the screen part reads X.edit.
     * Both the base URL and the full link are then passed to the URL service's numerator method,
     * and its result is returned.
     */
    protected String makeUrl(CardInfo cardInfo) {
        EntityLoadInfo loadInfo = EntityLoadInfo.create(cardInfo.getCard(), "edit");

        Configuration configuration = AppBeans.get("cuba_Configuration");
        UrlService urlService = AppBeans.get("docflow_UrlService");

        GlobalConfig config = configuration.getConfig(GlobalConfig.class);
        String url = config.getWebAppUrl() +
                "/open?screen=" + cardInfo.getCard().getMetaClass().getName() + ".edit" +
                "&item=" + loadInfo.toString() +
                "&user=" + cardInfo.getUser().getId();

        return urlService.generateUrlByNumerator(config.getWebAppUrl(), url);
    }
}
