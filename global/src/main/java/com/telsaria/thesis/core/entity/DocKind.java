/*
 * Persists a document kind as a category subtype, linking it to a card type, numerator,
 * organization, workflow processes and reports, and builds its per-field settings. Field settings
 * come from the card type's fields, with per-kind overrides read from fieldsXml. getFields and
 * getVirtualFields fill two transient caches on their first non-empty call. Callers edit the
 * returned FieldInfo objects and then call updateFieldsXml to write them back into fieldsXml. The
 * caches are not rebuilt when docType or fieldsXml change, so resetFields is needed before the
 * next read reflects new values.
 */
package com.telsaria.thesis.core.entity;

import com.google.common.collect.Lists;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.TypedEntitiesTools;
import com.telsaria.thesis.core.enums.CategoryAttrsPlace;
import com.telsaria.workflow.core.entity.Proc;

import java.io.StringWriter;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Rows live in DF_DOC_KIND, joined to the parent category row through CATEGORY_ID, with
 * discriminator value 1 marking a category as a document kind.
 */
@NamePattern("%s|name")
@Table(name ="DF_DOC_KIND")
@PrimaryKeyJoinColumn(name = "CATEGORY_ID", referencedColumnName = "ID")
@DiscriminatorValue("1")
@TrackEditScreenHistory
@Listeners("thesis_DocKindEntityListener")
@EnableRestore
@SystemLevel(false)
@Entity(name = "df$DocKind")
public class DocKind extends Category implements BelongOrganization, FieldInfoContainer {

    private static final long serialVersionUID = -8596787199811235856L;

    /**
     * Source of the field list: while this is null, getFields and getVirtualFields return empty
     * results.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_TYPE_ID")
    protected CardType docType;

    @Column(name = "CODE", length = 50)
    protected String code;

    @Column(name = "DESCRIPTION", length = 200)
    protected String description;

    @OnDeleteInverse(DeletePolicy.UNLINK)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NUMERATOR_ID")
    protected Numerator numerator;

    /**
     * Stored as the enum's integer id; the getter and setter convert in both directions and pass
     * null through.
     */
    @Column(name = "NUMERATOR_TYPE")
    protected Integer numeratorType = NumeratorType.ON_COMMIT.getId();

    /**
     * Holds a fields root with one field element per property, carrying name, visible, required
     * and signed attributes, which override the card type's defaults.
     */
    @Lob
    @Column(name = "FIELDS_XML", length = 2000)
    protected String fieldsXml;

    @Column(name = "PREFIX", length = 100)
    protected String prefix;

    /**
     * Cache of non-virtual field settings, never persisted; filled by getFields and emptied by
     * resetFields.
     */
    @Transient
    protected List<FieldInfo> metaPropertyFields = Lists.newArrayList();

    /**
     * Cache of virtual field settings, filled by getVirtualFields.
     */
    @Transient
    protected List<FieldInfo> virtualFields = Lists.newArrayList();

    /**
     * Stored as a CategoryAttrsPlace id, starting at id 1.
     */
    @Column(name = "CATEGORY_ATTRS_PLACE")
    protected Integer categoryAttrsPlace = 1;

    @Column(name = "USE_ALL_PROCS")
    protected Boolean useAllProcs = true;

    @Column(name = "PORTAL_PUBLISH_ALLOWED")
    protected Boolean portalPublishAllowed = false;

    @Column(name = "CREATE_ONLY_BY_TEMPLATE")
    protected Boolean createOnlyByTemplate = false;

    @Column(name = "DISABLE_ADD_PROCESS_ACTORS")
    protected Boolean disableAddProcessActors = false;

    @Column(name = "AVAILABLE_TO_CREATE_ON_MOB_CL")
    protected Boolean availableToCreateOnMobileClient = true;

    /**
     * Linked processes are kept in the DF_DOC_KIND_WF_PROC join table, keyed by this kind's
     * CATEGORY_ID and each process's PROC_ID.
     */
    @JoinTable(name = "DF_DOC_KIND_WF_PROC",
            joinColumns = @JoinColumn(name = "CATEGORY_ID", referencedColumnName = "ID"),
            inverseJoinColumns = @JoinColumn(name = "PROC_ID", referencedColumnName = "ID")
    )
    @ManyToMany(fetch = FetchType.LAZY)
    protected List<Proc> procs;

    public Boolean getUseAllProcs() {
        return useAllProcs;
    }

    public void setUseAllProcs(Boolean useAllProcs) {
        this.useAllProcs = useAllProcs;
    }

    public List<Proc> getProcs() {
        return procs;
    }

    public void setProcs(List<Proc> procs) {
        this.procs = procs;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name ="ORGANIZATION_ID")
    protected Organization organization;

    @Column(name = "TAB_NAME", length = 30)
    protected String additionalFieldsTabName;

    /**
     * Reports are owned by this kind: all persistence operations cascade to them, and deleting the
     * kind deletes its reports.
     */
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "category", cascade = CascadeType.ALL)
    protected List<DocKindReport> reports;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CardType getDocType() {
        return docType;
    }

    public void setDocType(CardType docType) {
        this.docType = docType;
    }

    public Numerator getNumerator() {
        return numerator;
    }

    public void setNumerator(Numerator numerator) {
        this.numerator = numerator;
    }

    public NumeratorType getNumeratorType() {
        return numeratorType == null ? null : NumeratorType.fromId(numeratorType);
    }

    public void setNumeratorType(NumeratorType numeratorType) {
        this.numeratorType = numeratorType == null ? null : numeratorType.getId();
    }

    public String getFieldsXml() {
        return fieldsXml;
    }

    public void setFieldsXml(String fieldsXml) {
        this.fieldsXml = fieldsXml;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Non-virtual fields only.
     */
    public List<FieldInfo> getFields() {
        return getFields(false);
    }

    @Override
    public List<FieldInfo> getFields(boolean includeVirtualFields) {
        // A fresh list is returned on each call, but it holds the cached FieldInfo objects, so
        // edits to them are what updateFieldsXml later writes.
        List<FieldInfo> result = Lists.newArrayList();

        // Built only when the cache is empty; if the card type yields no fields, the lookup
        // repeats on every call.
        if (CollectionUtils.isEmpty(metaPropertyFields) && docType != null) {
            // getClassNN fails when no meta class carries the card type's name.
            MetaClass metaClass = AppBeans.get(Metadata.class).getClassNN(docType.getName());
            // Parsed once here and shared by every createFieldInfo call in the loop.
            Element rootElem = getRootElement();
            for (FieldInfo docTypeFieldInfo : docType.getFields()) {
                MetaProperty property = metaClass.getProperty(docTypeFieldInfo.getName());
                if (property != null) {
                    FieldInfo field = createFieldInfo(metaClass, property.getName(), rootElem);
                    metaPropertyFields.add(field);
                } else {
                    // the property may belong to the nested office data entity
                    MetaProperty propertyChild = metaClass.getProperty("docOfficeData");
                    // A name found neither on the class nor through docOfficeData is skipped
                    // without error.
                    if (propertyChild != null) {
                        MetaClass metaClassChild = propertyChild.getRange().asClass();
                        // Once docOfficeData exists, the name must exist on its class, or
                        // getPropertyNN fails.
                        property = metaClassChild.getPropertyNN(docTypeFieldInfo.getName());

                        // The caption is resolved against the nested class, because the property
                        // is declared there.
                        FieldInfo fieldInfo = createFieldInfo(metaClassChild, property.getName(), rootElem);
                        metaPropertyFields.add(fieldInfo);
                    }
                }
            }
        }

        result.addAll(metaPropertyFields);
        // Virtual fields always follow the non-virtual ones in the combined list.
        if (includeVirtualFields) {
            result.addAll(getVirtualFields());
        }
        return result;
    }

    /**
     * Returns null for a null or blank fieldsXml; otherwise the XML is parsed again on every call.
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
     * Returns the cache itself rather than a copy, so callers that change the list change the
     * cache.
     */
    public List<FieldInfo> getVirtualFields() {
        Element rootElem = getRootElement();
        TypedEntitiesTools typedEntitiesTools = AppBeans.get(TypedEntitiesTools.class);

        if (CollectionUtils.isEmpty(virtualFields) && docType != null) {
            MetaClass metaClass = AppBeans.get(Metadata.class).getClassNN(docType.getName());
            for (FieldInfo fieldInfo : docType.getVirtualFields()) {
                FieldInfo field = createFieldInfo(metaClass, fieldInfo.getName(), rootElem);
                // The caption set by createFieldInfo is replaced with the one TypedEntitiesTools
                // gives for the virtual property.
                field.setVirtual(true);
                field.setLocName(typedEntitiesTools.getVirtualFieldCaption(metaClass, fieldInfo.getName()));
                virtualFields.add(field);
            }
        }
        return virtualFields;
    }

    /**
     * Searches non-virtual then virtual fields by exact name, loading both caches if needed;
     * returns null when nothing matches, and propertyName must not be null.
     */
    public FieldInfo getField(String propertyName) {
        for (FieldInfo fieldInfo : getFields(true)) {
            if (propertyName.equals(fieldInfo.getName()))
                return fieldInfo;
        }
        return null;
    }

    /**
     * New lists replace the old ones, so a list earlier returned by getVirtualFields keeps its old
     * entries.
     */
    public void resetFields() {
        metaPropertyFields = Lists.newArrayList();
        virtualFields = Lists.newArrayList();
    }

    /**
     * Returns early when neither cache was loaded, so fieldsXml is not overwritten with an empty
     * fields element.
     */
    public void updateFieldsXml() {
        if (CollectionUtils.isEmpty(metaPropertyFields) && CollectionUtils.isEmpty(virtualFields)) {
            return;
        }
        // Load whichever group is still empty so that its stored settings are written back too.
        getFields(true);
        // The document is rebuilt from scratch, so entries in the old XML for names no longer in
        // either cache are dropped.
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("fields");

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
        setFieldsXml(writer.toString());
    }

    /**
     * String.valueOf turns a null flag into the text null, which Boolean.valueOf in
     * createFieldInfo reads back as false.
     */
    protected void writeFieldElement(Element root, FieldInfo field) {
        Element element = root.addElement("field");
        element.addAttribute("name", field.getName());
        element.addAttribute("visible", String.valueOf(field.getVisible()));
        element.addAttribute("required", String.valueOf(field.getRequired()));
        element.addAttribute("signed", String.valueOf(field.getSigned()));
    }

    /**
     * Settings come first from the card type's field of the same name, then each attribute present
     * in the matching XML element overrides its value. Example: card type visible=true,
     * required=false, and XML field x with only required="true", give visible=true and
     * required=true.
     */
    protected FieldInfo createFieldInfo(MetaClass metaClass, String propertyName, Element rootElem) {
        FieldInfo field = new FieldInfo();
        field.setName(propertyName);
        field.setLocName(AppBeans.get(Messages.class).getTools().getPropertyCaption(metaClass, propertyName));

        // inDocKind is taken only from the card type; the XML never carries it.
        FieldInfo docTypeField = docType.getField(propertyName);
        if (docTypeField != null) {
            field.setVisible(docTypeField.getVisible());
            field.setRequired(docTypeField.getRequired());
            field.setSigned(docTypeField.getSigned());
            field.setInDocKind(docTypeField.getInDocKind());
        }
        if (rootElem != null) {
            for (Element element : Dom4j.elements(rootElem, "field")) {
                if (propertyName.equals(element.attributeValue("name"))) {
                    // A missing attribute keeps the card type value; any text other than true,
                    // ignoring case, gives false.
                    String visibleValue = element.attributeValue("visible");
                    if (visibleValue != null)
                        field.setVisible(Boolean.valueOf(visibleValue));
                    String requiredValue = element.attributeValue("required");
                    if (requiredValue != null)
                        field.setRequired(Boolean.valueOf(requiredValue));
                    String signedValue = element.attributeValue("signed");
                    if (signedValue != null)
                        field.setSigned(Boolean.valueOf(signedValue));

                    // Only the first element with this name counts; later duplicates are ignored.
                    break;
                }
            }
        }

        return field;
    }

    public CategoryAttrsPlace getCategoryAttrsPlace() {
        return CategoryAttrsPlace.fromId(categoryAttrsPlace);
    }

    /**
     * A null place is stored as a null id.
     */
    public void setCategoryAttrsPlace(CategoryAttrsPlace categoryAttrsPlace) {
        this.categoryAttrsPlace = categoryAttrsPlace != null ? categoryAttrsPlace.getId() : null;
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getAdditionalFieldsTabName() {
        return additionalFieldsTabName;
    }

    public void setAdditionalFieldsTabName(String additionalFieldsTabName) {
        this.additionalFieldsTabName = additionalFieldsTabName;
    }

    public Boolean getPortalPublishAllowed() {
        return portalPublishAllowed;
    }

    public void setPortalPublishAllowed(Boolean portalPublishAllowed) {
        this.portalPublishAllowed = portalPublishAllowed;
    }

    public Boolean getCreateOnlyByTemplate() {
        return createOnlyByTemplate;
    }

    public void setCreateOnlyByTemplate(Boolean createOnlyByTemplate) {
        this.createOnlyByTemplate = createOnlyByTemplate;
    }

    public Boolean getDisableAddProcessActors() {
        return disableAddProcessActors;
    }

    public void setDisableAddProcessActors(Boolean disableAddProcessActors) {
        this.disableAddProcessActors = disableAddProcessActors;
    }

    public Boolean getAvailableToCreateOnMobileClient() {
        return availableToCreateOnMobileClient;
    }

    public void setAvailableToCreateOnMobileClient(Boolean availableToCreateOnMobileClient) {
        this.availableToCreateOnMobileClient = availableToCreateOnMobileClient;
    }

    public List<DocKindReport> getReports() {
        return reports;
    }

    public void setReports(List<DocKindReport> reports) {
        this.reports = reports;
    }
}
