/*
 * Describes how one entity is copied into another. It holds a map from property name to the
 * PropertyCopyProcessor that handles that property, plus three flags choosing which property kinds
 * the default copy writes. By default only simple properties are included; association and
 * composition properties are not. Spring supplies the name through setBeanName, so a config
 * defined as a bean carries its bean name.
 */
package com.telsaria.thesis.core.remoting;

import com.telsaria.thesis.core.remoting.processor.PropertyCopyProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.BeanNameAware;

/**
 * Class contains transport processors for application entities
 *
 */
public class EntityCopyConfig implements BeanNameAware {
    /**
     * addProcessor replaces any processor already registered for the same property name.
     */
    private Map<String, PropertyCopyProcessor> items = new HashMap<String, PropertyCopyProcessor>();

    /**
     * Bean's name
     */
    private String name;
    /**
     * Flag determines that simple properties should be included into target entity
     */
    private boolean includeSimpleProperties = true;
    /**
     * Flag determines that association properties should be included into target entity
     */
    private boolean includeAssociationProperties = false;
    /**
     * Flag determines that composition properties should be included into target entity
     */
    private boolean includeCompositionProperties = false;

    public void addProcessor(String propertyName, PropertyCopyProcessor processor) {
        items.put(propertyName, processor);
    }

    public Set<String> getItemNames() {
        // Returns the map's live key set, so removing a name from it also removes that processor.
        return items.keySet();
    }

    public PropertyCopyProcessor getProcessor(String name) {
        return items.get(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, PropertyCopyProcessor> getItems() {
        return items;
    }

    public void setItems(Map<String, PropertyCopyProcessor> items) {
        // Replaces the whole map, discarding any processors added earlier.
        this.items = items;
    }

    public boolean isIncludeSimpleProperties() {
        return includeSimpleProperties;
    }

    public void setIncludeSimpleProperties(boolean includeSimpleProperties) {
        this.includeSimpleProperties = includeSimpleProperties;
    }

    public boolean isIncludeAssociationProperties() {
        return includeAssociationProperties;
    }

    public void setIncludeAssociationProperties(boolean includeAssociationProperties) {
        this.includeAssociationProperties = includeAssociationProperties;
    }

    public boolean isIncludeCompositionProperties() {
        return includeCompositionProperties;
    }

    public void setIncludeCompositionProperties(boolean includeCompositionProperties) {
        this.includeCompositionProperties = includeCompositionProperties;
    }

    @Override
    public void setBeanName(String name) {
        // Spring calls this during bean creation, after bean properties are set, so it overwrites
        // a name given earlier through setName.
        this.name=name;
    }
}
