/*
 * Parameter form for the substitute-activity report. On `commit`, the form is validated, then the
 * chosen users, period and card types are put into a map under the parameter names the report
 * uses. The report is then loaded by its code and printed through `ReportGuiManager`.
 */
package com.telsaria.thesis.web.ui.settings.forms;

import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TokenList;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.gui.ReportGuiManager;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.CardType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;

public class RunSubstituteActivityReportForm extends AbstractWindow {

    @Inject
    protected LookupField<User> substitutedUser;

    @Inject
    protected LookupField<User> user;

    @Inject
    protected DateField<Date> periodFrom;

    @Inject
    protected DateField<Date> periodTo;

    @Inject
    protected TokenList<CardType> cardTypeTokenList;

    @Inject
    protected ReportGuiManager reportGuiManager;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected UserSessionTools userSessionTools;

    /**
     * Code of the report that `loadReport` searches for.
     */
    protected String SUBSTITUTE_ACTIVITY_REPORT_CODE = "substituteActivityReport";

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Starts with the session's current or substituted user as the substituted user.
        substitutedUser.setValue(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());

        // Users who are not administrators cannot change the substituted user, so they can only
        // report on themselves.
        if (!userSessionTools.isCurrentUserAdministrator()) {
            substitutedUser.setEditable(false);
        }

        // Changing the substituted user clears the user field, so a choice made for the previous
        // substituted user is not kept.
        substitutedUser.addValueChangeListener(userValueChangeEvent -> user.setValue(null));
    }

    @Override
    public void ready() {
        super.ready();

        ((DatasourceImplementation) cardTypeTokenList.getDatasource()).valid();
    }

    /**
     * Adds two checks after the standard ones: at least one card type must be chosen, and the
     * start date must not be after the end date. Equal dates pass, and if either date is empty the
     * period check is skipped.
     */
    @Override
    protected void postValidate(ValidationErrors errors) {
        super.postValidate(errors);

        if (CollectionUtils.isEmpty(cardTypeTokenList.getValue())) {
            errors.add(getMessage("cardTypes.requiredMsg"));
        }

        if (periodFrom.getValue() != null
                && periodTo.getValue() != null
                && periodFrom.getValue().after(periodTo.getValue())) {
            errors.add(getMessage("periodError"));
        }
    }

    /**
     * Nothing is printed unless `validateAll` passes. The user and dates may still be null here
     * and are passed as null values.
     */
    public void commit() {
        if (validateAll()) {
            Map<String, Object> params = new HashMap<>();

            params.put("user", user.getValue());
            params.put("substitutedUser", substitutedUser.getValue());
            params.put("fromDate", periodFrom.getValue());
            params.put("toDate", periodTo.getValue());
            params.put("cardTypes", cardTypeTokenList.getValue());

            Report report = loadReport();
            reportGuiManager.printReport(report, params);
        }
    }

    public void close() {
        close(CLOSE_ACTION_ID, true);
    }

    /**
     * Loads the report whose code equals `SUBSTITUTE_ACTIVITY_REPORT_CODE` through the screen's
     * data supplier.
     */
    protected Report loadReport() {
        LoadContext<Report> ctx = new LoadContext<>(Report.class);
        ctx.setQueryString("select r from report$Report r where r.code = :reportCode")
                .setParameter("reportCode", SUBSTITUTE_ACTIVITY_REPORT_CODE);
        return getDsContext().getDataSupplier().load(ctx);
    }
}
