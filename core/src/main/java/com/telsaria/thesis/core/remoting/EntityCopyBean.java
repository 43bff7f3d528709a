/*
 * Copies property values from a source entity into a destination entity, matching properties by
 * name, and returns the destination. The two shorter copy methods resolve a config by bean name
 * and default to overwriting values, then hand off to the four-argument copy. That method walks
 * the source properties that also exist on the destination. Each property goes to the processor
 * the config registers for its name, if any; otherwise copyProperty copies it according to its
 * type and the config's include flags, and composition properties go to a shared default
 * collection processor bean.
 */
package com.telsaria.thesis.core.remoting;

import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;
import com.telsaria.thesis.core.remoting.processor.PropertyCopyProcessor;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * EntityCopyAPI implementation
 * N.B. - Copy only properties exists in dest, which are matched by name with properties in source
 *
 */
@Component(EntityCopyAPI.NAME)
public class EntityCopyBean implements EntityCopyAPI {

    /**
     * Bean name of the processor used for every composition property that has no processor of its
     * own.
     */
    public static final String DEFAULT_COLLECTION_COPY_PROCESSOR = "ts_DefaultCopyCollectionPropertyFromTemplateProcessor";

    @Override
    public <T extends Entity> T copy(T source, T dest, EntityCopyConfig config) throws EntityCopyException {
        // Existing destination values are overwritten.
        return copy(source, dest, config, true);
    }

    /**
     * Copy source properties to destination. Only copied those properties, names of which match.
     *
     * @param srcEntity  source entity
     * @param dstEntity  destination entity
     * @param configName entity copy config name
     * @return destination entity modified
     * @throws EntityCopyException exception occurred in copy
     */
    @Override
    public <T extends Entity> T copy(final T srcEntity, final T dstEntity, String configName) throws EntityCopyException {
        EntityCopyConfig config = getEntityConfigByName(configName);
        return copy(srcEntity, dstEntity, config);
    }

    protected EntityCopyConfig getEntityConfigByName(String configName) throws EntityCopyException {
        // A null bean is reported as EntityCopyException naming the config.
        EntityCopyConfig config = AppBeans.get(configName);
        if (config == null) {
            throw new EntityCopyException("Config " + configName + " not found");
        }
        return config;
    }

    @Override
    public <T extends Entity> T copy(T source, T destination, EntityCopyConfig config,
                                     boolean overrideExistingPropertyValues) throws EntityCopyException {
        MetaClass sourceMetaClass = source.getMetaClass();
        MetaClass destinationMetaClass = destination.getMetaClass();
        // Properties are compared by name only, so a same-named property of a different type is
        // still attempted.
        Set<String> existingPropertyNames = getExistingPropertyNames(destinationMetaClass);

        Collection<MetaProperty> properties = sourceMetaClass.getProperties();
        for (MetaProperty srcProperty : properties) {
            String propertyName = srcProperty.getName();
            // Source properties missing from the destination are skipped.
            if (!existingPropertyNames.contains(propertyName)) {
                continue;
            }
            //Trying to use processor for property copy
            PropertyCopyProcessor processor = config.getProcessor(propertyName);
            //Trying to use default copy
            if (processor == null) {
                copyProperty(source, destination, srcProperty, config, overrideExistingPropertyValues);
            } else {
                // A registered processor replaces the default copy entirely, so the read-only
                // check, the include flags and the override flag do not apply to it.
                processor.copy(source, destination, propertyName);
            }
        }
        return destination;
    }

    private void copyProperty(Entity source, Entity destination, MetaProperty property, EntityCopyConfig config,
                              boolean overrideExistingPropertyValues) throws EntityCopyException {
        MetaProperty.Type propertyType = property.getType();
        String propertyName = property.getName();
        // The default copy never writes read-only properties.
        if (!property.isReadOnly()) {
            // Example with the default config flags (simple on, association and composition off):
            // a DATATYPE or ENUM property is copied, while ASSOCIATION and COMPOSITION properties
            // are left unchanged.
            boolean includeSimpleProperty = config.isIncludeSimpleProperties() && (propertyType == MetaProperty.Type.DATATYPE || propertyType == MetaProperty.Type.ENUM);
            boolean includeAssociationProperty = config.isIncludeAssociationProperties() && propertyType == MetaProperty.Type.ASSOCIATION;
            boolean includeCompositionProperty = config.isIncludeCompositionProperties() && propertyType == MetaProperty.Type.COMPOSITION;
            if (includeSimpleProperty || includeAssociationProperty) {
                // With override off, a value is copied only into an empty destination. A null
                // destination value takes the source value, and a non-null one is kept.
                if (overrideExistingPropertyValues || destination.getValue(propertyName) == null) {
                    destination.setValue(propertyName, source.getValue(propertyName));
                }
            } else if (includeCompositionProperty) {
                // Composition copying ignores the override flag.
                copyCollectionProperty(source, destination, property);
            }
        }
    }

    protected void copyCollectionProperty(Entity source, Entity destination, MetaProperty property) throws EntityCopyException {
        // The processor bean is looked up on each call.
        PropertyCopyProcessor defaultCollectionCopyProcessor = AppBeans.get(DEFAULT_COLLECTION_COPY_PROCESSOR);
        defaultCollectionCopyProcessor.copy(source, destination, property.getName());
    }

    private Set<String> getExistingPropertyNames(MetaClass destinationMetaClass) {
        Collection<MetaProperty> destinationMetaClassProperties = destinationMetaClass.getProperties();
        Set<String> existingProperties = Sets.newHashSet();
        // A destination metaclass with no properties yields an empty set, so nothing is copied.
        if (CollectionUtils.isNotEmpty(destinationMetaClassProperties)) {
            for (MetaProperty property : destinationMetaClassProperties) {
                existingProperties.add(property.getName());
            }
        }
        return existingProperties;
    }
}
