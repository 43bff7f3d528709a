/*
 * Copies property values from one entity onto another. It deep-copies to-many compositions by
 * creating fresh child entities recursively, and collects each created child into a set for
 * committing. All other writable properties receive the source's value via setValue.
 */
package com.telsaria.thesis.core.global;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class EntityCopyUtils {

    public static void copyProperties(Entity srcEntity, Entity dstEntity, Collection<MetaProperty> properties, Set<Entity> toCommit) {
        // Identity, audit and version properties are skipped, along with read-only ones, so the
        // target keeps its own values for them.
        List<String> excludedProperties = Lists.newArrayList("id", "createTs", "createdBy", "updateTs", "updatedBy", "version");
        for (MetaProperty property : properties) {
            if (property.isReadOnly() || excludedProperties.contains(property.getName())) continue;

            MetaProperty.Type propertyType = property.getType();
            String propertyName = property.getName();
            // Only to-many compositions are deep-copied. To-many associations and single
            // compositions fall to the plain value assignment.
            if (property.getRange().getCardinality().isMany() && propertyType.equals(MetaProperty.Type.COMPOSITION)) {
                copyCollectionProperty(srcEntity, dstEntity, property, toCommit);
            } else {
                dstEntity.setValue(propertyName, srcEntity.getValue(propertyName));
            }
        }
    }

    /**
     * A null or empty source collection leaves the target untouched. Otherwise each Entity item is
     * created afresh via Metadata and filled by copyProperties, which recurses into its own
     * compositions. It is then linked back to dstEntity through the inverse property, if there is
     * one, and added to both the target collection and toCommit. Non-Entity items are ignored.
     */
    public static void copyCollectionProperty(Entity srcEntity, Entity dstEntity, MetaProperty property, Set<Entity> toCommit) {
        String propertyName = property.getName();
        Object value = srcEntity.getValue(propertyName);
        Collection collection = (Collection) value;
        if (CollectionUtils.isNotEmpty(collection)) {
            Collection<Entity> dstCollection = (Collection) dstEntity.getValue(propertyName);
            if (dstCollection == null) {
                // A missing target collection is created to match the source: a List source gets
                // an ArrayList, and any other kind gets a HashSet.
                dstCollection = value instanceof List ? Lists.newArrayList() : Sets.newHashSet();
                dstEntity.setValue(propertyName, dstCollection);
            }

            for (Object object : collection) {
                if (object instanceof Entity) {
                    Entity collectionItemEntity = (Entity) object;
                    Entity copiedEntity = AppBeans.get(Metadata.class).create(((Entity) object).getClass());
                    copyProperties(collectionItemEntity, copiedEntity, collectionItemEntity.getMetaClass().getProperties(), toCommit);

                    MetaProperty inverseProperty = property.getInverse();
                    if (inverseProperty != null) {
                        copiedEntity.setValue(inverseProperty.getName(), dstEntity);
                    }

                    // Copies are appended, so entries already in the target collection are kept.
                    dstCollection.add(copiedEntity);
                    toCommit.add(copiedEntity);
                }
            }
        }
    }
}
