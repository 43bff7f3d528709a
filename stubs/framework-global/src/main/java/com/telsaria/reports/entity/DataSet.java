/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;

/** One data set of a report band: its name, kind and text (query or script). Part of the report's structure. */
@MetaClass(name = "report$DataSet")
public class DataSet extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    @MetaProperty
    protected String name;

    @MetaProperty
    protected String text;

    @MetaProperty
    protected DataSetType type;

    @MetaProperty
    protected BandDefinition bandDefinition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public DataSetType getType() {
        return type;
    }

    public void setType(DataSetType type) {
        this.type = type;
    }

    public BandDefinition getBandDefinition() {
        return bandDefinition;
    }

    public void setBandDefinition(BandDefinition bandDefinition) {
        this.bandDefinition = bandDefinition;
    }

    /** The view an entity data set (SINGLE, MULTI) loads its entities with. */
    @MetaProperty
    protected com.telsaria.cuba.core.global.View view;

    /** The alias of the input parameter an entity data set (SINGLE) reads its entity from. */
    @MetaProperty
    protected String entityParamName;

    /** The alias of the input parameter a list data set (MULTI) reads its entities from. */
    @MetaProperty
    protected String listEntitiesParamName;

    public com.telsaria.cuba.core.global.View getView() {
        return view;
    }

    public void setView(com.telsaria.cuba.core.global.View view) {
        this.view = view;
    }

    public String getEntityParamName() {
        return entityParamName;
    }

    public void setEntityParamName(String entityParamName) {
        this.entityParamName = entityParamName;
    }

    public String getListEntitiesParamName() {
        return listEntitiesParamName;
    }

    public void setListEntitiesParamName(String listEntitiesParamName) {
        this.listEntitiesParamName = listEntitiesParamName;
    }
}
