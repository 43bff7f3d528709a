/*
 * Builds the rows of the reservation-number history table from one packed string passed as the
 * "comment" parameter. loadData splits it into records on '|' and splits each record into
 * key/value pairs on '=' and ';'. Each record with an operation type becomes a
 * ReservationNumberInfo with a formatted date, a user name from getUserName and a localized action
 * text, stored in the inherited data map under the new entity's id.
 */
package com.telsaria.thesis.web.ui.reservationnumber;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.ReservationNumberInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

public class ReservationNumberInfoDatasource extends CollectionDatasourceImpl<ReservationNumberInfo, UUID> {
    protected Messages messages = AppBeans.get(Messages.class);

    @Override
    protected void loadData(Map<String, Object> params) {
        // Every row date uses the day.month.year pattern with two-digit day and month.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        final String comment = (String) params.get("comment");

        // Without a comment the method returns before clearing, so rows from an earlier load stay
        // in place.
        if (comment == null) return;
        data.clear();

        String[] comments = comment.split("\\|");

        // Declared outside the record loop, so a key missing from one record keeps the value from
        // an earlier record.
        String typeOper = null;
        UUID userId = null;
        Date operDate = null;
        Date oldDate = null;
        Date newDate = null;

        for (String s : comments) {
            // A record such as OT=C;OD=<millis> yields the tokens OT, C, OD, <millis>, read two at
            // a time as key and value; a key with no value makes nextToken throw
            // NoSuchElementException.
            StringTokenizer st = new StringTokenizer(s, "=;");

            while (st.hasMoreTokens()) {
                String key = st.nextToken();
                String val = st.nextToken();
                switch (key) {
                    case "OT":
                        typeOper = val;
                        break;
                    case "U":
                        userId = UuidProvider.fromString(val);
                        break;
                    case "OD":
                        // Values of OD, OR and NR are epoch milliseconds; a non-numeric value
                        // makes Long.valueOf throw NumberFormatException.
                        operDate = new Date(Long.valueOf(val));
                        break;
                    case "OR":
                        oldDate = new Date(Long.valueOf(val));
                        break;
                    case "NR":
                        newDate = new Date(Long.valueOf(val));
                        break;
                }
            }
            // заполним по очередной записи таблицу
            if (typeOper != null) {
                ReservationNumberInfo infoNumber = new ReservationNumberInfo();
                infoNumber.setDateAction(dateFormat.format(operDate));
                infoNumber.setUser(getUserName(userId));
                // Type T fills the transfer message with the old and new dates, C and S use fixed
                // messages, and any other type leaves the action unset.
                switch (typeOper) {
                    case "T":
                        String actiontext = messages.getMessage(getClass(), "comment.transfer");
                        infoNumber.setAction(String.format(actiontext, dateFormat.format(oldDate), dateFormat.format(newDate)));
                        break;
                    case "C":
                        infoNumber.setAction(messages.getMessage(getClass(), "comment.close"));
                        break;
                    case "S":
                        infoNumber.setAction(messages.getMessage(getClass(), "comment.clearscan"));
                        break;
                }
                data.put(infoNumber.getId(), infoNumber);
            }
        }
    }

    /**
     * Loads the user by id with the minimal view and returns the name, or the login in brackets
     * when the name is null, e.g. login admin with no name gives [admin].
     */
    protected String getUserName(UUID userId) {
        LoadContext<User> loadContext = new LoadContext<>(User.class)
                .setView(AppBeans.get(Metadata.class).getViewRepository().getView(User.class, "_minimal"));
        loadContext.setQueryString("select u from tm$User u where u.id = :userId")
                .setParameter("userId", userId);
        // A null userId or an unknown id makes load return null, and an empty name is shown then.
        User user = getDsContext().getDataSupplier().load(loadContext);
        if (user == null) return "";
        return user.getName() == null ? "[" + user.getLogin() + "]" : user.getName();
    }
}
