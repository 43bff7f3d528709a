package com.telsaria.thesis.core.fts.index;

import com.telsaria.chile.core.model.MetaClass;

import java.util.Objects;

/**
 * A property path by which an indexed entity reaches the entities it links to (see
 * {@link ThesisFtsConfigLoader#getTraverseProperties()}), with the class the path starts from.
 */
public abstract class FtsMetaField {

    protected String path;

    protected MetaClass fieldMetaClass;

    public FtsMetaField(String path, MetaClass fieldMetaClass) {
        this.path = path;
        this.fieldMetaClass = fieldMetaClass;
    }

    public String getPath() {
        return path;
    }

    public MetaClass getFieldMetaClass() {
        return fieldMetaClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FtsMetaField that = (FtsMetaField) o;
        return Objects.equals(path, that.path) && Objects.equals(fieldMetaClass, that.fieldMetaClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, fieldMetaClass);
    }
}
