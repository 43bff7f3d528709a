/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a view of an entity class property by property, each reference with the named view of its entity. */
public class ViewBuilder {

    private final Class<?> entityClass;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, View> propertyViews = new LinkedHashMap<>();

    protected ViewBuilder(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public static ViewBuilder of(Class<?> entityClass) {
        return new ViewBuilder(entityClass);
    }

    /** Adds a property; a reference property with the view of that name of the entity it refers to. */
    public ViewBuilder add(String property, String viewName) {
        properties.put(property, viewName);
        return this;
    }

    /** Adds the properties of the named view of the entity class (with their views). */
    public ViewBuilder addView(String viewName) {
        View view = AppBeans.get(Metadata.class).getViewRepository().getView(entityClass, viewName);
        for (View.ViewProperty property : view.getProperties()) {
            properties.put(property.getName(), null);
            if (property.getView() != null) {
                propertyViews.put(property.getName(), property.getView());
            }
        }
        return this;
    }

    public ViewBuilder add(String property) {
        return add(property, null);
    }

    public View build() {
        Metadata metadata = AppBeans.get(Metadata.class);
        View view = new View(entityClass, "", true);
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            View refView = propertyViews.get(entry.getKey());
            if (entry.getValue() != null) {
                com.telsaria.chile.core.model.MetaProperty property =
                        metadata.getClassNN(entityClass).getPropertyNN(entry.getKey());
                refView = metadata.getViewRepository().getView(property.getRange().asClass(), entry.getValue());
            }
            view.addProperty(entry.getKey(), refView);
        }
        return view;
    }
}
