/*
 * Fills a new document's organization, department and owner from the employee record linked to the
 * current or substituted user. The employee is loaded in its own transaction, and then the fields
 * are set on the in-memory document. If no organization results, the configured default
 * organization is used.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.creator.init;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.CardCreator;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Organization;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(DocFieldsInitializer.NAME)
public class DocFieldsInitializer {

    public static final String NAME = "thesis_DocFieldsInitializer";

    @Inject
    protected Persistence persistence;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Configuration configuration;

    /**
     * The two flags control only department and owner. Organization is always considered: it is
     * taken from the employee's department when there is one, otherwise from configuration.
     */
    public void initDepartmentAndOrganization(CardCreator cardCreator, Doc doc,
                                              boolean needToFillDepartment,
                                              boolean needToFillOwner) {
        Employee currentEmployee = loadCurrentUserEmployee();
        if (currentEmployee != null) {
            Department department = currentEmployee.getDepartment();
            if (department != null) {
                // This overwrites any organization already on the document, even with null when
                // the department has none. The null case is then caught by the default below.
                doc.setOrganization(department.getOrganization());
                if (needToFillDepartment) {
                    doc.setDepartment(department);
                }
            }
            if (needToFillOwner) {
                doc.setOwner(currentEmployee);
            }
        }

        // The default is reached when there is no employee, the employee has no department, or the
        // department's organization is null.
        if (doc.getOrganization() == null) {
            Organization defaultOrganization = configuration.getConfig(DefaultEntityConfig.class).getOrganizationDefault();
            doc.setOrganization(defaultOrganization);
        }
    }

    protected Employee loadCurrentUserEmployee() {
        // The match is on the user id of the current or substituted user. getFirstResult yields
        // the first matching employee or null, and the named view sets which attributes are
        // loaded.
        return persistence.createTransaction().execute((Transaction.Callable<Employee>) em -> em.createQuery("select e from df$Employee e where e.user.id = :userId", Employee.class)
                .setParameter("userId", userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getId())
                .setViewName("mobile-client-init-new-card")
                .getFirstResult());

    }

    public void postInitialize(CardCreator cardCreator, Doc doc) {
    }
}
