/*
 * Checks whether a report with a given name is visible to the current or substituted user, inside
 * a transaction from GetTx. A report qualifies when its roles index is null, or when it contains
 * the id of one of the user's roles. A user role without a role entity is matched by its role name
 * instead.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.global.QueryUtils;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.reports.entity.Report;
import com.telsaria.thesis.utils.GetTx;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Service;
import org.testng.collections.Maps;

@Service("thesis_ReportService")
public class ThesisReportServiceBean implements ThesisReportService {

    @Inject
    protected QueryTransformerFactory queryTransformerFactory;

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public boolean isReportAvailableForCurrentUser(String reportName) {
        return GetTx.call(em -> {
            User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
            String queryString = "select r from report$Report r where r.name = :reportName";

            List<UserRole> userRoles = user.getUserRoles();
            Map<String, String> roleParams = Maps.newHashMap();
            // With two roles the condition is "r.rolesIdx is null or r.rolesIdx like :role1 escape
            // '\' or r.rolesIdx like :role2 escape '\'". A user with no roles sees only reports
            // whose index is null.
            StringBuilder roleCondition = new StringBuilder("r.rolesIdx is null");
            for (int i = 0; i < userRoles.size(); i++) {
                UserRole ur = userRoles.get(i);
                String paramName = "role" + (i + 1);
                roleCondition.append(" or r.rolesIdx like :").append(paramName).append(" escape '\\'");
                if (ur.getRole() != null) {
                    roleParams.put(paramName, wrapIdxParameterForSearch(ur.getRole().getId().toString()));
                } else {
                    roleParams.put(paramName, wrapIdxParameterForSearch(ur.getRoleName()));
                }
            }

            QueryTransformer transformer = queryTransformerFactory.transformer(queryString);

            transformer.addWhereAsIs(roleCondition.toString());

            TypedQuery<Report> query = em.createQuery(transformer.getResult(), Report.class);

            for (String paramName : roleParams.keySet()) {
                query.setParameter(paramName, roleParams.get(paramName));
            }
            query.setParameter("reportName", reportName);
            // getFirstResult returns null when nothing matches, which gives false.
            Report report = query.getFirstResult();
            return report != null;
        });
    }

    protected String wrapIdxParameterForSearch(String value) {
        // Value "abc" becomes "%,abc,%", so the index must hold each value between commas,
        // including the first and last. escapeForLike makes % and _ inside the value literal.
        return "%," + QueryUtils.escapeForLike(value) + ",%";
    }
}
