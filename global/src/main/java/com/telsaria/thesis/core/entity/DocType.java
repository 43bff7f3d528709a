/*
 * Stores a document type: a name, an integer discriminator, default kind and template references,
 * and per-field display settings kept as an XML string. getDescription turns the name into an
 * entity caption when a metadata class of that name exists. getFields combines the XML, the
 * metadata and the TypedEntitiesTools rules into a cached list of FieldInfo objects, and
 * updateFieldsXml writes that list back into the XML property, so edits to FieldInfo objects
 * persist only after that call. Every persistent property is read and written through static
 * pcGet/pcSet helpers that consult the OpenJPA state manager when one is attached. The remaining
 * pc methods and readExternal/writeExternal let that manager and Java serialization move field
 * values by index.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.app.TypedEntitiesTools;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The instance name is formatted from the description property, so display text depends on
 * getDescription's metadata lookup rather than on the raw name.
 */
@Table(name = "DF_DOC_TYPE")
@Entity(name = "df$DocType")
@TrackEditScreenHistory
@NamePattern("%s|description")
public class DocType extends BaseUuidEntity implements FieldInfoContainer, PersistenceCapable, CubaEnhanced {
    private static final long serialVersionUID = -8284510870576566169L;

    @Column(name = "NAME", length = 100)
    protected String name;

    @Column(name = "DISCRIMINATOR")
    protected Integer discriminator;

    /**
     * With DENY on the inverse side, deleting the referenced DocKind is refused while a DocType
     * still points to it.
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
     * Not among the managed names in pcFieldNames, so the state manager never tracks it; it is a
     * lazily built cache derived from fieldsXml, carried through serialization by pcWriteUnmanaged
     * and pcReadUnmanaged.
     */
    protected List<FieldInfo> fields;

    /**
     * The XML produced by updateFieldsXml grows with the number of cached fields and has to fit
     * this 2000-character column.
     */
    @Column(name = "FIELDS_XML", length = 2000)
    protected String fieldsXml;

    // OpenJPA enhancement metadata; managed fields are indexed in alphabetical order
    private static int pcInheritedFieldCount = BaseUuidEntity.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass = BaseUuidEntity.class;

    static {
        // A property's position in these arrays is the relative index used by every switch below
        // and by the setters' pcInheritedFieldCount + n arguments, so adding or reordering a
        // property means updating all of them together; pcInheritedFieldCount is declared above
        // this block because textual order decides static initialization order.
        pcFieldNames = new String[]{"discriminator", "docKindDefault", "docTemplateDefault", "fieldsXml", "name"};
        pcFieldTypes = new Class[]{Integer.class, DocKind.class, Doc.class, String.class, String.class};
        pcFieldFlags = new byte[]{26, 21, 21, 26, 26};
        // Registers the class metadata under the entity name together with a freshly constructed
        // instance.
        PCRegistry.register(DocType.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "df$DocType", new DocType());
    }

    public Doc getDocTemplateDefault() {
        return pcGetdocTemplateDefault(this);
    }

    /**
     * propertyChanging receives the absolute managed index before the write; the old value is read
     * back through the getter, and propertyChanged fires only when old and new differ under
     * null-safe ObjectUtils.equals, so setting the same Doc again, or null over null, sends no
     * change notification.
     */
    public void setDocTemplateDefault(Doc docTemplateDefault) {
        propertyChanging("docTemplateDefault", pcInheritedFieldCount + 2, docTemplateDefault);
        Doc oldValue = getDocTemplateDefault();
        pcSetdocTemplateDefault(this, docTemplateDefault);
        if (!ObjectUtils.equals(oldValue, docTemplateDefault)) {
            propertyChanged("docTemplateDefault", oldValue, docTemplateDefault);
        }
    }

    public Integer getDiscriminator() {
        return pcGetdiscriminator(this);
    }

    public void setDiscriminator(Integer discriminator) {
        propertyChanging("discriminator", pcInheritedFieldCount + 0, discriminator);
        Integer oldValue = getDiscriminator();
        pcSetdiscriminator(this, discriminator);
        if (!ObjectUtils.equals(oldValue, discriminator)) {
            propertyChanged("discriminator", oldValue, discriminator);
        }
    }

    public String getName() {
        return pcGetname(this);
    }

    public void setName(String name) {
        propertyChanging("name", pcInheritedFieldCount + 4, name);
        String oldValue = getName();
        pcSetname(this, name);
        if (!ObjectUtils.equals(oldValue, name)) {
            propertyChanged("name", oldValue, name);
        }
    }

    public DocKind getDocKindDefault() {
        return pcGetdocKindDefault(this);
    }

    public void setDocKindDefault(DocKind docKindDefault) {
        // The offset 1 must match docKindDefault's slot in pcFieldNames; the other setters follow
        // the same pattern with their own offsets.
        propertyChanging("docKindDefault", pcInheritedFieldCount + 1, docKindDefault);
        DocKind oldValue = getDocKindDefault();
        pcSetdocKindDefault(this, docKindDefault);
        if (!ObjectUtils.equals(oldValue, docKindDefault)) {
            propertyChanged("docKindDefault", oldValue, docKindDefault);
        }
    }

    public String getFieldsXml() {
        return pcGetfieldsXml(this);
    }

    public void setFieldsXml(String fieldsXml) {
        propertyChanging("fieldsXml", pcInheritedFieldCount + 3, fieldsXml);
        String oldValue = getFieldsXml();
        pcSetfieldsXml(this, fieldsXml);
        if (!ObjectUtils.equals(oldValue, fieldsXml)) {
            propertyChanged("fieldsXml", oldValue, fieldsXml);
        }
    }

    @MetaProperty(related = "name")
    public String getDescription() {
        // A name matching a registered metadata class yields that class's localized caption, while
        // a name with no metadata class is returned unchanged.
        MetaClass metaClass = AppBeans.get(Metadata.class).getSession().getClass(pcGetname(this));
        return (metaClass == null) ? pcGetname(this) : AppBeans.get(Messages.class).getTools().getEntityCaption(metaClass);
    }

    @Override
    public List<FieldInfo> getFields(boolean processGroups) {
        return getFields();
    }

    public List<FieldInfo> getFields() {
        // The controlled field names are fetched on every call, even when the cached list is
        // returned unchanged.
        TypedEntitiesTools entitiesSettingsTools = AppBeans.get(TypedEntitiesTools.class);
        final List<String> controlledByTypeFields = entitiesSettingsTools.getControlledByTypeFields(pcGetname(this));

        // The cache is rebuilt only when null or empty, so a type that yields no fields redoes the
        // whole lookup on each call, while a filled cache does not reflect later changes to
        // fieldsXml or name.
        if (fields == null || fields.isEmpty()) {
            fields = new ArrayList<>();
            MetaClass metaClass = AppBeans.get(Metadata.class).getClass(pcGetname(this));
            Element rootElem = null;
            // Blank or null XML leaves rootElem null, and createFieldInfo then keeps FieldInfo's
            // own defaults for every flag.
            if (!StringUtils.isBlank(pcGetfieldsXml(this))) {
                Document doc = Dom4j.readDocument(pcGetfieldsXml(this));
                rootElem = doc.getRootElement();
            }
            for (com.telsaria.chile.core.model.MetaProperty property : metaClass.getProperties()) {
                // Only properties listed by TypedEntitiesTools for this type's name are
                // considered, in the metadata's property order.
                if (!controlledByTypeFields.contains(property.getName())) {
                    continue;
                }

                // docOfficeData is not added itself; it is expanded into the controlled properties
                // of the class it references, all read against the same XML root and keyed by
                // their own property names.
                if ("docOfficeData".equals(property.getName())) {
                    fields.addAll(getFieldsByProperty(property, rootElem));
                } else {
                    // Mandatory top-level properties are left out of the list, so no settings are
                    // ever stored for them.
                    if (property.isMandatory()) {
                        continue;
                    }
                    FieldInfo field = createFieldInfo(metaClass, property, rootElem);
                    fields.add(field);
                }
            }
        }

        return fields;
    }

    protected List<FieldInfo> getFieldsByProperty(com.telsaria.chile.core.model.MetaProperty property, Element rootElem) {
        TypedEntitiesTools entitiesSettingsTools = AppBeans.get(TypedEntitiesTools.class);
        // Controlled names are looked up by the referenced class name together with this type's
        // name, so the same nested class can expose different fields per document type.
        final List<String> propertiesByProperty = entitiesSettingsTools.getControlledByTypeFields(property.getRange().asClass().getName(), pcGetname(this));
        List<FieldInfo> list = new ArrayList<>();
        if (property != null) {
            MetaClass metaClass = property.getRange().asClass();
            // Unlike top-level properties, mandatory properties of the referenced class are not
            // filtered out here.
            for (com.telsaria.chile.core.model.MetaProperty metaProperty : metaClass.getProperties()) {
                if (propertiesByProperty.contains(metaProperty.getName())) {
                    FieldInfo fieldInfo = createFieldInfo(metaClass, metaProperty, rootElem);
                    list.add(fieldInfo);
                }
            }
        }
        return list;
    }

    /**
     * Linear search over getFields(), which may trigger the cache build; returns the first
     * FieldInfo with an equal name or null when none matches, and once the list is non-empty a
     * null propertyName throws NullPointerException.
     */
    public FieldInfo getField(String propertyName) {
        for (FieldInfo fieldInfo : getFields()) {
            if (propertyName.equals(fieldInfo.getName()))
                return fieldInfo;
        }
        return null;
    }

    protected FieldInfo createFieldInfo(MetaClass metaClass, com.telsaria.chile.core.model.MetaProperty property, Element rootElem) {
        FieldInfo field = new FieldInfo();
        field.setName(property.getName());
        // The caption comes from the class the property belongs to, which for fields expanded from
        // docOfficeData is the referenced class, not this type's class.
        field.setLocName(AppBeans.get(Messages.class).getTools().getPropertyCaption(metaClass, property.getName()));
        if (rootElem != null) {
            // Only the first field element whose name attribute equals the property name is
            // applied; the break ignores any later duplicates.
            for (Element e : Dom4j.elements(rootElem, "field")) {
                if (!property.getName().equals(e.attributeValue("name")))
                    continue;
                String v = e.attributeValue("visible");
                // Each attribute is optional and an absent one leaves the FieldInfo default;
                // Boolean.valueOf is case-insensitive, so visible="TRUE" gives true while "yes" or
                // "1" gives false.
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
        return field;
    }

    public void updateFieldsXml() {
        // If getFields has never built the cache, the method returns without touching fieldsXml,
        // keeping whatever XML was there.
        if (fields == null)
            return;
        Document doc = DocumentHelper.createDocument();
        Element rootElem = doc.addElement("fields");
        // Every cached FieldInfo is written in list order, including ones expanded from
        // docOfficeData, and all four flags are always written; a field x produces one field
        // element with name="x" plus inDocKind, visible, required and signed as text values.
        for (FieldInfo field : fields) {
            Element element = rootElem.addElement("field");
            element.addAttribute("name", field.getName());
            element.addAttribute("inDocKind", String.valueOf(field.getInDocKind()));
            element.addAttribute("visible", String.valueOf(field.getVisible()));
            element.addAttribute("required", String.valueOf(field.getRequired()));
            element.addAttribute("signed", String.valueOf(field.getSigned()));
        }
        StringWriter writer = new StringWriter();
        Dom4j.writeDocument(doc, true, writer);
        // Stored through pcSetfieldsXml instead of setFieldsXml, so the state manager still sees
        // the write but propertyChanging and propertyChanged listeners are not notified.
        pcSetfieldsXml(this, writer.toString());
    }

    public int pcGetEnhancementContractVersion() {
        return 1504673;
    }

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
        discriminator = null;
        docKindDefault = null;
        docTemplateDefault = null;
        fieldsXml = null;
        name = null;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        // Creates a new instance bound to the given state manager and fills its key fields from
        // the object id; clearFields resets the managed values first.
        DocType type = new DocType();
        if (clearFields) {
            type.pcClearFields();
        }
        type.pcStateManager = stateManager;
        type.pcCopyKeyFieldsFromObjectId(objectId);
        return type;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        DocType type = new DocType();
        if (clearFields) {
            type.pcClearFields();
        }
        type.pcStateManager = stateManager;
        return type;
    }

    protected static int pcGetManagedFieldCount() {
        // This class's five managed properties come after the superclass's, and this total is the
        // offset any subclass would start from.
        return 5 + BaseUuidEntity.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int fieldIndex) {
        // Indices are absolute across the hierarchy; for example, if the superclass managed 3
        // fields, index 7 gives relative 4, the name property, and index 2 gives a negative value
        // handled by the superclass.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (relativeIndex) {
            case 0:
                // The state manager supplies the new value; Integer, DocKind and Doc go through
                // the object variant, the two Strings through the string variant.
                discriminator = (Integer) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 1:
                docKindDefault = (DocKind) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 2:
                docTemplateDefault = (Doc) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 3:
                fieldsXml = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 4:
                name = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            default:
                // An index beyond this class's five managed properties is rejected.
                throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    @Override
    public void pcProvideField(int fieldIndex) {
        // The reverse of pcReplaceField: hands the current raw field value to the state manager
        // without reporting an access.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch (relativeIndex) {
            case 0:
                pcStateManager.providedObjectField(this, fieldIndex, discriminator);
                return;
            case 1:
                pcStateManager.providedObjectField(this, fieldIndex, docKindDefault);
                return;
            case 2:
                pcStateManager.providedObjectField(this, fieldIndex, docTemplateDefault);
                return;
            case 3:
                pcStateManager.providedStringField(this, fieldIndex, fieldsXml);
                return;
            case 4:
                pcStateManager.providedStringField(this, fieldIndex, name);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(DocType type, int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            super.pcCopyField(type, fieldIndex);
            return;
        }
        switch (relativeIndex) {
            case 0:
                // References are copied directly, so the related DocKind and Doc objects end up
                // shared between both instances.
                discriminator = type.discriminator;
                return;
            case 1:
                docKindDefault = type.docKindDefault;
                return;
            case 2:
                docTemplateDefault = type.docTemplateDefault;
                return;
            case 3:
                fieldsXml = type.fieldsXml;
                return;
            case 4:
                name = type.name;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object source, int[] fieldIndices) {
        DocType type = (DocType) source;
        // Copying is allowed only between instances sharing the same non-null state manager:
        // different managers give IllegalArgumentException, and a shared null manager gives
        // IllegalStateException.
        if (type.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(type, fieldIndices[i]);
        }
    }

    public Class pcGetIDOwningClass() {
        return DocType.class;
    }

    protected static final Integer pcGetdiscriminator(DocType type) {
        // With no state manager the raw field is returned; otherwise accessingField is reported
        // first so the manager can supply the value before it is read.
        if (type.pcStateManager == null) {
            return type.discriminator;
        }
        int fieldIndex = pcInheritedFieldCount + 0;
        type.pcStateManager.accessingField(fieldIndex);
        return type.discriminator;
    }

    protected static final void pcSetdiscriminator(DocType type, Integer discriminator) {
        // Without a state manager the field is assigned directly; otherwise the manager receives
        // the field index with the old and new values, and the write is left to it.
        if (type.pcStateManager == null) {
            type.discriminator = discriminator;
            return;
        }
        type.pcStateManager.settingObjectField(type, pcInheritedFieldCount + 0, type.discriminator, discriminator, 0);
    }

    protected static final DocKind pcGetdocKindDefault(DocType type) {
        // Reporting the access matters most for the lazily fetched docKindDefault and
        // docTemplateDefault, whose fields may not be loaded yet.
        if (type.pcStateManager == null) {
            return type.docKindDefault;
        }
        int fieldIndex = pcInheritedFieldCount + 1;
        type.pcStateManager.accessingField(fieldIndex);
        return type.docKindDefault;
    }

    protected static final void pcSetdocKindDefault(DocType type, DocKind docKindDefault) {
        if (type.pcStateManager == null) {
            type.docKindDefault = docKindDefault;
            return;
        }
        type.pcStateManager.settingObjectField(type, pcInheritedFieldCount + 1, type.docKindDefault, docKindDefault, 0);
    }

    protected static final Doc pcGetdocTemplateDefault(DocType type) {
        if (type.pcStateManager == null) {
            return type.docTemplateDefault;
        }
        int fieldIndex = pcInheritedFieldCount + 2;
        type.pcStateManager.accessingField(fieldIndex);
        return type.docTemplateDefault;
    }

    protected static final void pcSetdocTemplateDefault(DocType type, Doc docTemplateDefault) {
        if (type.pcStateManager == null) {
            type.docTemplateDefault = docTemplateDefault;
            return;
        }
        type.pcStateManager.settingObjectField(type, pcInheritedFieldCount + 2, type.docTemplateDefault,
                docTemplateDefault, 0);
    }

    protected static final String pcGetfieldsXml(DocType type) {
        if (type.pcStateManager == null) {
            return type.fieldsXml;
        }
        int fieldIndex = pcInheritedFieldCount + 3;
        type.pcStateManager.accessingField(fieldIndex);
        return type.fieldsXml;
    }

    protected static final void pcSetfieldsXml(DocType type, String fieldsXml) {
        if (type.pcStateManager == null) {
            type.fieldsXml = fieldsXml;
            return;
        }
        type.pcStateManager.settingStringField(type, pcInheritedFieldCount + 3, type.fieldsXml, fieldsXml, 0);
    }

    protected static final String pcGetname(DocType type) {
        if (type.pcStateManager == null) {
            return type.name;
        }
        int fieldIndex = pcInheritedFieldCount + 4;
        type.pcStateManager.accessingField(fieldIndex);
        return type.name;
    }

    protected static final void pcSetname(DocType type, String name) {
        if (type.pcStateManager == null) {
            type.name = name;
            return;
        }
        type.pcStateManager.settingStringField(type, pcInheritedFieldCount + 4, type.name, name, 0);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The read order must match writeExternal: the unmanaged fields cache, the detached state,
        // the state manager, then the managed fields.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        readExternalFields(input);
    }

    @Override
    protected void readExternalFields(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternalFields(input);
        // Values are read in the same order writeExternalFields writes them, so changing one order
        // without the other misaligns every value after it.
        discriminator = (Integer) input.readObject();
        docKindDefault = (DocKind) input.readObject();
        docTemplateDefault = (Doc) input.readObject();
        fieldsXml = (String) input.readObject();
        name = (String) input.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
        // The cache is restored exactly as written, which may be null.
        fields = (List) input.readObject();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        // When an attached state manager's writeDetached returns true, it has written the instance
        // itself and the field values below are skipped.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            // Without a state manager the detached state is written followed by a null
            // placeholder, which readExternal reads back and passes to pcReplaceStateManager.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        writeExternalFields(output);
    }

    @Override
    protected void writeExternalFields(ObjectOutput output) throws IOException {
        super.writeExternalFields(output);
        output.writeObject(discriminator);
        output.writeObject(docKindDefault);
        output.writeObject(docTemplateDefault);
        output.writeObject(fieldsXml);
        output.writeObject(name);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
        // The fields cache is written before any managed state because pcReadUnmanaged reads it
        // first.
        output.writeObject(fields);
    }
}
