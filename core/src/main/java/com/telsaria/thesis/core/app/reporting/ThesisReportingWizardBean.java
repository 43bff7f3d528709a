/*
 * Report wizard check that hides account documents and their subclasses unless legal document
 * integration is licensed. All other entities, and the licensed case, go to the base check.
 */
package com.telsaria.thesis.core.app.reporting;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.reports.wizard.ReportingWizardBean;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.thesis.core.entity.AccountDoc;

import javax.inject.Inject;

public class ThesisReportingWizardBean extends ReportingWizardBean {

    @Inject
    protected LicensingAPI licensingAPI;

    @Override
    public boolean isEntityAllowedForReportWizard(MetaClass effectiveMetaClass) {
        // isAssignableFrom covers AccountDoc itself and every subclass of it.
        if (AccountDoc.class.isAssignableFrom(effectiveMetaClass.getJavaClass())) {
            if (!licensingAPI.getLegalDocIntegrationEnabled()) {
                return false;
            }
        }

        return super.isEntityAllowedForReportWizard(effectiveMetaClass);
    }
}
