/* Stand-in for the framework (cuba global tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.importexport;

import com.telsaria.cuba.core.entity.Entity;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** Which properties of imported instances of an entity class are written over the stored ones. */
public class EntityImportView implements Serializable {

    protected final Class<? extends Entity> entityClass;
    protected final Set<String> properties = new LinkedHashSet<>();
    protected boolean localProperties;

    public EntityImportView(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    /** All local (non-reference) properties. */
    public EntityImportView addLocalProperties() {
        localProperties = true;
        return this;
    }

    public boolean isLocalProperties() {
        return localProperties;
    }

    /** A reference property, set to the stored instance of the imported id. */
    public EntityImportView addProperty(String name) {
        properties.add(name);
        return this;
    }

    public Set<String> getProperties() {
        return properties;
    }
}
