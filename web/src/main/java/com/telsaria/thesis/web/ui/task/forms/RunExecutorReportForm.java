/*
 * Collects the parameters for a report and prints it. The date defaults to now, and the executor
 * list is loaded from users linked to employees. Whenever the department changes, the executor
 * list is cleared and reloaded, filtered to that department. Print needs a date. It passes date,
 * department, executor and a "runs" user to the report manager, then closes the window. Cancel
 * closes the window with no other action.
 */
package com.telsaria.thesis.web.ui.task.forms;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaComboBox;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.gui.ReportGuiManager;
import com.telsaria.thesis.core.app.ThesisConstants;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.workflow.gui.base.action.AbstractForm;
import com.vaadin.data.HasValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class RunExecutorReportForm extends AbstractForm {

    /**
     * Report to print, taken from the "report" init parameter and passed unchanged to printReport.
     */
    protected Report report;

    @Inject
    protected TimeSource timeSource;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected DataService dataService;
    @Inject
    protected ReportGuiManager reportGuiManager;
    @Inject
    protected LookupField exec;
    @Inject
    protected LookupField department;
    @Inject
    protected DateField date;
    @Inject
    protected Button printReport;
    @Inject
    protected Button cancelReport;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        report = (Report) params.get("report");
        // Pre-filling the date means print works without the user touching the field; only
        // clearing it leads to the notification branch.
        date.setValue(timeSource.currentTimestamp());
        exec.setOptionsList(getOptionList());
        printReport.setAction(new AbstractAction("printReport") {
            @Override
            public void actionPerform(Component component) {
                if (date.getValue() != null) {
                    Map<String, Object> collectedParams = new HashMap<>();
                    collectedParams.put("date", date.getValue());
                    collectedParams.put("dep", department.getValue());
                    collectedParams.put("exec", exec.getValue());
                    // Users outside the full-access group get themselves (or the user they
                    // substitute for) as "runs". Full-access users get the key with a null value
                    // instead.
                    if (!userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getGroup().getId()
                            .equals(ThesisConstants.SEC_GROUP_FULL_ACCESS_ID)) {
                        collectedParams.put("runs", userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
                    } else {
                        collectedParams.put("runs", null);
                    }
                    reportGuiManager.printReport(report, collectedParams);
                    close("printReport");
                } else {
                    showNotification(messages.getMessage(getClass(), "notifications.noSelectedEntity"), Frame.NotificationType.HUMANIZED);
                }
            }
        });
        cancelReport.setAction(new AbstractAction("cancelReport") {
            @Override
            public void actionPerform(Component component) {
                close("cancelReport");
            }
        });

        // The listener is added to the unwrapped Vaadin combo box. It clears exec before
        // reloading, so the old executor is not kept once the list is filtered to another
        // department.
        CubaComboBox vDepartmentField = (CubaComboBox) WebComponentsHelper.unwrap(department);
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // along with the component.
        vDepartmentField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) valueChangeEvent -> {
            exec.setValue(null);
            exec.setOptionsList(getOptionList());
        });
    }

    /**
     * Builds a JPQL query joining users to employees. "distinct" stops a user with several
     * employee rows from appearing more than once. With no department chosen, every user linked to
     * any employee is returned; with one chosen, only users linked to an employee in that
     * department are returned.
     */
    private List getOptionList() {
        LoadContext<TsUser> ctx = new LoadContext<>(TsUser.class);
        StringBuilder sb = new StringBuilder("select distinct u from tm$User u, df$Employee e where e.user = u ");
        // This check and the one that binds the parameter must stay paired; otherwise the query
        // has a placeholder with no value, or a value with no placeholder.
        if (department.getValue() != null)
            sb.append("and e.department.id = :param ");

        LoadContext.Query query = new LoadContext.Query(sb.toString());
        if (department.getValue() != null)
            query.setParameter("param", ((Department) department.getValue()).getId());

        ctx.setQuery(query);
        return dataService.loadList(ctx);
    }

    /**
     * Always returns an empty string; this form collects no comment.
     */
    public String getComment() {
        return "";
    }
}
