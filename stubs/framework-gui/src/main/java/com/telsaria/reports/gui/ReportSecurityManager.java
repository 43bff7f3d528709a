/* Stand-in for the framework's reports GUI, written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui;

import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.QueryUtils;
import com.telsaria.cuba.security.entity.User;

import org.springframework.stereotype.Component;

/**
 * Narrows a query of reports ({@code select r from report$Report r ...}) to those the user may run: reports
 * without roles, or with a role of the user's; for a screen id, to the reports that name that screen in their
 * screens' index (",id1,id2,", as the roles' index is queried) and those that name none (open to every screen,
 * as a report of no roles is to every user: the report wizard's).
 */
@Component(ReportSecurityManager.NAME)
public class ReportSecurityManager {

    public static final String NAME = "report_ReportSecurityManager";

    public void applySecurityPolicies(LoadContext<?> lc, String screenId, User user) {
        LoadContext.Query query = lc.getQuery();
        String q = query.getQueryString();
        String condition = "(r.roles is empty or exists (select ur from sec$UserRole ur"
                + " where ur.user.id = :reportSecurityUserId and ur.role member of r.roles))";
        if (screenId != null) {
            condition += " and (r.screensIdx is null or r.screensIdx like :reportSecurityScreen escape '\\')";
            query.setParameter("reportSecurityScreen", "%," + QueryUtils.escapeForLike(screenId) + ",%");
        }
        if (q.toLowerCase().contains(" where ")) {
            q = q.replaceFirst("(?i) where ", java.util.regex.Matcher.quoteReplacement(" where " + condition + " and "));
        } else if (q.toLowerCase().contains(" order by ")) {
            q = q.replaceFirst("(?i) order by ", java.util.regex.Matcher.quoteReplacement(" where " + condition + " order by "));
        } else {
            q = q + " where " + condition;
        }
        query.setQueryString(q);
        query.setParameter("reportSecurityUserId", user.getId());
    }
}
