/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model;

import java.io.Serializable;
import java.util.Arrays;

/** A chain of properties starting from a meta-class, e.g. "card.creator.name". */
public class MetaPropertyPath implements Serializable {

    private final MetaClass metaClass;
    private final MetaProperty[] metaProperties;
    private final String[] path;

    public MetaPropertyPath(MetaClass metaClass, MetaProperty... metaProperties) {
        this.metaClass = metaClass;
        this.metaProperties = metaProperties;
        this.path = new String[metaProperties.length];
        for (int i = 0; i < metaProperties.length; i++) {
            path[i] = metaProperties[i].getName();
        }
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public MetaProperty[] getMetaProperties() {
        return metaProperties;
    }

    public MetaProperty getMetaProperty() {
        return metaProperties[metaProperties.length - 1];
    }

    public String[] getPath() {
        return path;
    }

    public Range getRange() {
        return getMetaProperty().getRange();
    }

    public Class getRangeJavaClass() {
        Range range = getRange();
        if (range.isClass()) {
            return range.asClass().getJavaClass();
        }
        return getMetaProperty().getJavaType();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MetaPropertyPath)) return false;
        MetaPropertyPath that = (MetaPropertyPath) o;
        return metaClass.equals(that.metaClass) && Arrays.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return 31 * metaClass.hashCode() + Arrays.hashCode(path);
    }

    @Override
    public String toString() {
        return String.join(".", path);
    }
}
