/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity.wizard;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.reports.entity.ReportGroup;
import com.telsaria.reports.entity.ReportOutputType;

import java.util.ArrayList;
import java.util.List;

/** What the report wizard builds a report from: name, kind, template file and output type, and regions. */
@MetaClass(name = "report$WizardReportData")
public class ReportData extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    /** Whether the report prints one entity or a list of entities. */
    public enum ReportType {
        SINGLE_ENTITY, LIST_OF_ENTITIES, LIST_OF_ENTITIES_WITH_QUERY;

        public boolean isList() {
            return this != SINGLE_ENTITY;
        }
    }

    @MetaProperty
    protected String name;

    @MetaProperty
    protected String templateFileName;

    @MetaProperty
    protected ReportType reportType;

    @MetaProperty
    protected ReportOutputType outputFileType;

    @MetaProperty
    protected ReportGroup group;

    @MetaProperty
    protected List<ReportRegion> reportRegions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public ReportOutputType getOutputFileType() {
        return outputFileType;
    }

    public void setOutputFileType(ReportOutputType outputFileType) {
        this.outputFileType = outputFileType;
    }

    public ReportGroup getGroup() {
        return group;
    }

    public void setGroup(ReportGroup group) {
        this.group = group;
    }

    public List<ReportRegion> getReportRegions() {
        return reportRegions;
    }

    public void setReportRegions(List<ReportRegion> reportRegions) {
        this.reportRegions = reportRegions;
    }
}
