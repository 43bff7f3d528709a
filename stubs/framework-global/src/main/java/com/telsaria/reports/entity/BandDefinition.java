/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;

import java.util.ArrayList;
import java.util.List;

/** A band of a report: its name and the data sets that fill it. Part of the report's structure. */
@MetaClass(name = "report$BandDefinition")
public class BandDefinition extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    @MetaProperty
    protected String name;

    @MetaProperty
    protected Report report;

    @MetaProperty
    protected List<DataSet> dataSets = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public void setDataSets(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    /** The order of the band among its parent's children. */
    @MetaProperty
    protected Integer position = 0;

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }
}
