/*
 * Reads the space-separated XML file names in the application property "thesis.loggedEntities" and
 * builds a map from each configured entity meta-class to the names of its attributes that should
 * be logged. It then rewrites the matching LoggedEntity and LoggedAttribute rows to fit that map.
 * The XML is parsed in two passes over the same files: the first collects excluded properties from
 * entities marked commonSetting, and the second builds the attribute lists, which rely on those
 * exclusions through isLoggedProperty. initLogging drives the whole run: for each entity it
 * deletes the old rows, builds a replacement, and stores it, then invalidates the entity log
 * cache.
 */
package com.telsaria.thesis.core.app.logging;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.EntityLog;
import com.telsaria.cuba.security.entity.LoggedAttribute;
import com.telsaria.cuba.security.entity.LoggedEntity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

/**
 * Registered as a Spring component under NAME so other beans can look it up by that string.
 */
@Component(LoggedEntitiesDeployer.NAME)
public class LoggedEntitiesDeployer {

    public static final String NAME = "thesis_LoggedEntitiesDeployer";

    protected static final String ENTITY = "entity";
    protected static final String META_CLASS = "metaClass";
    protected static final String COMMON_SETTING = "commonSetting";
    protected static final String PROPERTY = "property";
    protected static final String LOGGED = "logged";
    protected static final String PROPERTY_NAME = "name";

    private static Log log = LogFactory.getLog(LoggedEntitiesDeployer.class);

    // key - MetaClass that is declaring not logged properties, value - list of not logged properties
    protected Map<MetaClass, List<String>> notLoggedPropertiesMap = new HashMap<>();

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Resources resources;

    @Inject
    protected EntityLog entityLog;

    /**
     * Parse result cached for the bean's lifetime: getLoggedEntities fills it once and returns it
     * afterwards. Keys are original, non-extended meta-classes and values are attribute names.
     */
    protected Map<MetaClass,List<String>> loggedEntities = new ConcurrentHashMap<>();

    /**
     * Runs inside one transaction and returns the processed entity names, each preceded by a
     * newline; for entities A and B the result is "\nA\nB". An IOException from reading the files
     * is rethrown as a RuntimeException. If anything fails before commit, tx.end in finally ends
     * the transaction without committing it.
     */
    public String initLogging() {
        StringBuilder resultMessage = new StringBuilder();
        Transaction tx = persistence.createTransaction();
        try {
            Map<MetaClass, List<String>> loggedMap = getLoggedEntities();
            EntityManager em = persistence.getEntityManager();
            for (Map.Entry<MetaClass, List<String>> entry : loggedMap.entrySet()) {
                // Deleting first means updateLoggedEntity normally finds no row and builds a fresh
                // one, so the stored attributes equal the configured list instead of a union with
                // old ones. The flush pushes the removals before that lookup runs.
                deleteLoggedEntities(entry.getKey());
                em.flush();
                Entity entity = updateLoggedEntity(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
                // The result is new when createLoggedEntity built it, or detached when it was
                // loaded by a query, so it needs persist or merge respectively.
                if (PersistenceHelper.isNew(entity)) {
                    em.persist(entity);
                } else {
                    em.merge(entity);
                }
                em.flush();
                resultMessage.append("\n").append(entry.getKey().getName());

            }
            tx.commit();

        } catch (IOException e) {
            throw new RuntimeException("Exception while initializing logged entities", e);
        } finally {
            tx.end();
        }
        // Runs only after the transaction has ended without an exception, so the cache reloads
        // from the rows just committed.
        entityLog.invalidateCache();
        return resultMessage.toString();
    }

    /**
     * The files are read only while the cache is empty. The not-logged pass must finish over every
     * file before the logged pass starts, because isLoggedProperty reads notLoggedPropertiesMap
     * when building default attribute lists. Within each pass, later files adjust the lists left
     * by earlier ones. If the configuration yields no entities, the files are read again on every
     * call.
     */
    protected Map<MetaClass,List<String>> getLoggedEntities() throws IOException {
        if (loggedEntities.isEmpty()) {
            for (String fileName : getConfigFileNames()) {
                InputStreamReader fis = null;
                try {
                    // Names are trimmed before the resource lookup, so surrounding whitespace in a
                    // name does not affect the path.
                    fis = new InputStreamReader(resources.getResourceAsStream(fileName.trim()));
                    String xmlContent = IOUtils.toString(fis);
                    initNotLoggedProperties(xmlContent, notLoggedPropertiesMap);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
            for (String fileName : getConfigFileNames()) {
                InputStreamReader fis = null;
                try {
                    fis = new InputStreamReader(resources.getResourceAsStream(fileName.trim()));
                    String xmlContent = IOUtils.toString(fis);
                    initLoggedEntities(xmlContent, loggedEntities);
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        }
        return loggedEntities;
    }

    /**
     * Splits on single spaces and drops the empty pieces that repeated spaces produce, so "a.xml
     * b.xml" gives [a.xml, b.xml]. A missing or blank property gives an empty list.
     */
    protected List<String> getConfigFileNames() {
        List<String> resultList = new ArrayList<>();
        String entitiesConfigFiles = AppContext.getProperty("thesis.loggedEntities");
        if (!StringUtils.isBlank(entitiesConfigFiles)) {
            for (String fileName : entitiesConfigFiles.split(" ")) {
                if (!StringUtils.isEmpty(fileName))
                    resultList.add(fileName);
            }
        }
        return resultList;
    }

    /**
     * Only entity elements with commonSetting true contribute. Each one starts from the list
     * already stored for its meta-class, so settings accumulate across files. A property with
     * logged false is added without duplicates, one with logged true is removed, and one without a
     * logged attribute is ignored. Keys are the meta-class as looked up by name, not resolved to
     * an effective or original class.
     */
    protected void initNotLoggedProperties(String content, Map<MetaClass, List<String>> notLoggedPropertiesMap) {
        Document document = Dom4j.readDocument(content);
        Element rootElement = document.getRootElement();
        List<Element> entityList = Dom4j.elements(rootElement, ENTITY);
        for (Element entity : entityList) {
            String metaClassName = entity.attributeValue(META_CLASS);
            String commonSetting = entity.attributeValue(COMMON_SETTING);
            MetaClass metaClass = metadata.getSession().getClass(metaClassName);
            if (commonSetting != null && BooleanUtils.toBoolean(commonSetting)) {
                List<Element> propertiesNames = Dom4j.elements(entity, PROPERTY);
                List<String> notLoggedProperties = new ArrayList<>();
                if (notLoggedPropertiesMap.containsKey(metaClass)) {
                    notLoggedProperties.addAll(notLoggedPropertiesMap.get(metaClass));
                }
                for (Element element : propertiesNames) {
                    String name = element.attributeValue(PROPERTY_NAME);
                    String logged = element.attributeValue(LOGGED);
                    if (logged != null) {
                        if (!BooleanUtils.toBoolean(logged)) {
                            if (!notLoggedProperties.contains(name)) {
                                notLoggedProperties.add(name);
                            }
                        } else {
                            notLoggedProperties.remove(name);
                        }
                    }
                }
                notLoggedPropertiesMap.put(metaClass, notLoggedProperties);
            }
        }
    }

    /**
     * Skips commonSetting entities, which only define exclusions. The effective meta-class
     * supplies the properties, while the original meta-class is the map key, so an extended entity
     * and its base share one entry. An entity marked logged false drops its entry altogether.
     */
    protected void initLoggedEntities(String content, Map<MetaClass,List<String>> loggedMap) {
        Document document = Dom4j.readDocument(content);
        Element rootElement = document.getRootElement();

        List<Element> loggedEntityList = Dom4j.elements(rootElement, ENTITY);

        String commonSetting;
        for (Element loggedEntity : loggedEntityList) {
            String metaClassName = loggedEntity.attributeValue(META_CLASS);
            List<Element> attrNames = Dom4j.elements(loggedEntity, PROPERTY);

            commonSetting = loggedEntity.attributeValue(COMMON_SETTING);
            if (commonSetting != null && BooleanUtils.toBoolean(commonSetting))
                continue;

            MetaClass metaClass = metadata.getSession().getClass(metaClassName);
            metaClass = metadata.getExtendedEntities().getEffectiveMetaClass(metaClass);

            // An entity that resolves to no meta-class is skipped.
            if (metaClass != null) {
                MetaClass origin = getEntityOriginalMetaClassNN(metaClass);
                String isEntityLogged = loggedEntity.attributeValue(LOGGED);
                if (isEntityLogged != null) {
                    if (!BooleanUtils.toBoolean(isEntityLogged)) {
                        loggedMap.remove(origin);
                        continue;
                    }
                }
                // On first sight the list starts with every eligible property; after that it
                // starts from the list built by earlier elements. For example, with eligible a, b,
                // c and a property b marked logged false, the list is [a, c]; a later file marking
                // b logged true gives [a, c, b].
                List<String> attributes = new ArrayList<>();
                if (!loggedMap.containsKey(origin)) {
                    for (MetaProperty metaProperty : metaClass.getProperties()) {
                        if (isLoggedProperty(metaProperty)) {
                            attributes.add(metaProperty.getName());
                        }
                    }
                }
                else {
                    attributes.addAll(loggedMap.get(origin));
                }

                for (Element element : attrNames) {
                    String name = element.attributeValue(PROPERTY_NAME);
                    String logged = element.attributeValue(LOGGED);
                    if (logged != null) {
                        if (BooleanUtils.toBoolean(logged)) {
                            if (!attributes.contains(name)) {
                                attributes.add(name);
                            }
                        }
                        else {
                            attributes.remove(name);
                        }
                    }
                }
                loggedMap.put(origin, attributes);
            }
        }
    }

    /**
     * Returns false for system-level properties and for to-many properties. It also returns false
     * for properties whose annotated element carries the
     * com.telsaria.chile.core.annotations.MetaProperty annotation. Finally, it returns false when
     * a commonSetting class related to the declaring class by inheritance in either direction
     * lists the property's name as not logged. For example, excluding "version" on a base class
     * excludes "version" on every subclass that inherits it.
     */
    protected boolean isLoggedProperty(MetaProperty metaProperty) {
        if (metadata.getTools().isSystemLevel(metaProperty)) {
            return false;
        }

        boolean isLoggedProperty = true;
        for (Map.Entry<MetaClass, List<String>> entry : notLoggedPropertiesMap.entrySet()) {
            if (entry.getKey().getJavaClass().isAssignableFrom(metaProperty.getDeclaringClass()) ||
                    metaProperty.getDeclaringClass().isAssignableFrom(entry.getKey().getJavaClass())) {
                if (entry.getValue().contains(metaProperty.getName())) {
                    isLoggedProperty = false;
                    break;
                }
            }
        }

        return isLoggedProperty && !metaProperty.getRange().getCardinality().isMany() &&
                !metaProperty.getAnnotatedElement().isAnnotationPresent(com.telsaria.chile.core.annotations.MetaProperty.class);
    }

    /**
     * Returns the class an extended entity replaces, or the argument itself when it is not an
     * extension, so all LoggedEntity names use the original class name.
     */
    protected MetaClass getEntityOriginalMetaClassNN(MetaClass entityMetaClass) {
        MetaClass originalMetaClass = AppBeans.get(Metadata.class).getExtendedEntities().getOriginalMetaClass(entityMetaClass);
        return originalMetaClass != null ? originalMetaClass : entityMetaClass;
    }

    /**
     * Looks up the LoggedEntity by original class name through the loggedAttrs view, with soft
     * deletion turned off so soft-deleted rows are found too. If a row exists, it adds a
     * LoggedAttribute for each requested name not already present and leaves existing names
     * untouched. Otherwise it builds a new, unsaved entity. In both cases the caller must persist
     * or merge the result.
     */
    public Entity updateLoggedEntity(MetaClass metaClass, String... attributes) {
        Persistence persistence = AppBeans.get(Persistence.NAME);
        String entityName = getEntityOriginalMetaClassNN(metaClass).getName();

        LoggedEntity loggedEntity = null;

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(false);

            Query attrQuery = em.createQuery(
                    "select le from sec$LoggedEntity le" +
                            "    where le.name = :name")
                    .setParameter("name", entityName)
                    .setView(LoggedEntity.class, "loggedAttrs");

            // getFirstResult returns one match or null; a null result leads to the
            // createLoggedEntity branch below.
            loggedEntity = (LoggedEntity) attrQuery.getFirstResult();
            tx.commit();
        } finally {
            tx.end();
        }

        if (loggedEntity != null) {
            Set<LoggedAttribute> attributeSet = loggedEntity.getAttributes();
            for (String attribute: attributes) {
                boolean isDuplicate = false;
                for (LoggedAttribute loggedAttribute: attributeSet) {
                    if (loggedAttribute.getName().equals(attribute)) {
                        isDuplicate = true;
                        break;
                    }
                }
                if (!isDuplicate) {
                    LoggedAttribute loggedAttribute = metadata.create(LoggedAttribute.class);
                    loggedAttribute.setEntity(loggedEntity);
                    loggedAttribute.setName(attribute);
                    attributeSet.add(loggedAttribute);
                }
            }
        } else {
            loggedEntity = (LoggedEntity) createLoggedEntity(metaClass, attributes);
        }

        return loggedEntity;
    }

    /**
     * Removes every LoggedAttribute, then every LoggedEntity, stored under the original class
     * name, with soft deletion off. Attributes go first so that no attribute row is left referring
     * to a removed entity row.
     */
    public void deleteLoggedEntities(MetaClass metaClass) {
        Persistence persistence = AppBeans.get(Persistence.NAME);
        String entityName = getEntityOriginalMetaClassNN(metaClass).getName();

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(false);

            List<LoggedAttribute> loggedAttributes = em.createQuery(
                    "select la from sec$LoggedAttribute la, sec$LoggedEntity le" +
                            "    where la.entity.id = le.id" +
                            "    and le.name = :name",
                    LoggedAttribute.class)
                    .setParameter("name", entityName)
                    .getResultList();

            for (LoggedAttribute la : loggedAttributes) {
                em.remove(la);
            }

            List<LoggedEntity> loggedEntity = em.createQuery(
                    "select le from sec$LoggedEntity le" +
                            "    where le.name = :name",
                    LoggedEntity.class)
                    .setParameter("name", entityName)
                    .getResultList();
            for (LoggedEntity le : loggedEntity) {
                em.remove(le);
            }
            tx.commit();

        }  finally {
            tx.end();
        }
    }

    /**
     * Builds an unsaved LoggedEntity flagged auto, named after the original meta-class, with one
     * LoggedAttribute per given name, each linked back to the new entity. Nothing is stored here;
     * initLogging persists the result.
     */
    public Entity createLoggedEntity(MetaClass metaClass, String... attributes) {
        LoggedEntity loggedEntity = metadata.create(LoggedEntity.class);
        loggedEntity.setAuto(true);
        loggedEntity.setName(getEntityOriginalMetaClassNN(metaClass).getName());
        Set<LoggedAttribute> attributeSet = new HashSet<>();
        for (String attribute: attributes) {
            LoggedAttribute loggedAttribute = metadata.create(LoggedAttribute.class);
            loggedAttribute.setEntity(loggedEntity);
            loggedAttribute.setName(attribute);
            attributeSet.add(loggedAttribute);
        }
        loggedEntity.setAttributes(attributeSet);
        return loggedEntity;
    }
}
