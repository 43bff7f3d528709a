/*
 * Persistent card-type record keyed by an entity name, holding per-field settings (visible,
 * required, signed, inDocKind) as XML in fieldsXml. getFields and getVirtualFields build FieldInfo
 * objects from the named entity's metadata, keep only the properties TypedEntitiesTools marks as
 * controlled by type, and overlay any stored XML settings through createFieldInfo. Both lists are
 * cached in transient fields until resetFields clears them. updateFieldsXml serializes the cached
 * objects back into fieldsXml, so changes made to returned FieldInfo objects are persisted only
 * after that call.
 */
package com.telsaria.thesis.core.entity;

import com.google.common.collect.Lists;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.TypedEntitiesTools;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@Entity(name = "ts$CardType")
@Table(name = "TS_CARD_TYPE")
@NamePattern("%s|description,name")
@TrackEditScreenHistory
public class CardType extends BaseCreatableUuidEntity implements FieldInfoContainer {

    private static final long serialVersionUID = -8284510870576566169L;

    @Column(name = "NAME", length = 100)
    protected String name;

    @Column(name = "DISCRIMINATOR")
    protected Integer discriminator;

    /**
     * Because of DENY on the inverse side, a DocKind cannot be deleted while a card type still
     * refers to it as its default.
     */
    @OnDeleteInverse(DeletePolicy.DENY)
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_KIND_ID")
    protected DocKind docKindDefault;

    @OnDeleteInverse(DeletePolicy.DENY)
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_TEMPLATE_ID")
    protected Doc docTemplateDefault;

    /**
     * Lazily filled by getFields and never persisted; an empty list is taken to mean "not loaded
     * yet".
     */
    @Transient
    protected List<FieldInfo> metaPropertyFields = Lists.newArrayList();
    /**
     * Lazily filled by getVirtualFields and, like metaPropertyFields, treated as unloaded while
     * empty.
     */
    @Transient
    protected List<FieldInfo> virtualFields = Lists.newArrayList();
    /**
     * Holds a "fields" root with one "field" element per property, carrying name plus the four
     * boolean attributes that createFieldInfo reads and writeFieldElement writes.
     */
    @Lob
    @Column(name = "FIELDS_XML", length = 2000)
    protected String fieldsXml;

    public Doc getDocTemplateDefault() {
        return docTemplateDefault;
    }

    public void setDocTemplateDefault(Doc docTemplateDefault) {
        this.docTemplateDefault = docTemplateDefault;
    }

    public Integer getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(Integer discriminator) {
        this.discriminator = discriminator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DocKind getDocKindDefault() {
        return docKindDefault;
    }

    public void setDocKindDefault(DocKind docKindDefault) {
        this.docKindDefault = docKindDefault;
    }

    public String getFieldsXml() {
        return fieldsXml;
    }

    public void setFieldsXml(String fieldsXml) {
        this.fieldsXml = fieldsXml;
    }

    /**
     * Gives false for a null name or a name with no registered metaclass, and true only when the
     * metaclass maps to Doc or a subclass of it.
     */
    public boolean getForDocType() {
        if (name == null)
            return false;
        MetaClass metaClass = AppBeans.get(Metadata.class).getSession().getClass(name);
        return metaClass != null && Doc.class.isAssignableFrom(metaClass.getJavaClass());
    }

    @MetaProperty(related = "name")
    public String getDescription() {
        MetaClass metaClass = AppBeans.get(Metadata.class).getSession().getClass(name);
        // Falls back to the raw stored name when no metaclass matches it.
        return (metaClass == null) ? name : AppBeans.get(Messages.class).getTools().getEntityCaption(metaClass);
    }

    public List<FieldInfo> getFields() {
        return getFields(false);
    }

    @Override
    public List<FieldInfo> getFields(boolean includeVirtualFields) {

        // An empty name yields a fresh empty list and leaves both caches untouched.
        if (StringUtils.isEmpty(name)) {
            return Lists.newArrayList();
        }

        TypedEntitiesTools typedEntitiesTools = AppBeans.get(TypedEntitiesTools.class);
        List<String> controlledByTypeFields = typedEntitiesTools.getControlledByTypeFields(name);

        List<FieldInfo> result = Lists.newArrayList();

        // getClassNN fails instead of returning null, so a non-empty name must belong to a
        // registered entity.
        MetaClass metaClass = AppBeans.get(Metadata.class).getClassNN(name);

        Element rootElem = getRootElement();
        // The scan runs only while the cache is empty, so a type whose filter matches nothing
        // rescans its metaclass on every call.
        if (CollectionUtils.isEmpty(metaPropertyFields)) {
            for (com.telsaria.chile.core.model.MetaProperty property : metaClass.getProperties()) {
                String propertyName = property.getName();
                if (!controlledByTypeFields.contains(propertyName)) continue;
                // docOfficeData is replaced by the controlled properties of its nested class
                // rather than listed as a single field; this check comes before the mandatory
                // check, so it applies even if that property is mandatory.
                if ("docOfficeData".equals(propertyName)) {
                    metaPropertyFields.addAll(getFieldsByProperty(property, rootElem));
                    continue;
                }
                // Mandatory properties never get per-type settings.
                if (property.isMandatory()) continue;
                FieldInfo field = createFieldInfo(metaClass, propertyName, rootElem);
                metaPropertyFields.add(field);
            }
        }

        // The returned list is new, but its FieldInfo objects are the cached ones, so editing them
        // changes what updateFieldsXml writes.
        result.addAll(metaPropertyFields);

        if (includeVirtualFields) {
            result.addAll(getVirtualFields());
        }
        return result;
    }

    /**
     * Only the caches are cleared; fieldsXml is kept, so the next getFields call rebuilds the
     * fields from the stored XML.
     */
    public void resetFields() {
        metaPropertyFields = Lists.newArrayList();
        virtualFields = Lists.newArrayList();
    }

    /**
     * Returns null for a null or blank fieldsXml; otherwise the XML is parsed again on each call.
     */
    protected Element getRootElement() {
        Element rootElem = null;
        if (!StringUtils.isBlank(fieldsXml)) {
            Document doc = Dom4j.readDocument(fieldsXml);
            rootElem = doc.getRootElement();
        }
        return rootElem;
    }

    /**
     * Returns the cached list itself, so callers that change it change the cache.
     */
    public List<FieldInfo> getVirtualFields() {
        Element rootElem = getRootElement();
        MetaClass metaClass = AppBeans.get(Metadata.class).getClassNN(name);
        TypedEntitiesTools entitiesSettingsTools = AppBeans.get(TypedEntitiesTools.class);

        if (CollectionUtils.isEmpty(virtualFields)) {
            for (String propName : entitiesSettingsTools.getControlledByTypeVirtualFields(metaClass.getName())) {
                FieldInfo field = createFieldInfo(metaClass, propName, rootElem);
                field.setVirtual(true);
                field.setLocName(entitiesSettingsTools.getVirtualFieldCaption(metaClass, propName));
                virtualFields.add(field);
            }
        }
        return virtualFields;
    }

    /**
     * The nested metaclass comes from the property's range, which must be a class; its controlled
     * property names are looked up for this card type's name, and the result follows the nested
     * metaclass's property order.
     */
    protected List<FieldInfo> getFieldsByProperty(com.telsaria.chile.core.model.MetaProperty property, Element rootElem) {
        TypedEntitiesTools entitiesSettingsTools = AppBeans.get(TypedEntitiesTools.class);

        List<String> propertiesByProperty = entitiesSettingsTools
                .getControlledByTypeFields(property.getRange().asClass().getName(), name);

        List<FieldInfo> list = new ArrayList<>();
        MetaClass metaClass = property.getRange().asClass();

        for (com.telsaria.chile.core.model.MetaProperty metaProperty : metaClass.getProperties()) {
            String metaPropertyName = metaProperty.getName();
            if (propertiesByProperty.contains(metaPropertyName)) {
                FieldInfo fieldInfo = createFieldInfo(metaClass, metaPropertyName, rootElem);
                list.add(fieldInfo);
            }
        }

        return list;
    }

    /**
     * Searches only non-virtual fields, including the nested docOfficeData ones, and returns null
     * when no name matches.
     */
    public FieldInfo getField(String propertyName) {
        for (FieldInfo fieldInfo : getFields()) {
            if (propertyName.equals(fieldInfo.getName())) {
                return fieldInfo;
            }
        }
        return null;
    }

    /**
     * Settings come from the first "field" element whose name matches; an absent attribute leaves
     * the FieldInfo default. Boolean.valueOf treats anything except a case-insensitive "true" as
     * false, so visible="yes" gives false.
     */
    protected FieldInfo createFieldInfo(MetaClass metaClass, String propertyName, Element rootElem) {
        FieldInfo field = new FieldInfo();
        field.setName(propertyName);
        field.setLocName(AppBeans.get(Messages.class).getTools().getPropertyCaption(metaClass, propertyName));
        if (rootElem != null) {
            for (Element e : Dom4j.elements(rootElem, "field")) {
                if (propertyName.equals(e.attributeValue("name"))) {
                    String v = e.attributeValue("visible");
                    if (v != null)
                        field.setVisible(Boolean.valueOf(v));
                    String r = e.attributeValue("required");
                    if (r != null)
                        field.setRequired(Boolean.valueOf(r));
                    String s = e.attributeValue("signed");
                    if (s != null)
                        field.setSigned(Boolean.valueOf(s));
                    String d = e.attributeValue("inDocKind");
                    if (d != null)
                        field.setInDocKind(Boolean.valueOf(d));
                    break;
                }
            }
        } else {
            // With no stored XML, a non-Doc type starts visible, not required and not in the doc
            // kind, while a Doc type keeps FieldInfo's own defaults.
            if (!getForDocType()) {
                field.setInDocKind(false);
                field.setVisible(true);
                field.setRequired(false);
            }
        }
        return field;
    }

    /**
     * If neither list has been loaded, fieldsXml is left exactly as it is, since there is nothing
     * edited to save.
     */
    public void updateFieldsXml() {
        if (CollectionUtils.isEmpty(metaPropertyFields) && CollectionUtils.isEmpty(virtualFields)) {
            return;
        }
        // Load whichever group is still empty so that its stored settings are written back too.
        getFields(true);
        // The XML is rebuilt from scratch, so settings for fields no longer in either list are
        // dropped.
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("fields");
        // Non-virtual fields are written before virtual ones, and a name found in both lists gets
        // two elements, of which createFieldInfo later reads only the first.
        if (CollectionUtils.isNotEmpty(metaPropertyFields)) {
            for (FieldInfo field : metaPropertyFields) {
                writeFieldElement(root, field);
            }
        }
        if (CollectionUtils.isNotEmpty(virtualFields)) {
            for (FieldInfo virtualField : virtualFields) {
                writeFieldElement(root, virtualField);
            }
        }

        StringWriter writer = new StringWriter();
        Dom4j.writeDocument(doc, true, writer);
        fieldsXml = writer.toString();
    }

    /**
     * Writes every attribute, including ones left at their default, so a save-and-reload round
     * trip keeps all four settings explicitly.
     */
    protected void writeFieldElement(Element root, FieldInfo field) {
        Element element = root.addElement("field");
        element.addAttribute("name", field.getName());
        element.addAttribute("inDocKind", String.valueOf(field.getInDocKind()));
        element.addAttribute("visible", String.valueOf(field.getVisible()));
        element.addAttribute("required", String.valueOf(field.getRequired()));
        element.addAttribute("signed", String.valueOf(field.getSigned()));
    }
}
