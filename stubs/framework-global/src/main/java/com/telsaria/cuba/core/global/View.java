/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Which properties of an entity (and of its references) are loaded. */
public class View implements Serializable {

    public static final String LOCAL = "_local";
    public static final String MINIMAL = "_minimal";
    public static final String BASE = "_base";

    private final Class<?> entityClass;
    private final String name;
    private final boolean includeSystemProperties;
    private final Map<String, ViewProperty> properties = new LinkedHashMap<>();

    public View(Class<?> entityClass) {
        this(entityClass, "", true);
    }

    /** A new view of another view's entity and properties, under a new name. */
    public View(View src, String name, boolean includeSystemProperties) {
        this(src.getEntityClass(), name, includeSystemProperties);
        this.properties.putAll(src.properties);
    }

    public View(Class<?> entityClass, boolean includeSystemProperties) {
        this(entityClass, "", includeSystemProperties);
    }

    public View(Class<?> entityClass, String name) {
        this(entityClass, name, true);
    }

    public View(Class<?> entityClass, String name, boolean includeSystemProperties) {
        this.entityClass = entityClass;
        this.name = name;
        this.includeSystemProperties = includeSystemProperties;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public String getName() {
        return name;
    }

    public boolean isIncludeSystemProperties() {
        return includeSystemProperties;
    }

    public View addProperty(String name) {
        return addProperty(name, null);
    }

    public View addProperty(String name, View view) {
        properties.put(name, new ViewProperty(name, view));
        return this;
    }

    public View addProperty(String name, View view, boolean lazy) {
        properties.put(name, new ViewProperty(name, view, lazy));
        return this;
    }

    public Collection<ViewProperty> getProperties() {
        return properties.values();
    }

    public ViewProperty getProperty(String name) {
        return properties.get(name);
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    /** A property of a view, with the view of the referenced entity if any. */
    public static class ViewProperty extends com.telsaria.cuba.core.global.ViewProperty {

        public ViewProperty(String name, View view) {
            this(name, view, false);
        }

        public ViewProperty(String name, View view, boolean lazy) {
            super(name, view, lazy);
        }
    }

    @Override
    public String toString() {
        return entityClass.getName() + "/" + name;
    }

    private boolean loadPartialEntities;

    /** Whether references are loaded with only the properties of their views (not whole). */
    public boolean loadPartialEntities() {
        return loadPartialEntities;
    }

    public View setLoadPartialEntities(boolean loadPartialEntities) {
        this.loadPartialEntities = loadPartialEntities;
        return this;
    }

    public static final String BROWSE = "browse";
}
