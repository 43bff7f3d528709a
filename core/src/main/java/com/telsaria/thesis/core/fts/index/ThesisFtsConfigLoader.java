/*
 * Extends the full-text configuration loader so each entity gets a ThesisEntityDescr with extra
 * settings read from its XML element, and builds a map from class name to fields that lead to
 * related configured entities. loadConfiguration lets the superclass parse the configuration,
 * records storeLinks entities, registers each persistent non-embedded link under the class on its
 * other end and that class's descendants, then merges ancestors' fields. Both getters, while
 * traversePropertiesCreated is false, first call entityDescrsManager.getDescrByNameMap() and then
 * set the flag.
 */
package com.telsaria.thesis.core.fts.index;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.fts.core.sys.ConfigLoader;
import com.telsaria.fts.core.sys.EntityDescr;
import com.telsaria.fts.core.sys.EntityDescrsManager;
import com.telsaria.thesis.core.app.mobile.rest.app.appfolder.filter.FilterConditionsParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.dom4j.Element;

public class ThesisFtsConfigLoader extends ConfigLoader {

    @Inject
    protected ExtendedEntities extendedEntities;

    @Inject
    protected FilterConditionsParser filterConditionsParser;

    @Inject
    protected MetadataTools metadataTools;

    @Inject
    protected Metadata metadata;

    @Inject
    protected EntityDescrsManager entityDescrsManager;

    protected volatile Set<String> storeLinksEntities = new HashSet<>();
    /**
     * Key is the class name on the far end of a link; value is the fields leading from that class
     * back to configured entities.
     */
    protected volatile Map<String, Set<FtsMetaField>> traverseProperties = new HashMap<>();

    protected volatile boolean traversePropertiesCreated = false;

    /**
     * @return поля для обхода связанных сущностей, сгруппированные по имени класса
     */
    public Map<String, Set<FtsMetaField>> getTraverseProperties() {
        // The map returned here is discarded; the call is made for its effect, and the flag keeps
        // it from being repeated.
        if (!traversePropertiesCreated) {
            entityDescrsManager.getDescrByNameMap();
            traversePropertiesCreated = true;
        }
        return traverseProperties;
    }

    /**
     * @return entities that have storeLinks = true attribute from configuration
     */
    public Set<String> getStoreLinksEntitiess() {
        if (!traversePropertiesCreated) {
            entityDescrsManager.getDescrByNameMap();
            traversePropertiesCreated = true;
        }
        return storeLinksEntities;
    }

    /**
     * Creates the set on a class's first use; duplicate fields collapse according to FtsMetaField
     * equality.
     */
    protected void addToTraverse(String className, FtsMetaField ftsMetaField) {
        if (!traverseProperties.containsKey(className)) {
            traverseProperties.put(className, new HashSet<FtsMetaField>());
        }
        traverseProperties.get(className).add(ftsMetaField);
    }

    /**
     * Registers the same field object under every descendant, so subclasses of the link target are
     * covered too.
     */
    protected void addDescendantsToTraverse(MetaClass traverseMetaClass, FtsMetaField ftsMetaField) {
        for (MetaClass descendants : traverseMetaClass.getDescendants()) {
            addToTraverse(descendants.getName(), ftsMetaField);
        }
    }

    @Override
    protected EntityDescr getNewEntityDescr(MetaClass metaClass, String searchableIfScript, String searchablesScript, boolean show) {
        return new ThesisEntityDescr(metaClass, searchableIfScript, searchablesScript, show);
    }

    @Override
    protected EntityDescr createEntityDescr(Element entityElem, MetaClass metaClass) {
        ThesisEntityDescr entityDescr = (ThesisEntityDescr) super.createEntityDescr(entityElem, metaClass);
        // A missing or unrecognised value gives null here, which isTrue turns into false.
        Boolean storeLinksObject = BooleanUtils.toBooleanObject(entityElem.attributeValue("storeLinks"));
        boolean storeLinks = BooleanUtils.isTrue(storeLinksObject);
        entityDescr.setStoreLinks(storeLinks);
        Element searchableIfScriptElem = entityElem.element("searchableIf");
        // disableDuringReindex is read only from a searchableIf child; without it the flag stays
        // false.
        if (searchableIfScriptElem != null) {
            String disableDuringReindexStr = searchableIfScriptElem.attributeValue("disableDuringReindex");
            boolean disableDuringReindex = BooleanUtils.toBoolean(disableDuringReindexStr);
            entityDescr.setDisableSearchableIfScriptOnReindex(disableDuringReindex);
        }
        Element reindexQueryFilterEl = entityElem.element("reindexQueryFilter");
        if (reindexQueryFilterEl != null) {
            FilterConditionsParser.QueryClauses queryClauses
                    = filterConditionsParser.calculateQueryClauses(reindexQueryFilterEl);
            entityDescr.setReindexQueryClauses(queryClauses);
        }
        return entityDescr;
    }

    /**
     * Загружает конфигурацию и строит по ссылочным свойствам сущностей поля для обхода связанных классов.
     */
    @Override
    public Map<String, EntityDescr> loadConfiguration() {
        Map<String, EntityDescr> map = super.loadConfiguration();
        for (EntityDescr entityDescr : map.values()) {
            MetaClass sourceEffectiveMetaClass = extendedEntities.getEffectiveMetaClass(entityDescr.getMetaClass());
            ThesisEntityDescr thesisEntityDescr = (ThesisEntityDescr) entityDescr;
            if (thesisEntityDescr.getStoreLinks()) {
                storeLinksEntities.add(sourceEffectiveMetaClass.getName());
            }
            String sourceMetaClassName = sourceEffectiveMetaClass.getName();
            for (String link : entityDescr.getLinkProperties()) {
                MetaClass metaClass = entityDescr.getMetaClass();
                MetaPropertyPath metaPropertyPath = metaClass.getPropertyPath(link);
                // Transient and embedded links are skipped.
                if (metadataTools.isPersistent(metaPropertyPath) && !metadataTools.isEmbedded(metaPropertyPath.getMetaProperty())) {
                    MetaProperty metaProperty = metaPropertyPath.getMetaProperty();
                    // Collections and compositions are followed through their inverse: the field
                    // is the inverse property's name, keyed by the class owning that inverse.
                    // Example: Doc.items with inverse Item.doc gives Item a simple field "doc".
                    // Links without an inverse register nothing.
                    if (metaProperty.getType() == MetaProperty.Type.COMPOSITION
                            || metaProperty.getRange().getCardinality().isMany()) {
                        MetaProperty originProperty = metaProperty.getInverse();
                        if (originProperty != null) {
                            MetaClass traverseMetaClass = extendedEntities.getEffectiveMetaClass(originProperty.getDomain());
                            FtsMetaField ftsMetaField = new FtsSimpleMetaField(originProperty.getName(), metaProperty.getDomain());
                            addToTraverse(traverseMetaClass.getName(), ftsMetaField);
                            addDescendantsToTraverse(traverseMetaClass, ftsMetaField);
                        }
                    } else {
                        // A to-one reference is keyed by the referenced type and gets an inverse
                        // field with path "Source.link", whose query finds the source entities
                        // pointing at a given referenced one.
                        MetaClass traverseMetaClass = extendedEntities.getEffectiveMetaClass(metaPropertyPath.getMetaProperty().getJavaType());
                        FtsMetaField ftsMetaField = new FtsInverseMetaField(sourceMetaClassName + '.' + link, sourceEffectiveMetaClass);
                        addToTraverse(traverseMetaClass.getName(), ftsMetaField);
                        addDescendantsToTraverse(traverseMetaClass, ftsMetaField);
                    }
                }
            }
        }
        // добавляем к полям каждого класса поля его предков
        for (Map.Entry<String, Set<FtsMetaField>> entry : traverseProperties.entrySet()) {
            Set<FtsMetaField> fields = entry.getValue();
            MetaClass metaClass = extendedEntities.getEffectiveMetaClass(extendedEntities.getEffectiveClass(entry.getKey()));
            // Only classes already in the map receive ancestors' fields; sets change in place
            // while keys stay fixed during iteration.
            for (MetaClass ancestor : metaClass.getAncestors()) {
                Set<FtsMetaField> ancestorFields = traverseProperties.get(ancestor.getName());
                if (ancestorFields != null) {
                    fields.addAll(ancestorFields);
                }
            }
        }
        // Marks the map built so the getters start no further load.
        traversePropertiesCreated = true;
        return map;
    }
}
