/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;

/** An input parameter of a report: the alias its value is passed under. Part of the report's structure. */
@MetaClass(name = "report$ReportInputParameter")
public class ReportInputParameter extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    @MetaProperty
    protected Report report;

    @MetaProperty
    protected String alias;

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @MetaProperty
    protected ParameterType type;

    /** The entity name of an ENTITY / ENTITY_LIST parameter. */
    @MetaProperty
    protected String entityMetaClass;

    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public String getEntityMetaClass() {
        return entityMetaClass;
    }

    public void setEntityMetaClass(String entityMetaClass) {
        this.entityMetaClass = entityMetaClass;
    }
}
