/*
 * Defines a task type whose per-field settings for Task properties (visible, required, signed) are
 * kept as XML in fieldsXml and exposed as a list of FieldInfo objects. getFields parses that XML
 * once into a cached list. The list holds the non-mandatory properties that TypedEntitiesTools
 * marks as controlled by type, followed by virtual fields. Callers edit the FieldInfo objects and
 * must call updateFieldsXml before saving, because only that call writes the edits back to
 * fieldsXml. setFieldsXml leaves the cached list as it is, so getFields reflects new XML only
 * after resetFields.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.TypedEntitiesTools;
import com.telsaria.thesis.core.enums.CategoryAttrsPlace;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Describes a type of a Task.
 */
@Entity(name = "tm$TaskType")
@DiscriminatorValue("2")
@Table(name = "TM_TASK_TYPE")
@PrimaryKeyJoinColumn(name = "CATEGORY_ID", referencedColumnName = "ID")
@NamePattern("%s|name")
@EnableRestore
@TrackEditScreenHistory
@SystemLevel(false)
public class TaskType extends Category implements FieldInfoContainer {

    private static final long serialVersionUID = -5163897839467758131L;

    /**
     * Short identifier of the type, limited to 50 characters by the column.
     */
    @Column(name = "CODE", length = 50)
    protected String code;

    @Column(name = "DESCRIPTION", length = 200)
    protected String description;

    /**
     * Holds a root element named fields with one field child per property, each carrying name,
     * visible, required and signed attributes. updateFieldsXml produces it and the createFieldInfo
     * overloads read it.
     */
    @Lob
    @Column(name = "FIELDS_XML", length = 2000)
    protected String fieldsXml;

    /**
     * Not persisted; null means the list has not been built yet or was discarded by resetFields.
     */
    @Transient
    protected List<FieldInfo> fields;

    /**
     * Stores the id of a CategoryAttrsPlace rather than the enum, and starts at 1 for new
     * instances; the accessors below convert in both directions.
     */
    @Column(name = "CATEGORY_ATTRS_PLACE")
    protected Integer categoryAttrsPlace = 1;

    @Column(name = "TAB_NAME", length = 30)
    protected String additionalFieldsTabName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFieldsXml() {
        return fieldsXml;
    }

    public void setFieldsXml(String fieldsXml) {
        this.fieldsXml = fieldsXml;
    }

    public List<FieldInfo> getFields() {
        return getFields(true);
    }

    @Override
    public List<FieldInfo> getFields(boolean includeVirtualFields) {
        // Built once, virtual fields included, and cached until resetFields(); without
        // includeVirtualFields a new list of the other fields is returned.
        if (fields == null) {
            // The list is assigned before it is filled because getVirtualFields appends to this
            // field directly, not to a returned value.
            fields = new ArrayList<>();

            TypedEntitiesTools typedEntitiesTools = AppBeans.get(TypedEntitiesTools.class);
            Metadata metadata = AppBeans.get(Metadata.class);
            // Uses the effective meta class, so the properties of an entity that extends Task are
            // the ones considered.
            MetaClass metaClass = metadata.getExtendedEntities().getEffectiveMetaClass(Task.class);

            List<String> controlledByTypeFields = typedEntitiesTools.getControlledByTypeFields(metaClass.getName());

            Element rootElem = null;
            // A null or blank XML leaves rootElem null, so every FieldInfo keeps the defaults
            // FieldInfo itself gives.
            if (!StringUtils.isBlank(fieldsXml)) {
                Document doc = Dom4j.readDocument(fieldsXml);
                rootElem = doc.getRootElement();
            }

            for (MetaProperty property : metaClass.getProperties()) {
                // A property must be both controlled by type and optional. The resulting order
                // follows the meta class properties, not the order of the controlled list.
                if (controlledByTypeFields.contains(property.getName()) && !property.isMandatory()) {
                    FieldInfo field = createFieldInfo(metaClass, property, rootElem);
                    fields.add(field);
                }
            }

            // Virtual fields are appended after all real properties, so they always come last in
            // the cached list.
            getVirtualFields(typedEntitiesTools, metaClass, rootElem);
        }
        // The filtered list is a new list, so adding to or removing from it leaves the cache
        // intact. Its FieldInfo objects are the cached ones, however, so edits to them still reach
        // updateFieldsXml.
        if (!includeVirtualFields) {
            List<FieldInfo> result = new ArrayList<>();
            for (FieldInfo field : fields) {
                if (!field.getVirtual())
                    result.add(field);
            }
            return result;
        }
        return fields;
    }

    /**
     * For each virtual field name, builds a FieldInfo from the XML, marks it virtual and adds it
     * to the already created fields list. Because of that, it must run only after fields is
     * non-null.
     */
    protected void getVirtualFields(TypedEntitiesTools typedEntitiesTools, MetaClass metaClass, Element rootElem) {
        for (String propertyName : typedEntitiesTools.getControlledByTypeVirtualFields(metaClass.getName())) {
            FieldInfo field = createFieldInfo(propertyName, rootElem);
            field.setVirtual(true);
            fields.add(field);
        }
    }

    /**
     * Searches every field, virtual ones included, which builds the cache on first use; returns
     * null when no name matches. propertyName must not be null, since equals is called on it.
     */
    public FieldInfo getField(String propertyName) {
        for (FieldInfo fieldInfo : getFields()) {
            if (propertyName.equals(fieldInfo.getName()))
                return fieldInfo;
        }
        return null;
    }

    public void resetFields() {
        fields = null;
    }

    public void updateFieldsXml() {
        // If the list was never built, nothing can have been edited, so fieldsXml is left exactly
        // as stored.
        if (fields == null) return;

        // The XML is rebuilt entirely from the cached list. Entries in the previous XML whose
        // names are no longer in the list are therefore dropped.
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("fields");

        // The signed attribute is written here and read back only for real properties.
        for (FieldInfo field : fields) {
            Element element = root.addElement("field");
            element.addAttribute("name", field.getName());
            element.addAttribute("visible", String.valueOf(field.getVisible()));
            element.addAttribute("required", String.valueOf(field.getRequired()));
            element.addAttribute("signed", String.valueOf(field.getSigned()));

        }
        StringWriter writer = new StringWriter();
        Dom4j.writeDocument(doc, true, writer);
        fieldsXml = writer.toString();
    }

    protected FieldInfo createFieldInfo(MetaClass metaClass, MetaProperty property, Element rootElem) {
        FieldInfo field = new FieldInfo();
        field.setName(property.getName());
        MessageTools messageTools = AppBeans.get(MessageTools.class);
        // The caption comes from the message pack of the meta class property.
        field.setLocName(messageTools.getPropertyCaption(metaClass, property.getName()));
        if (rootElem != null) {
            for (Element e : Dom4j.elements(rootElem, "field")) {
                // Only the first field element with a matching name is used, so duplicates later
                // in the XML are ignored. Boolean.valueOf treats anything but a case-insensitive
                // "true" as false; for example, "TRUE" gives true and "yes" gives false.
                if (property.getName().equals(e.attributeValue("name"))) {
                    String v = e.attributeValue("visible");
                    if (v != null)
                        field.setVisible(Boolean.valueOf(v));
                    String r = e.attributeValue("required");
                    if (r != null)
                        field.setRequired(Boolean.valueOf(r));
                    String s = e.attributeValue("signed");
                    if (s != null)
                        field.setSigned(Boolean.valueOf(s));
                    break;
                }
            }
        }
        return field;
    }

    protected FieldInfo createFieldInfo(String propertyName, Element rootElem) {
        FieldInfo field = new FieldInfo();
        field.setName(propertyName);

        Messages messages = AppBeans.get(Messages.class);
        // The caption key is the virtual field name, looked up for the runtime class of this
        // instance rather than for Task.
        field.setLocName(messages.getMessage(this.getClass(), propertyName));
        if (rootElem != null) {
            for (Element e : Dom4j.elements(rootElem, "field")) {
                if (propertyName.equals(e.attributeValue("name"))) {
                    String v = e.attributeValue("visible");
                    if (v != null)
                        field.setVisible(Boolean.valueOf(v));
                    break;
                }
            }
        }
        return field;
    }

    public CategoryAttrsPlace getCategoryAttrsPlace() {
        return CategoryAttrsPlace.fromId(categoryAttrsPlace);
    }

    public void setCategoryAttrsPlace(CategoryAttrsPlace categoryAttrsPlace) {
        // A null enum is stored as a null column value, not as the default 1.
        this.categoryAttrsPlace = categoryAttrsPlace != null ? categoryAttrsPlace.getId() : null;
    }

    public String getAdditionalFieldsTabName() {
        return additionalFieldsTabName;
    }

    public void setAdditionalFieldsTabName(String additionalFieldsTabName) {
        this.additionalFieldsTabName = additionalFieldsTabName;
    }
}
