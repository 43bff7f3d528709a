/*
 * Returns notifications for a list of user logins within a date range, reusing the parent's
 * reminder service, URL builder and timestamp format. Logins come from userLogins/userLogin, and
 * the bounds come from dateFrom and dateTo through the platform's Date datatype parser. Each
 * notification also carries the login of its user. preProcessRequest returns null without calling
 * substituteUser, so no user is substituted before the query.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.thesis.portal.reminder.ws.GetInfoResult;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class GetNotificationsByUsersAndDateEndpoint extends GetNotificationsEndpoint {

    @Override
    protected Element processRequest(Element requestElement, Document responseDocument, Map<String, Object> preProcessResult) throws Exception {
        List<String> userLogins = new ArrayList<String>();
        // An empty userLogins element gives an empty list. A missing one makes element() return
        // null and the loop throws.
        for (Object el : requestElement.element("userLogins").elements("userLogin")) {
            userLogins.add(((Element)el).getText());
        }
        Datatype datatype = Datatypes.get(Date.class);

        // The text must be in the format the Date datatype parses; a parse failure fails the
        // request.
        Date dateFrom = (Date) datatype.parse(requestElement.element("dateFrom").getText());
        Date dateTo = (Date) datatype.parse(requestElement.element("dateTo").getText());

        Element response = responseDocument.addElement("GetNotificationsByUsersAndDateResponse", SCHEMA_URI);

        // getInfoByUserList receives the logins and the two bounds as given; which end of the
        // range is inclusive is left to the service.
        GetInfoResult getInfoResult = service.getInfoByUserList(userLogins, dateFrom, dateTo);
        for (CardInfo cardInfo : getInfoResult.getCardInfoList()) {
            Element notificationEl = response.addElement("notification");
            notificationEl.addElement("id").setText(cardInfo.getId().toString());
            notificationEl.addElement("date").setText(DateFormatUtils.format(cardInfo.getCreateTs(), DATE_TIME_FMT));
            notificationEl.addElement("type").setText(StringUtils.defaultString(cardInfo.getType().toString()));
            notificationEl.addElement("description").setText(StringUtils.defaultString(cardInfo.getDescription()));
            // Field not present in the parent's response, so a caller querying several users can
            // tell which user each notification belongs to.
            notificationEl.addElement("userLogin").setText(StringUtils.defaultString(cardInfo.getUser().getLogin()));

            Element cardEl = notificationEl.addElement("card", SCHEMA_URI);
            cardEl.addElement("id").setText(cardInfo.getCard().getId().toString());
            cardEl.addElement("url").setText(makeUrl(cardInfo));
            cardEl.addElement("description").setText(cardInfo.getCard().getDescription());
        }

        return response;
    }

    /**
     * Replaces the parent's substitution step with a no-op that yields no pre-process map.
     */
    @Override
    protected Map<String, Object> preProcessRequest(Element requestElement, Document responseDocument) throws Exception {
        return null;
    }

}
