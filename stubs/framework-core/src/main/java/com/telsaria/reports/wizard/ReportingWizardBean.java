/* Stand-in for the framework (reports): the report wizard's core bean, written from the project's callers. */
package com.telsaria.reports.wizard;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.MetadataTools;

import javax.inject.Inject;

/** Which entities the report wizard offers: persistent ones that are not system-level. */
public class ReportingWizardBean {

    @Inject
    protected MetadataTools metadataTools;

    public boolean isEntityAllowedForReportWizard(MetaClass effectiveMetaClass) {
        return metadataTools.isPersistent(effectiveMetaClass) && !metadataTools.isSystemLevel(effectiveMetaClass);
    }
}
