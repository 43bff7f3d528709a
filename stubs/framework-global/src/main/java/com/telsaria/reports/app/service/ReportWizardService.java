/* Stand-in for the framework (reports), written from the project's callers; not the maker's code. */
package com.telsaria.reports.app.service;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.reports.app.EntityTree;
import com.telsaria.reports.entity.wizard.ReportData;
import com.telsaria.reports.entity.wizard.TemplateFileType;
import com.telsaria.reports.exception.TemplateGenerationException;

/** The report wizard's server side: the entity tree of an entity, and a template file for wizard data. */
public interface ReportWizardService {

    String NAME = "report_ReportWizardService";

    EntityTree buildEntityTree(MetaClass metaClass);

    byte[] generateTemplate(ReportData reportData, TemplateFileType templateFileType) throws TemplateGenerationException;
}
