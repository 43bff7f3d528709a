/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity.wizard;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.reports.app.EntityTreeNode;

import java.util.ArrayList;
import java.util.List;

/** A region of a wizard report: the properties of one entity (or collection) it prints, becoming one band. */
@MetaClass(name = "report$WizardReportRegion")
public class ReportRegion extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    @MetaProperty
    protected ReportData reportData;

    @MetaProperty
    protected Boolean isTabulatedRegion = false;

    @MetaProperty
    protected Long orderNum;

    @MetaProperty
    protected String bandNameFromReport;

    @MetaProperty
    protected EntityTreeNode regionPropertiesRootNode;

    @MetaProperty
    protected List<RegionProperty> regionProperties = new ArrayList<>();

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public Boolean getIsTabulatedRegion() {
        return isTabulatedRegion;
    }

    public void setIsTabulatedRegion(Boolean isTabulatedRegion) {
        this.isTabulatedRegion = isTabulatedRegion;
    }

    public Long getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(Long orderNum) {
        this.orderNum = orderNum;
    }

    public String getBandNameFromReport() {
        return bandNameFromReport;
    }

    public void setBandNameFromReport(String bandNameFromReport) {
        this.bandNameFromReport = bandNameFromReport;
    }

    /** The entity node whose properties the region prints. */
    public EntityTreeNode getRegionPropertiesRootNode() {
        return regionPropertiesRootNode;
    }

    public void setRegionPropertiesRootNode(EntityTreeNode regionPropertiesRootNode) {
        this.regionPropertiesRootNode = regionPropertiesRootNode;
    }

    public List<RegionProperty> getRegionProperties() {
        return regionProperties;
    }

    public void setRegionProperties(List<RegionProperty> regionProperties) {
        this.regionProperties = regionProperties;
    }
}
