/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;

/**
 * What a link needs to open an entity: its meta-class, id and view, written as "metaClass-id-view"
 * (the "item" parameter of the web client's /open links).
 */
public class EntityLoadInfo {

    private final MetaClass metaClass;
    private final Object id;
    private final String viewName;

    protected EntityLoadInfo(Object id, MetaClass metaClass, String viewName) {
        this.id = id;
        this.metaClass = metaClass;
        this.viewName = viewName;
    }

    public static EntityLoadInfo create(Entity entity, String viewName) {
        MetaClass metaClass = AppBeans.get(Metadata.class).getSession().getClassNN(entity.getClass());
        return new EntityLoadInfo(entity.getId(), metaClass, viewName);
    }

    public static EntityLoadInfo create(Entity entity) {
        return create(entity, null);
    }

    /** Reads the form written by {@link #toString()}: "entityName-uuid[-viewName]". */
    public static EntityLoadInfo parse(String str) {
        int dash = str.indexOf('-');
        MetaClass metaClass = AppBeans.get(Metadata.class).getSession().getClassNN(str.substring(0, dash));
        String rest = str.substring(dash + 1);
        String id = rest.length() > 36 ? rest.substring(0, 36) : rest;
        String viewName = rest.length() > 37 ? rest.substring(37) : null;
        return new EntityLoadInfo(java.util.UUID.fromString(id), metaClass, viewName);
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public Object getId() {
        return id;
    }

    public String getViewName() {
        return viewName;
    }

    @Override
    public String toString() {
        return metaClass.getName() + "-" + id + (viewName == null ? "" : "-" + viewName);
    }
}
