/*
 * Persistent definition that holds a name, a metaclass name, two lazy FileDescriptor references
 * and an owned list of ImportDataAttr rows. scriptFile and patternFile go through EclipseLink
 * value holders; each holder is created on first access and copied into its field on every read.
 * name, metaClassName and attrs are plain fields behind fetch-group checks. Public setters compare
 * the value before and after the inner _persistence_set_ call and fire propertyChanged only on a
 * difference. getTypeMetaClass resolves metaClassName through the Metadata bean, and three public
 * static lists hold fixed sets of property names.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Instance names are rendered from the name attribute through the %s|name pattern.
 */
@Entity(name = "df$ImportDataType")
@Table(name = "DF_IMPORT_DATA_TYPE")
@NamePattern("%s|name")
@SystemLevel
public class ImportDataType extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced
{
	static final long serialVersionUID = 3177055684219883505L;
	
	@Column(name = "NAME", length = 100)
    protected String name;

    @Column(name = "META_CLASS_NAME", length = 50)
    protected String metaClassName;

    /**
     * Two lazy links to FileDescriptor rows. Each has its own value holder below, so the two
     * resolve separately.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SCRIPT_FILE_ID")
    protected FileDescriptor scriptFile;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PATTERN_FILE_ID")
    protected FileDescriptor patternFile;
    
    @OnDelete(DeletePolicy.CASCADE)
    @Composition
    @OneToMany(mappedBy = "importDataType", targetEntity = ImportDataAttr.class, cascade = {CascadeType.ALL})
    protected List<ImportDataAttr> attrs;
    
    public java.lang.String getName() {
        return _persistence_get_name();
    }

    public void setName(java.lang.String name) {
        java.lang.String oldValue = getName();
        _persistence_set_name(name);
        String newValue = getName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("name", oldValue, newValue);
    }

    public java.lang.String getMetaClassName() {
        return _persistence_get_metaClassName();
    }

    public void setMetaClassName(java.lang.String metaClassName) {
        java.lang.String oldValue = getMetaClassName();
        _persistence_set_metaClassName(metaClassName);
        String newValue = getMetaClassName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("metaClassName", oldValue, newValue);
    }

    public FileDescriptor getScriptFile() {
        return _persistence_get_scriptFile();
    }

    public void setScriptFile(FileDescriptor scriptFile) {
        FileDescriptor oldValue = getScriptFile();
        _persistence_set_scriptFile(scriptFile);
        FileDescriptor newValue = getScriptFile();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("scriptFile", oldValue, newValue);
    }

    public FileDescriptor getPatternFile() {
        return _persistence_get_patternFile();
    }

    public void setPatternFile(FileDescriptor patternFile) {
        FileDescriptor oldValue = getPatternFile();
        _persistence_set_patternFile(patternFile);
        FileDescriptor newValue = getPatternFile();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("patternFile", oldValue, newValue);
    }

    public List<ImportDataAttr> getAttrs() {
        return _persistence_get_attrs();
    }

    /**
     * Old and new values use the raw List type. The list passed in is stored as the same
     * reference, not a copy.
     */
    public void setAttrs(List<ImportDataAttr> attrs) {
        List oldValue = getAttrs();
        _persistence_set_attrs(attrs);
        List newValue = getAttrs();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("attrs", oldValue, newValue);
    }

    /**
     * Looks up the metaclass by the stored name in the current Metadata session. The name is read
     * through the fetch-checked accessor before the lookup.
     */
    public MetaClass getTypeMetaClass() {
        return AppBeans.get(Metadata.class).getSession().getClass(_persistence_get_metaClassName());
    }

    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw
     * UnsupportedOperationException.
     */
    public static List<String> excludedProperties = 
        Arrays.asList("id", "createTs", "createdBy",
            "updateTs", "updatedBy",
            "deleteTs", "deletedBy",
            "jbpmProcessId", "template", "templateName",
            "versionOf", "state", "locState", "creator", 
            "substitutedCreator", "proc", "procs", "roles", 
            "subCards", "respondentDocs", "incomeNo", 
            "incomeDate", "outcomeNo", "outcomeDate", "registered", 
            "resolution", "signatures", "stages", "doubleRegistered", 
            "cardInfos", "currentActors", "hasAttachments", "category",
            "dateTime", "createDate", "global", "assignments", "extraFields",
            "approvalDate", "signedBy", "ProcFamily", "imported",
            "executor", "description", "copyFrom",  "notifiedCreator", "notifiedOwner");

    /**
     * Collections.singletonList is immutable: it holds exactly one name, and set, add and remove
     * all throw.
     */
    public static List<String> propertiesWithProperties =
        Collections.singletonList("docOfficeData");

    /**
     * Seven names in a fixed-size list, with the same add and remove rules as excludedProperties.
     */
    public static List<String> propertiesByProperty = 
        Arrays.asList("docOfficeDataAddressees", 
            "officeExecutor", "employeeExecutor", "officeSignedBy",  
            "receivingMethod", "responseToDoc", "sender");

    /**
     * Each file holder is cloned only if it already exists, and each is cloned separately. The
     * tracking fields are cleared afterwards. attrs has no holder and is not handled here.
     */
    @Override
    public Object _persistence_post_clone()
    {
        super._persistence_post_clone();
        if(this._persistence_scriptFile_vh != null) {
            this._persistence_scriptFile_vh = ((org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)this._persistence_scriptFile_vh.clone());
        }
        if(this._persistence_patternFile_vh != null) {
            this._persistence_patternFile_vh = ((org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)this._persistence_patternFile_vh.clone());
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
        return (Object) new ImportDataType();
    }


    /**
     * Transient, JAXB-excluded holders for the two file references, null until their initialize
     * methods run.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_scriptFile_vh;

    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_patternFile_vh;

    /**
     * Raw name-keyed reads without fetch checks, so scriptFile or patternFile can come back null
     * while their holders are unresolved. Names are matched with ==, and unmatched ones go to the
     * superclass.
     */
    @Override
    public Object _persistence_get(java.lang.String attributeName)
    {
        if(attributeName == "scriptFile") return this.scriptFile;
        else if(attributeName == "metaClassName") return this.metaClassName;
        else if(attributeName == "attrs") return this.attrs;
        else if(attributeName == "patternFile") return this.patternFile;
        else if(attributeName == "name") return this.name;
        return super._persistence_get(attributeName);
    }

    /**
     * Raw write with no change event and no holder update. attrs is assigned through an unchecked
     * List cast, so its element types are not verified.
     */
    @Override
    public void _persistence_set(java.lang.String attributeName, Object attributeValue)
    {
        if(attributeName == "scriptFile") this.scriptFile = ((com.telsaria.cuba.core.entity.FileDescriptor)attributeValue);
        else if(attributeName == "metaClassName") this.metaClassName = (java.lang.String)attributeValue;
        else if(attributeName == "attrs") this.attrs = (java.util.List)attributeValue;
        else if(attributeName == "patternFile") this.patternFile = ((com.telsaria.cuba.core.entity.FileDescriptor)attributeValue);
        else if(attributeName == "name") this.name = (java.lang.String)attributeValue;
        else super._persistence_set(attributeName, attributeValue);
    }


    /**
     * Seeds the holder once from the current field and flags it as new, which makes the next
     * _persistence_get_scriptFile_vh call reconcile it.
     */
    protected void _persistence_initialize_scriptFile_vh()
    {
        if(this._persistence_scriptFile_vh == null) {
            this._persistence_scriptFile_vh = (new org.eclipse.persistence.indirection.ValueHolder(this.scriptFile));
            this._persistence_scriptFile_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * For a coordinated or new holder, the property is read through _persistence_get_scriptFile,
     * which reloads the field from the holder. It is re-set only when that instance differs by
     * reference from the holder's value.
     */
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_scriptFile_vh()
    {
        _persistence_initialize_scriptFile_vh();
        if((this._persistence_scriptFile_vh.isCoordinatedWithProperty() || this._persistence_scriptFile_vh.isNewlyWeavedValueHolder())) {
            com.telsaria.cuba.core.entity.FileDescriptor newScriptFile = this._persistence_get_scriptFile();
            if(newScriptFile != this._persistence_scriptFile_vh.getValue())
            {
                this._persistence_set_scriptFile(newScriptFile);
            }
        }
        return this._persistence_scriptFile_vh;
    }

    /**
     * An instantiated holder has its value pulled into the field by the getter call. An
     * uninstantiated one causes the field to be nulled, so raw reads do not return the previous
     * holder's reference.
     */
    protected void _persistence_set_scriptFile_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface scriptFile_vh)
    {
        this._persistence_scriptFile_vh = scriptFile_vh;
        if(scriptFile_vh.isInstantiated()) {
            com.telsaria.cuba.core.entity.FileDescriptor newScriptFile = this._persistence_get_scriptFile();
            if(newScriptFile != scriptFile_vh.getValue())
            {
                this._persistence_set_scriptFile((com.telsaria.cuba.core.entity.FileDescriptor)scriptFile_vh.getValue());
            }
        } else {
            this.scriptFile = null;
        }
    }

    /**
     * Fetch check, holder creation, then copy of the holder's value into the field. Every read
     * therefore resolves the lazy reference and leaves field and holder equal.
     */
    protected com.telsaria.cuba.core.entity.FileDescriptor _persistence_get_scriptFile()
    {
         _persistence_checkFetched("scriptFile");
        _persistence_initialize_scriptFile_vh();
        this.scriptFile = ((com.telsaria.cuba.core.entity.FileDescriptor)this._persistence_scriptFile_vh.getValue());
        return this.scriptFile;
    }

    /**
     * Refreshing the field from the holder before _persistence_propertyChange makes the reported
     * old value the loaded descriptor. The new value then goes to both field and holder, which
     * later reads use.
     */
    protected void _persistence_set_scriptFile(com.telsaria.cuba.core.entity.FileDescriptor scriptFile)
    {
         _persistence_checkFetchedForSet("scriptFile");
        _persistence_initialize_scriptFile_vh();
        this.scriptFile = ((com.telsaria.cuba.core.entity.FileDescriptor)this._persistence_scriptFile_vh.getValue());
        _persistence_propertyChange("scriptFile", this.scriptFile, scriptFile);
        this.scriptFile = scriptFile;
        this._persistence_scriptFile_vh.setValue(scriptFile);
    }

    protected java.lang.String _persistence_get_metaClassName()
    {
         _persistence_checkFetched("metaClassName"); return this.metaClassName;
    }

    protected void _persistence_set_metaClassName(java.lang.String metaClassName)
    {
         _persistence_checkFetchedForSet("metaClassName");
        _persistence_propertyChange("metaClassName", this.metaClassName, metaClassName);
        this.metaClassName = metaClassName;
    }

    /**
     * No holder here: the field is returned as stored, and it can be null on a new instance since
     * nothing in this class initializes it.
     */
    protected java.util.List _persistence_get_attrs()
    {
         _persistence_checkFetched("attrs"); return this.attrs;
    }

    /**
     * The caller's list reference is stored itself, so later edits made through that reference
     * bypass _persistence_propertyChange.
     */
    protected void _persistence_set_attrs(java.util.List attrs)
    {
         _persistence_checkFetchedForSet("attrs");
        _persistence_propertyChange("attrs", this.attrs, attrs);
        this.attrs = attrs;
    }

    /**
     * Same holder scheme as scriptFile, kept separate so patternFile is created, resolved and
     * tracked on its own.
     */
    protected void _persistence_initialize_patternFile_vh()
    {
        if(this._persistence_patternFile_vh == null) {
            this._persistence_patternFile_vh = (new org.eclipse.persistence.indirection.ValueHolder(this.patternFile));
            this._persistence_patternFile_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_patternFile_vh()
    {
        _persistence_initialize_patternFile_vh();
        if((this._persistence_patternFile_vh.isCoordinatedWithProperty() || this._persistence_patternFile_vh.isNewlyWeavedValueHolder())) {
            com.telsaria.cuba.core.entity.FileDescriptor newPatternFile = this._persistence_get_patternFile();
            if(newPatternFile != this._persistence_patternFile_vh.getValue())
            {
                this._persistence_set_patternFile(newPatternFile);
            }
        }
        return this._persistence_patternFile_vh;
    }

    protected void _persistence_set_patternFile_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface patternFile_vh)
    {
        this._persistence_patternFile_vh = patternFile_vh;
        if(patternFile_vh.isInstantiated()) {
            com.telsaria.cuba.core.entity.FileDescriptor newPatternFile = this._persistence_get_patternFile();
            if(newPatternFile != patternFile_vh.getValue())
            {
                this._persistence_set_patternFile((com.telsaria.cuba.core.entity.FileDescriptor)patternFile_vh.getValue());
            }
        } else {
            this.patternFile = null;
        }
    }

    protected com.telsaria.cuba.core.entity.FileDescriptor _persistence_get_patternFile()
    {
         _persistence_checkFetched("patternFile");
        _persistence_initialize_patternFile_vh();
        this.patternFile = ((com.telsaria.cuba.core.entity.FileDescriptor)this._persistence_patternFile_vh.getValue());
        return this.patternFile;
    }

    /**
     * As with scriptFile, the field is refreshed from the holder before the change report, then
     * field and holder are both set.
     */
    protected void _persistence_set_patternFile(com.telsaria.cuba.core.entity.FileDescriptor patternFile)
    {
         _persistence_checkFetchedForSet("patternFile");
        _persistence_initialize_patternFile_vh();
        this.patternFile = ((com.telsaria.cuba.core.entity.FileDescriptor)this._persistence_patternFile_vh.getValue());
        _persistence_propertyChange("patternFile", this.patternFile, patternFile);
        this.patternFile = patternFile;
        this._persistence_patternFile_vh.setValue(patternFile);
    }

    protected java.lang.String _persistence_get_name()
    {
         _persistence_checkFetched("name"); return this.name;
    }

    /**
     * The fetch check runs before anything is recorded, and the old name is reported before the
     * field is overwritten.
     */
    protected void _persistence_set_name(java.lang.String name)
    {
         _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

}
