/*
 * Decides whether a report is hidden in the web UI by checking its code against a configured list,
 * which applies only when the default message locale is English.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.thesis.web.config.TezisWebConfig;

import java.util.Locale;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(ReportHidingHelperBean.NAME)
public class ReportHidingHelperBean {

    public static final String NAME = "ts_ReportHidingBean";

    @Inject
    protected MessageTools messageTools;

    @Inject
    protected TezisWebConfig tezisWebConfig;

    public boolean isReportHidden(String reportCode) {
        // Locale.equals compares every field, so a default such as en_US does not match plain
        // English and no report is hidden.
        if (Locale.ENGLISH.equals(messageTools.getDefaultLocale()))
            return tezisWebConfig.getHiddenReportsForEn().contains(reportCode);
        else
            return false;
    }
}
