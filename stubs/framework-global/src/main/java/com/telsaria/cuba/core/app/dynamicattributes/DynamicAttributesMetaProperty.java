/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.dynamicattributes;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.datatypes.Enumeration;
import com.telsaria.chile.core.model.*;
import com.telsaria.cuba.core.entity.CategoryAttribute;

import java.lang.reflect.AnnotatedElement;
import java.util.Collections;
import java.util.Map;

/** A meta-property standing for a category attribute ("+code"). */
public class DynamicAttributesMetaProperty implements MetaProperty {

    private final MetaClass metaClass;
    private final CategoryAttribute attribute;
    private final String name;

    public DynamicAttributesMetaProperty(MetaClass metaClass, CategoryAttribute attribute) {
        this.metaClass = metaClass;
        this.attribute = attribute;
        this.name = DynamicAttributesUtils.encodeAttributeCode(attribute.getCode());
    }

    public CategoryAttribute getAttribute() {
        return attribute;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> getAnnotations() {
        return Collections.emptyMap();
    }

    @Override
    public MetaClass getDomain() {
        return metaClass;
    }

    @Override
    public Range getRange() {
        Class<?> type = getJavaType();
        MetaClass rangeClass = metaClass.getSession().getClass(type);
        return new Range() {
            public boolean isDatatype() { return rangeClass == null; }
            public boolean isClass() { return rangeClass != null; }
            public boolean isEnum() { return false; }
            public boolean isOrdered() { return false; }
            public <T> Datatype<T> asDatatype() { return (Datatype<T>) Datatypes.get(type); }
            public Enumeration asEnumeration() { throw new IllegalStateException("Range is not an enumeration"); }
            public MetaClass asClass() { return rangeClass; }
            public Cardinality getCardinality() { return rangeClass != null ? Cardinality.MANY_TO_ONE : Cardinality.NONE; }
        };
    }

    @Override
    public Type getType() {
        return getRange().isClass() ? Type.ASSOCIATION : Type.DATATYPE;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public MetaProperty getInverse() {
        return null;
    }

    @Override
    public AnnotatedElement getAnnotatedElement() {
        return DynamicAttributesMetaProperty.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Class<T> getJavaType() {
        return (Class<T>) javaType();
    }

    private Class<?> javaType() {
        if (Boolean.TRUE.equals(attribute.getIsEntity())) {
            return attribute.getJavaClassForEntity();
        }
        String dataType = attribute.getDataType() == null ? null : attribute.getDataType().getId();
        if (dataType == null) return String.class;
        // In this stub DECIMAL, like any other id not listed here, falls to String, unlike the
        // framework, which gives BigDecimal for a DECIMAL attribute.
        switch (dataType) {
            case "BOOLEAN": return Boolean.class;
            case "INTEGER": return Integer.class;
            case "DOUBLE": return Double.class;
            case "DATE": return java.util.Date.class;
            default: return String.class;
        }
    }

    @Override
    public Class<?> getDeclaringClass() {
        return metaClass.getJavaClass();
    }
}
