/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.impl.AbstractInstance;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** An entity made of named values (a row of a value query), identified by one of them or by a fresh id. */
public class KeyValueEntity extends AbstractInstance implements Entity<Object> {

    private static final long serialVersionUID = 1L;

    protected final UUID uuid = UUID.randomUUID();
    protected final Map<String, Object> properties = new LinkedHashMap<>();
    protected String idName;
    protected transient MetaClass metaClass;

    @Override
    public Object getId() {
        return idName == null ? uuid : properties.get(idName);
    }

    public void setIdName(String idName) {
        this.idName = idName;
    }

    @Override
    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(String name) {
        return (T) properties.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, true);
    }

    @Override
    public void setValue(String name, Object value, boolean checkEquals) {
        Object old = properties.get(name);
        if (!checkEquals || (old == null ? value != null : !old.equals(value))) {
            properties.put(name, value);
            propertyChanged(name, old, value);
        }
    }

    @Override
    public String getInstanceName() {
        return properties.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyValueEntity && getId() != null && getId().equals(((KeyValueEntity) o).getId());
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }

    @Override
    public String toString() {
        return "KeyValueEntity" + properties;
    }
}
