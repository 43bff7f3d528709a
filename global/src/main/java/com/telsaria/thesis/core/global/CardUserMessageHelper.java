/*
 * Joins users into one comma-separated string, using either each user's instance name or the
 * official format from FormatTools.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.FormatTools;

import java.util.List;

import javax.annotation.Nonnull;

public class CardUserMessageHelper {
    /**
     * Resolved once when the class loads, so the bean registry must be available before first use.
     */
    protected static FormatTools formatTools = AppBeans.get("thesis_FormatTools");

    public @Nonnull static String getCommaSeparatedUsers(List<User> users){
        return getCommaSeparatedUsers(users, true);
    }

    /**
     * A null list gives "", an empty list gives a single space, and null users are skipped. For
     * example, [A, null, B] yields "A, B", because the separator is added only once text exists.
     */
    public @Nonnull static String getCommaSeparatedUsers(List<User> users, boolean useInstanceName) {
        if (users != null) {
            if (users.isEmpty())
                return " ";

            StringBuilder ret = new StringBuilder();
            for (User u : users) {
                if (u != null) {
                    if (ret.length() > 0)
                        ret.append(", ");
                    if (useInstanceName) {
                        ret.append(u.getInstanceName());
                    } else {
                        ret.append(formatTools.formatOfficial(u, null));
                    }
                }
            }
            return ret.toString();
        }
        return "";
    }
}
