/*
 * Persistent row holding three strings (cellName, propertyName, fieldType) and a lazy reference to
 * one parent ImportDataType. Each public setter reads the old value through its getter, stores the
 * new one through the matching _persistence_set_ method, then re-reads it. It fires
 * propertyChanged only when InstanceUtils.propertyValueEquals reports a difference. The string
 * fields are plain fields behind fetch-group checks, while the importDataType reference is read
 * and written through _persistence_importDataType_vh, an EclipseLink value holder created on first
 * access and kept in step with the field.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Mapped to table DF_IMPORT_DATA_ATTR as entity df$ImportDataAttr; the EclipseLink interfaces it
 * implements are backed by the _persistence_ members below.
 */
@Entity(name = "df$ImportDataAttr")
@Table(name = "DF_IMPORT_DATA_ATTR")
@SystemLevel
public class ImportDataAttr extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    static final long serialVersionUID = 5495131618866185223L;

    /**
     * Lazy many-to-one via IMPORT_DATA_TYPE_ID. ImportDataType.attrs is mapped by this field, so
     * this side owns the foreign key. Read it through getImportDataType, because the raw field can
     * be unset until the value holder is resolved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "IMPORT_DATA_TYPE_ID")
    protected ImportDataType importDataType;

    @Column(name = "CELL_NAME")
    protected String cellName;

    @Column(name = "PROPERTY_NAME")
    protected String propertyName;

    @Column(name = "FIELD_TYPE")
    protected String fieldType;

    public ImportDataType getImportDataType() {
        return _persistence_get_importDataType();
    }

    /**
     * Example: setting a value that propertyValueEquals finds equal to the current one fires no
     * propertyChanged here, though the inner setter still reports to _persistence_propertyChange.
     */
    public void setImportDataType(ImportDataType importDataType) {
        ImportDataType oldValue = getImportDataType();
        _persistence_set_importDataType(importDataType);
        ImportDataType newValue = getImportDataType();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("importDataType", oldValue, newValue);
    }

    public java.lang.String getCellName() {
        return _persistence_get_cellName();
    }

    public void setCellName(java.lang.String cellName) {
        java.lang.String oldValue = getCellName();
        _persistence_set_cellName(cellName);
        String newValue = getCellName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("cellName", oldValue, newValue);
    }

    public java.lang.String getPropertyName() {
        return _persistence_get_propertyName();
    }

    public void setPropertyName(java.lang.String propertyName) {
        java.lang.String oldValue = getPropertyName();
        _persistence_set_propertyName(propertyName);
        String newValue = getPropertyName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("propertyName", oldValue, newValue);
    }

    public java.lang.String getFieldType() {
        return _persistence_get_fieldType();
    }

    public void setFieldType(java.lang.String fieldType) {
        java.lang.String oldValue = getFieldType();
        _persistence_set_fieldType(fieldType);
        String newValue = getFieldType();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("fieldType", oldValue, newValue);
    }

    /**
     * Runs on a copy after cloning. The reference holder is cloned so copy and original do not
     * share one holder object. Listener, fetch group, session and primary key are then cleared, so
     * the copy carries none of the original's tracking state.
     */
    @Override
    public Object _persistence_post_clone()
    {
        super._persistence_post_clone();
        if(this._persistence_importDataType_vh != null) {
            this._persistence_importDataType_vh = ((org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)this._persistence_importDataType_vh.clone());
        }
        this._persistence_listener = null;

        this._persistence_fetchGroup = null;

        this._persistence_session = null;

        this._persistence_primaryKey = null;

        return this;
    }





    /**
     * Ignores its argument and returns a new empty instance.
     */
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject persistenceObject)
    {
        return (Object) new ImportDataAttr();
    }


    /**
     * Transient and excluded from JAXB, so it is neither a column nor serialized. It stays null
     * until _persistence_initialize_importDataType_vh runs.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_importDataType_vh;

    /**
     * Returns raw fields without fetch checks or holder resolution, so importDataType may be null
     * while its holder is unresolved. Names are matched with ==, and any name that matches none
     * falls through to the superclass.
     */
    @Override
    public Object _persistence_get(java.lang.String attributeName)
    {
        if(attributeName == "propertyName") return this.propertyName;
        else if(attributeName == "cellName") return this.cellName;
        else if(attributeName == "fieldType") return this.fieldType;
        else if(attributeName == "importDataType") return this.importDataType;
        return super._persistence_get(attributeName);
    }

    /**
     * Writes raw fields with no change event and no holder update; a value of the wrong type fails
     * at the cast.
     */
    @Override
    public void _persistence_set(java.lang.String attributeName, Object attributeValue)
    {
        if(attributeName == "propertyName") this.propertyName = (java.lang.String)attributeValue;
        else if(attributeName == "cellName") this.cellName = (java.lang.String)attributeValue;
        else if(attributeName == "fieldType") this.fieldType = (java.lang.String)attributeValue;
        else if(attributeName == "importDataType") this.importDataType = (com.telsaria.thesis.core.entity.ImportDataType)attributeValue;
        else super._persistence_set(attributeName, attributeValue);
    }

    protected java.lang.String _persistence_get_propertyName()
    {
         _persistence_checkFetched("propertyName"); return this.propertyName;
    }

    /**
     * Order matters: the fetch check runs first, then the change is reported while the field still
     * holds the old value, and only then is it overwritten. Swapping the last two steps would
     * report the new value as both old and new.
     */
    protected void _persistence_set_propertyName(java.lang.String propertyName)
    {
         _persistence_checkFetchedForSet("propertyName");
        _persistence_propertyChange("propertyName", this.propertyName, propertyName);
        this.propertyName = propertyName;
    }

    protected java.lang.String _persistence_get_cellName()
    {
         _persistence_checkFetched("cellName"); return this.cellName;
    }

    protected void _persistence_set_cellName(java.lang.String cellName)
    {
         _persistence_checkFetchedForSet("cellName");
        _persistence_propertyChange("cellName", this.cellName, cellName);
        this.cellName = cellName;
    }

    protected java.lang.String _persistence_get_fieldType()
    {
         _persistence_checkFetched("fieldType"); return this.fieldType;
    }

    protected void _persistence_set_fieldType(java.lang.String fieldType)
    {
         _persistence_checkFetchedForSet("fieldType");
        _persistence_propertyChange("fieldType", this.fieldType, fieldType);
        this.fieldType = fieldType;
    }

    /**
     * Creates the holder only once, seeded with whatever the field holds at that moment. It is
     * flagged as new, so the next _persistence_get_importDataType_vh call reconciles it.
     */
    protected void _persistence_initialize_importDataType_vh()
    {
        if(this._persistence_importDataType_vh == null) {
            this._persistence_importDataType_vh = (new org.eclipse.persistence.indirection.ValueHolder(this.importDataType));
            this._persistence_importDataType_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * When the holder is coordinated or new, the property is read through the getter and compared
     * by reference with the holder's value. If they differ, it is written back through the setter,
     * which also updates the holder.
     */
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_importDataType_vh()
    {
        _persistence_initialize_importDataType_vh();
        if((this._persistence_importDataType_vh.isCoordinatedWithProperty() || this._persistence_importDataType_vh.isNewlyWeavedValueHolder())) {
            com.telsaria.thesis.core.entity.ImportDataType newImportDataType = this._persistence_get_importDataType();
            if(newImportDataType != this._persistence_importDataType_vh.getValue())
            {
                this._persistence_set_importDataType(newImportDataType);
            }
        }
        return this._persistence_importDataType_vh;
    }

    /**
     * If the supplied holder is instantiated, the getter call copies its value into the field.
     * Otherwise the field is cleared, so raw reads no longer return the previous holder's value.
     */
    protected void _persistence_set_importDataType_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface importDataType_vh)
    {
        this._persistence_importDataType_vh = importDataType_vh;
        if(importDataType_vh.isInstantiated()) {
            com.telsaria.thesis.core.entity.ImportDataType newImportDataType = this._persistence_get_importDataType();
            if(newImportDataType != importDataType_vh.getValue())
            {
                this._persistence_set_importDataType((com.telsaria.thesis.core.entity.ImportDataType)importDataType_vh.getValue());
            }
        } else {
            this.importDataType = null;
        }
    }

    /**
     * Each read copies the holder's value into the field. The first call therefore resolves the
     * lazy reference, and later calls keep the field equal to the holder.
     */
    protected com.telsaria.thesis.core.entity.ImportDataType _persistence_get_importDataType()
    {
         _persistence_checkFetched("importDataType");
        _persistence_initialize_importDataType_vh();
        this.importDataType = ((com.telsaria.thesis.core.entity.ImportDataType)this._persistence_importDataType_vh.getValue());
        return this.importDataType;
    }

    /**
     * The field is refreshed from the holder first, so the old value reported below is the
     * resolved reference. Then field and holder both take the new value, so reads through the
     * holder see it.
     */
    protected void _persistence_set_importDataType(com.telsaria.thesis.core.entity.ImportDataType importDataType)
    {
         _persistence_checkFetchedForSet("importDataType");
        _persistence_initialize_importDataType_vh();
        this.importDataType = ((com.telsaria.thesis.core.entity.ImportDataType)this._persistence_importDataType_vh.getValue());
        _persistence_propertyChange("importDataType", this.importDataType, importDataType);
        this.importDataType = importDataType;
        this._persistence_importDataType_vh.setValue(importDataType);
    }




}
