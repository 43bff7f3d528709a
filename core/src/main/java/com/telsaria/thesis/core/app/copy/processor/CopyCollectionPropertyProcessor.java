/*
 * Deep-copies the entities of one collection property from a source entity into the same property
 * of a destination entity. Each element is recreated as a new instance of its own class and filled
 * by the entity copy service using the configured copy settings. If the metadata defines an
 * inverse property, the copy is linked back to the destination through it. The copy is then added
 * unless an entry with an equal unique-property value is already present. The copy config and
 * unique property are supplied through the setters before copy runs.
 */
package com.telsaria.thesis.core.app.copy.processor;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.remoting.EntityCopyAPI;
import com.telsaria.thesis.core.remoting.EntityCopyConfig;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;
import com.telsaria.thesis.core.remoting.processor.PropertyCopyProcessor;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CopyCollectionPropertyProcessor implements PropertyCopyProcessor {

    /**
     * These settings are passed as they are, including null, to the entity copy service for every
     * element.
     */
    protected EntityCopyConfig propertyEntityCopyConfig;

    /**
     * Names the property used to detect duplicates in the destination collection; null turns
     * duplicate checks off.
     */
    protected String uniqueProperty;

    @Inject
    protected Metadata metadata;

    @Inject
    protected EntityCopyAPI entityCopyAPI;

    @Override
    public void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException {
        // A blank name fails with IllegalArgumentException before anything is read.
        Preconditions.checkArgument(StringUtils.isNotBlank(propertyName));

        Object value = srcEntity.getValue(propertyName);
        if (value == null) {
            return;
        }

        if (!(value instanceof Collection)) {
            throw new EntityCopyException("Collection property processor supports only collection properties");
        }

        MetaClass metaClass = metadata.getClassNN(srcEntity.getClass());
        MetaProperty property = metaClass.getProperty(propertyName);
        if (property == null) {
            throw new EntityCopyException(String.format("Property with name %s not found in meta class %s", propertyName, metaClass.getName()));
        }

        // Reaching this line means the value is a collection and the property exists in metadata;
        // an empty collection then leaves the destination unchanged.
        Collection collection = (Collection) value;
        if (CollectionUtils.isNotEmpty(collection)) {
            Collection<Entity> dstCollection = dstEntity.getValue(propertyName);

            // The new collection's kind follows the source: a List source gets an ArrayList, and
            // any other collection gets a HashSet.
            if (dstCollection == null) {
                dstCollection = value instanceof List
                        ? Lists.newArrayList()
                        : Sets.newHashSet();

                dstEntity.setValue(propertyName, dstCollection);
            }

            for (Object object : collection) {
                if (!(object instanceof Entity)) {
                    throw new EntityCopyException("Copying property must be entity");
                }

                // Every element is copied into a new instance of its own runtime class, so
                // subclasses survive the copy.
                Entity copiedEntity = metadata.create(((Entity) object).getClass());
                //noinspection unchecked
                entityCopyAPI.copy((Entity) object, copiedEntity, propertyEntityCopyConfig, false);

                // Setting the copy's back-reference to the destination ties the copy to its new
                // owner.
                MetaProperty inverseProperty = property.getInverse();
                if (inverseProperty != null) {
                    copiedEntity.setValue(inverseProperty.getName(), dstEntity);
                }

                // The check runs against the destination as it stands, including copies added
                // earlier in this loop. For example, with uniqueProperty "code", a destination
                // holding code A and a source holding A and B gains only B.
                boolean alreadyExists = dstCollection.stream()
                        .anyMatch(createUniquePropertyValueEqualsPredicate(copiedEntity)::apply);

                if (!alreadyExists) {
                    dstCollection.add(copiedEntity);
                }
            }
        }
    }

    public EntityCopyConfig getPropertyEntityCopyConfig() {
        return propertyEntityCopyConfig;
    }

    public void setPropertyEntityCopyConfig(EntityCopyConfig propertyEntityCopyConfig) {
        this.propertyEntityCopyConfig = propertyEntityCopyConfig;
    }

    public String getUniqueProperty() {
        return uniqueProperty;
    }

    public void setUniqueProperty(String uniqueProperty) {
        this.uniqueProperty = uniqueProperty;
    }

    protected Predicate<Entity> createUniquePropertyValueEqualsPredicate(Entity copiedEntity) {
        // Without a unique property nothing ever matches, so every copy is added.
        if (uniqueProperty == null) {
            return Predicates.alwaysFalse();
        }

        return input -> {
            Object inputValue = input.getValue(this.uniqueProperty);
            Object copiedEntityValue = copiedEntity.getValue(this.uniqueProperty);
            return Objects.equals(inputValue, copiedEntityValue);
        };
    }
}
