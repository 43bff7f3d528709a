/*
 * Builds and serves a per-entity table of which properties are controlled by a document type, and
 * which of those are virtual, signable or requirable. The table is read lazily from the XML
 * resources listed in the thesis.typedEntities property. getControlledByTypeFields() reads every
 * file twice. The first pass gathers commonSetting entities into shared include and exclude lists.
 * The second pass builds entries keyed by entity name plus an optional applyFor name, starting
 * from those shared lists. After each file, every ts$Card descendant without an entry gets a
 * default one. The public getters resolve a key through getControlledByType, and the isField*
 * checks combine the entity's lists with DocOfficeData's lists and its metadata.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.Range;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.FieldInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

@Component("thesis_TypedEntitiesTools")
public class TypedEntitiesToolsImpl implements TypedEntitiesTools {

    /**
     * Names of elements and attributes read from the XML: entity elements carry metaClass,
     * commonSetting, controlledByType and applyFor, and nested property elements carry name,
     * controlledByType, virtual, signable and requirable.
     */
    protected static final String ENTITY = "entity";

    protected static final String META_CLASS = "metaClass";

    protected static final String PROPERTY = "property";

    protected static final String PROPERTY_NAME = "name";

    protected static final String COMMON_SETTING = "commonSetting";

    protected static final String CONTROLLED_BY_TYPE = "controlledByType";

    protected static final String VIRTUAL = "virtual";

    protected static final String SIGNABLE = "signable";

    protected static final String REQUIRABLE = "requirable";

    protected static final String APPLY_FOR = "applyFor";

    /**
     * Application property holding a space-separated list of resource names for the typed-entities
     * XML files.
     */
    private static final String THESIS_TYPED_ENTITIES = "thesis.typedEntities";

    private Log log = LogFactory.getLog(TypedEntitiesToolsImpl.class);

    /**
     * For each commonSetting class, the names marked controlledByType="false". isControlledField
     * and createWithCommonSettings apply these exclusions to related classes.
     */
    protected Map<MetaClass, List<String>> notControlledCommonProperties = new HashMap<>();

    /**
     * For each commonSetting class, the lists built from its property elements.
     * createWithCommonSettings merges them into every entity whose Java class is that class or a
     * subclass.
     */
    protected Map<MetaClass, ControlledByType> controlledCommonProperties = new HashMap<>();

    /**
     * Lookup table keyed by original entity name plus optional applyFor value. While it is empty,
     * the next getControlledByTypeFields() call runs the loading passes.
     */
    protected Map<String, ControlledByType> controlledByTypeEntities = new ConcurrentHashMap<>();

    /**
     * Keys of entities declared controlledByType="false". loadOtherControlledByTypeEntities skips
     * these instead of creating a default entry.
     */
    protected Set<String> notControlledByTypeEntities = new HashSet<>();

    @Inject
    protected Metadata metadata;

    @Inject
    protected Resources resources;

    @Override
    public List<String> getControlledByTypeVirtualFields(String metaClass) {
        // A null applyFor makes the lookup key the original entity name alone.
        return getControlledByTypeVirtualFields(metaClass, null);
    }

    @Override
    public List<String> getControlledByTypeFields(String metaClass) {
        return getControlledByTypeFields(metaClass, null);
    }

    @Override
    public List<String> getControlledByTypeSignableFields(String metaClass) {
        return getControlledByTypeSignableFields(metaClass, null);
    }

    @Override
    public List<String> getControlledByTypeRequirableFields(String metaClass) {
        return getControlledByTypeRequirableFields(metaClass, null);
    }

    @Override
    public List<String> getControlledByTypeVirtualFields(String metaClass, String applyFor) {
        ControlledByType controlledByType = getControlledByType(metaClass, applyFor);
        // Returns the list held inside the shared entry, not a copy, so a caller that changes it
        // changes the table. A missing entry yields a fresh empty list.
        return controlledByType == null ? new ArrayList<String>() : controlledByType.getVirtualProperties();
    }

    @Override
    public List<String> getControlledByTypeFields(String metaClass, String applyFor) {
        ControlledByType controlledByType = getControlledByType(metaClass, applyFor);
        return controlledByType == null ? new ArrayList<String>() : controlledByType.getSimpleProperties();
    }

    @Override
    public List<String> getControlledByTypeSignableFields(String metaClass, String applyFor) {
        ControlledByType controlledByType = getControlledByType(metaClass, applyFor);
        return controlledByType == null ? new ArrayList<String>() : controlledByType.getSignableProperties();
    }

    @Override
    public List<String> getControlledByTypeRequirableFields(String metaClass, String applyFor) {
        ControlledByType controlledByType = getControlledByType(metaClass, applyFor);
        return controlledByType == null ? new ArrayList<String>() : controlledByType.getRequirableProperties();
    }

    @Override
    public boolean isFieldRequirable(String metaClass, FieldInfo info) {
        // Starts from the entity's own requirable list.
        List<String> requirableFields = new ArrayList<>(getControlledByTypeRequirableFields(metaClass));
        // Adds DocOfficeData's list resolved with applyFor set to this entity. A DocOfficeData
        // setting made for this entity, or for its nearest card ancestor, therefore also counts.
        requirableFields.addAll(getControlledByTypeRequirableFields(metadata.getClassNN(DocOfficeData.class).getName(), metaClass));
        // Virtual fields have no metadata property, so list membership alone decides.
        if (info.getVirtual()){
            return requirableFields.contains(info.getName());
        } else {
            MetaProperty metaProperty = getMetaProperty(info, metaClass);
            Range range = metaProperty.getRange();
            // A listed datatype property of type "boolean" is never requirable. References and
            // other datatypes only need to be listed.
            return requirableFields.contains(info.getName()) && (!range.isDatatype() || !"boolean".equals(range.asDatatype().getName()));
        }
    }

    @Override
    public boolean isFieldSignable(String metaClass, FieldInfo info) {
        List<String> signableFields = new ArrayList<>(getControlledByTypeSignableFields(metaClass));
        signableFields.addAll(getControlledByTypeSignableFields(metadata.getClassNN(DocOfficeData.class).getName(), metaClass));
        if (info.getVirtual()){
            return signableFields.contains(info.getName());
        } else {
            MetaProperty metaProperty = getMetaProperty(info, metaClass);
            // A non-virtual field must be single-valued, not transient per the metadata tools, and
            // listed.
            return !metaProperty.getRange().getCardinality().isMany() &&
                    !metadata.getTools().isTransient(metaProperty) &&
                    signableFields.contains(info.getName());
        }
    }

    @Override
    public String getVirtualFieldCaption(MetaClass metaClass, String propertyName){
        ExtendedEntities extendedEntities = AppBeans.get(ExtendedEntities.class);
        Messages messages = AppBeans.get(Messages.class);
        // Messages are looked up first under the original class when the entity is an extension of
        // another class.
        Class originalClass = extendedEntities.getOriginalClass(metaClass);
        Class ownClass =  originalClass != null ? originalClass : metaClass.getJavaClass();
        // For example, class com.a.Foo and property bar give the key "Foo.bar".
        String key = getPropertyMessageKey(propertyName, ownClass);
        String message = messages.getMessage(ownClass, key);
        // A result equal to the key is taken as "no message", and the lookup is repeated under the
        // entity's own Java class.
        if (!message.equals(key)) {
            return message;
        } else {
            return messages.getMessage(metaClass.getJavaClass(), key);
        }
    }

    protected String getPropertyMessageKey(String propertyName, Class<?> clazz) {
        String className = clazz.getName();
        int i = className.lastIndexOf('.');
        // A class with no package keeps its whole name.
        if (i > -1)
            className = className.substring(i + 1);
        return className + '.' + propertyName;
    }

    protected MetaProperty getMetaProperty(FieldInfo info, String metaClass) {
        String propertyName = info.getName();
        MetaProperty metaProperty = metadata.getClassNN(metaClass).getProperty(propertyName);
        // Properties configured on DocOfficeData apply to every entity, so the name falls back to
        // DocOfficeData when the entity class lacks it.
        if (metaProperty == null){
            metaProperty = metadata.getClassNN(DocOfficeData.class).getPropertyNN(info.getName());
        }
        return metaProperty;
    }

    /**
     * Synchronized so that only one thread fills the shared maps. All common settings from every
     * file must exist before the second pass builds entity entries from them, so the files are
     * read twice. A missing resource is skipped, and a read error is logged and that file skipped.
     */
    protected synchronized Map<String, ControlledByType> getControlledByTypeFields() {
        if (controlledByTypeEntities.isEmpty()) {
            for (String fileName : getConfigFileNames()) {
                InputStreamReader fis = null;
                try {
                    InputStream is = resources.getResourceAsStream(fileName.trim());
                    if (is != null) {
                        fis = new InputStreamReader(is);
                        String xmlContent = IOUtils.toString(fis);
                        // First pass: only commonSetting entities are processed.
                        initNotControlledProperties(xmlContent, notControlledCommonProperties, controlledCommonProperties);
                    }
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
            for (String fileName : getConfigFileNames()) {
                InputStreamReader fis = null;
                try {
                    InputStream is = resources.getResourceAsStream(fileName.trim());
                    if (is != null) {
                        fis = new InputStreamReader(is);
                        String xmlContent = IOUtils.toString(fis);
                        // Second pass: entity entries are built on top of the complete common
                        // settings.
                        initControlledByTypeEntities(xmlContent);
                    }
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        }
        return controlledByTypeEntities;
    }

    protected void initNotControlledProperties(String content, Map<MetaClass, List<String>> notControlledPropertiesMap,
                                               Map<MetaClass, ControlledByType> controlledPropertiesMap){
        Document document = Dom4j.readDocument(content);
        Element rootElement = document.getRootElement();
        List<Element> entityList = Dom4j.elements(rootElement, ENTITY);
        for (Element entity : entityList) {
            String metaClassName = entity.attributeValue(META_CLASS);
            String commonSetting = entity.attributeValue(COMMON_SETTING);
            MetaClass metaClass = metadata.getSession().getClass(metaClassName);

            // Settings for the same class accumulate across files, and later files add to or undo
            // earlier ones.
            if (commonSetting != null && BooleanUtils.toBoolean(commonSetting)) {
                List<Element> propertiesNames = Dom4j.elements(entity, PROPERTY);
                List<String> notControlledProperties = new ArrayList<>();
                ControlledByType controlledProperties = controlledPropertiesMap.get(metaClass);
                if (controlledProperties == null) controlledProperties = new ControlledByType();
                // Copies earlier exclusions so they survive unless this file re-enables them.
                if (notControlledPropertiesMap.containsKey(metaClass)) notControlledProperties.addAll(notControlledPropertiesMap.get(metaClass));

                for (Element element : propertiesNames) {
                    String name = element.attributeValue(PROPERTY_NAME);
                    String controlled = element.attributeValue(CONTROLLED_BY_TYPE);
                    // Property elements without a controlledByType attribute are ignored in this
                    // pass, including their virtual, signable and requirable flags.
                    if (controlled != null) {
                        // "false" adds the name to the exclusions once, and any other value
                        // removes it.
                        if (!BooleanUtils.toBoolean(controlled)) {
                            if (!notControlledProperties.contains(name))
                                notControlledProperties.add(name);
                        } else
                            notControlledProperties.remove(name);
                        // Also records the property's flags in the shared lists. With "false", the
                        // name is removed from the simple, signable and requirable lists.
                        updateControlledByTypeProperties(element, controlledProperties);
                    }
                }
                notControlledPropertiesMap.put(metaClass, notControlledProperties);

                controlledPropertiesMap.put(metaClass, controlledProperties);
            }
        }
    }

    protected void initControlledByTypeEntities(String xmlContent){
        Document document = Dom4j.readDocument(xmlContent);
        Element rootElement = document.getRootElement();
        List<Element> entityList = Dom4j.elements(rootElement, ENTITY);
        for (Element controlByTypeEntity : entityList) {
            String metaClassName = controlByTypeEntity.attributeValue(META_CLASS);
            List<Element> properties = Dom4j.elements(controlByTypeEntity, PROPERTY);
            String commonSetting = controlByTypeEntity.attributeValue(COMMON_SETTING);
            String applyFor = controlByTypeEntity.attributeValue(APPLY_FOR);

            // Already handled in the first pass.
            if (commonSetting != null && BooleanUtils.toBoolean(commonSetting))
                continue;

            MetaClass metaClass = metadata.getSession().getClass(metaClassName);
            // Uses the effective (extending) class so properties added by an extension are
            // scanned. The key still uses the original name, matching getControlledByType's
            // resolution.
            metaClass = metadata.getExtendedEntities().getEffectiveMetaClass(metaClass);
            if (metaClass != null) {
                MetaClass origin = getEntityOriginalMetaClassNN(metaClass);
                // Entity name N and applyFor P give the key N+P. For example, "a$Doc" and "a$Memo"
                // give "a$Doca$Memo". applyFor must equal the metadata class name to be found
                // later.
                String key = origin.getName() + StringUtils.defaultIfEmpty(applyFor, "");
                String isEntityControlled = controlByTypeEntity.attributeValue(CONTROLLED_BY_TYPE);
                // An entity-level "false" discards any entry from earlier files and marks the key
                // so default loading skips it.
                if (isEntityControlled != null && !BooleanUtils.toBoolean(isEntityControlled)){
                    controlledByTypeEntities.remove(key);
                    notControlledByTypeEntities.add(key);
                    continue;
                }

                ControlledByType controlledByType = controlledByTypeEntities.get(key);
                // On the first sight of a key, the entry starts from inherited common settings.
                // Then every field that passes isControlledField is added to the simple, signable
                // and requirable lists. Later files reuse the entry and only apply their
                // overrides.
                if (controlledByType == null) {
                    controlledByType = createWithCommonSettings(origin);
                    for (MetaProperty metaProperty : metaClass.getProperties()) {
                        if (isControlledField(metaProperty)) {
                            updateNameInCollections(metaProperty.getName(), true,
                                    controlledByType.getSimpleProperties(), controlledByType.getSignableProperties(), controlledByType.getRequirableProperties());
                        }
                    }
                }

                // Explicit property settings run after the defaults so they take precedence.
                for (Element element : properties) {
                    updateControlledByTypeProperties(element, controlledByType);
                }

                controlledByTypeEntities.put(key, controlledByType);
            }
        }
        loadOtherControlledByTypeEntities();
    }

    protected void loadOtherControlledByTypeEntities(){
        // Each ts$Card descendant gets an entry under its original name without applyFor, unless
        // it was excluded or already has one.
        MetaClass cardMetaClass = metadata.getClassNN("ts$Card");
        Collection<MetaClass> metaClasses = cardMetaClass.getDescendants();
        for (MetaClass metaClass : metaClasses) {
            metaClass = metadata.getExtendedEntities().getEffectiveMetaClass(metaClass);
            if (metaClass != null) {
                MetaClass origin = getEntityOriginalMetaClassNN(metaClass);
                if (notControlledByTypeEntities.contains(origin.getName())) continue;
                ControlledByType controlledByType = controlledByTypeEntities.get(origin.getName());
                if (controlledByType == null) {
                    controlledByType = createWithCommonSettings(origin);
                    for (MetaProperty metaProperty : metaClass.getProperties()) {
                        if (isControlledField(metaProperty)) {
                            updateNameInCollections(metaProperty.getName(), true,
                                    controlledByType.getSimpleProperties(), controlledByType.getSignableProperties(), controlledByType.getRequirableProperties());
                        }
                    }
                }
                controlledByTypeEntities.put(origin.getName(), controlledByType);
            }
        }
    }

    protected void updateControlledByTypeProperties(Element element, ControlledByType controlledByType) {
        String name = element.attributeValue(PROPERTY_NAME);
        String isControlByType = element.attributeValue(CONTROLLED_BY_TYPE);
        String isVirtual = element.attributeValue(VIRTUAL);
        String isSignable = element.attributeValue(SIGNABLE);
        String isRequirable = element.attributeValue(REQUIRABLE);

        // BooleanUtils.toBooleanObject yields TRUE, FALSE or null, and null (absent or
        // unrecognised) leaves the lists unchanged. The virtual flag is independent of the others.
        updateNameInCollections(name, BooleanUtils.toBooleanObject(isVirtual),
                controlledByType.getVirtualProperties());

        // controlledByType switches the simple, signable and requirable lists together.
        updateNameInCollections(name, BooleanUtils.toBooleanObject(isControlByType),
                controlledByType.getSimpleProperties(), controlledByType.getSignableProperties(), controlledByType.getRequirableProperties());

        // Signable and requirable are only applied to names that are still controlled. For
        // example, controlledByType="true" with signable="false" adds the name to all three lists,
        // then removes it from the signable list.
        if (controlledByType.getSimpleProperties().contains(name)) {
            updateNameInCollections(name, BooleanUtils.toBooleanObject(isSignable),
                    controlledByType.getSignableProperties());

            updateNameInCollections(name, BooleanUtils.toBooleanObject(isRequirable),
                    controlledByType.getRequirableProperties());
        }
    }

    @SafeVarargs
    protected final void updateNameInCollections(String attributeName, Boolean presentable, List<String>... collections) {
        // Adds each name at most once, removes it, or does nothing when the flag is null.
        if (presentable != null) {
            if (presentable)
                for (List<String> collection : collections) {
                    if (!collection.contains(attributeName))
                        collection.add(attributeName);
                }
            else
                for (List<String> collection : collections) {
                    collection.remove(attributeName);
                }
        }
    }

    protected ControlledByType getControlledByType(String metaClassName, String applyFor){
        // Only applyFor classes that descend from wf$Card fall back to their parents.
        MetaClass cardMetaClass = metadata.getSession().getClass("wf$Card");
        MetaClass metaClass = metadata.getSession().getClass(metaClassName);
        MetaClass applyForMetaClass = metadata.getSession().getClass(applyFor);
        MetaClass origin = getEntityOriginalMetaClassNN(metaClass);
        // Without a resolvable applyFor class, the key is the original entity name alone.
        String key = origin.getName() + (applyForMetaClass == null ? "" : applyForMetaClass.getName());
        // walk up the card hierarchy until a configured entry is found
        while(applyForMetaClass != null && applyForMetaClass.getAncestors().contains(cardMetaClass) && !getControlledByTypeFields().containsKey(key)){
            applyForMetaClass = applyForMetaClass.getAncestor();
            if (applyForMetaClass != null)
                key = origin.getName() + applyForMetaClass.getName();
        }
        return getControlledByTypeFields().get(key);
    }

    protected MetaClass getEntityOriginalMetaClassNN(MetaClass entityMetaClass) {
        MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(entityMetaClass);
        // Maps an extending class back to the class it replaces, or returns the class itself if it
        // replaces none.
        return originalMetaClass != null ? originalMetaClass : entityMetaClass;
    }

    protected boolean isControlledField(MetaProperty metaProperty) {
        boolean isIncludeProperty = true;
        // Excluded when a commonSetting class related to the declaring class in either inheritance
        // direction lists the name. A property with no declaring class skips this check.
        for (Map.Entry<MetaClass, List<String>> entry : notControlledCommonProperties.entrySet()) {
            if ((metaProperty.getDeclaringClass() != null)
                    && (entry.getKey().getJavaClass().isAssignableFrom(metaProperty.getDeclaringClass())
                    || metaProperty.getDeclaringClass().isAssignableFrom(entry.getKey().getJavaClass()))
                    && entry.getValue().contains(metaProperty.getName())) {
                isIncludeProperty = false;
                break;
            }
        }
        // Properties that are collections, or that carry the chile MetaProperty annotation, are
        // never controlled by default.
        return isIncludeProperty
                && !metaProperty.getRange().getCardinality().isMany()
                && !metaProperty.getAnnotatedElement().isAnnotationPresent(com.telsaria.chile.core.annotations.MetaProperty.class);
    }

    protected List<String> getConfigFileNames() {
        List<String> resultList = new ArrayList<>();
        String entitiesConfigFiles = AppContext.getProperty(THESIS_TYPED_ENTITIES);
        if (!StringUtils.isBlank(entitiesConfigFiles)) {
            // Consecutive spaces produce empty pieces, which are dropped. Other whitespace is
            // trimmed when each name is opened.
            for (String fileName : entitiesConfigFiles.split(" ")) {
                if (!StringUtils.isEmpty(fileName))
                    resultList.add(fileName);
            }
        }
        return resultList;
    }

    protected ControlledByType createWithCommonSettings(MetaClass origin) {
        ControlledByType controlledByType = new ControlledByType();
        controlledByType.setMetaClass(origin);
        // HashMap order does not matter here. The exclusion loop re-applies every matching
        // exclusion after each merge, so a name brought in by any ancestor's common lists still
        // ends up removed if an ancestor excludes it.
        for (Map.Entry<MetaClass, ControlledByType> controlledEntry : controlledCommonProperties.entrySet()) {
            // Inherits the common settings of every configured superclass, then removes names
            // excluded for the class or any of its ancestors.
            if (controlledEntry.getKey().getJavaClass().isAssignableFrom(origin.getJavaClass())) {
                ControlledByType controlledByTypeCommon = controlledEntry.getValue();

                for (String name : controlledByTypeCommon.getSimpleProperties()) updateNameInCollections(name, true, controlledByType.getSimpleProperties());
                for (String name : controlledByTypeCommon.getRequirableProperties()) updateNameInCollections(name, true, controlledByType.getRequirableProperties());
                for (String name : controlledByTypeCommon.getSignableProperties()) updateNameInCollections(name, true, controlledByType.getSignableProperties());
                for (String name : controlledByTypeCommon.getVirtualProperties()) updateNameInCollections(name, true, controlledByType.getVirtualProperties());

                for (Map.Entry<MetaClass, List<String>> notControlledEntry : notControlledCommonProperties.entrySet())
                    if (notControlledEntry.getKey().getJavaClass().isAssignableFrom(origin.getJavaClass())) {
                        for (String excludedProperty : notControlledEntry.getValue())
                            updateNameInCollections(excludedProperty, false,
                                    controlledByType.getSimpleProperties(), controlledByType.getSignableProperties(), controlledByType.getRequirableProperties(), controlledByType.getVirtualProperties());
                    }
            }
        }
        return controlledByType;
    }

    /**
     * Per-entity record of controlled property names. The outer class changes the lists in place
     * through the getters, while the setters replace a list outright.
     */
    protected static class ControlledByType {

        private MetaClass metaClass;

        private String propertyName;

        private List<String> simpleProperties = new ArrayList<>();

        private List<String> virtualProperties = new ArrayList<>();

        private List<String> requirableProperties = new ArrayList<>();

        private List<String> signableProperties = new ArrayList<>();

        public MetaClass getMetaClass() {
            return metaClass;
        }

        public void setMetaClass(MetaClass metaClass) {
            this.metaClass = metaClass;
        }

        public List<String> getSimpleProperties() {
            return simpleProperties;
        }

        public void setSimpleProperties(List<String> simpleProperties) {
            this.simpleProperties = simpleProperties;
        }

        public List<String> getVirtualProperties() {
            return virtualProperties;
        }

        public void setVirtualProperties(List<String> virtualProperties) {
            this.virtualProperties = virtualProperties;
        }

        public List<String> getRequirableProperties() {
            return requirableProperties;
        }

        public void setRequirableProperties(List<String> requirableProperties) {
            this.requirableProperties = requirableProperties;
        }

        public List<String> getSignableProperties() {
            return signableProperties;
        }

        public void setSignableProperties(List<String> signableProperties) {
            this.signableProperties = signableProperties;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public void setPropertyName(String propertyName) {
            this.propertyName = propertyName;
        }
    }
}
