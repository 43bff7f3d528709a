/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model;

import java.lang.reflect.AnnotatedElement;

public interface MetaProperty extends MetadataObject {

    enum Type {
        /** Simple value: datatype or enumeration. */
        DATATYPE,
        ENUM,
        /** Reference to another entity that lives on its own. */
        ASSOCIATION,
        /** Reference to an entity owned by this one. */
        COMPOSITION
    }

    MetaClass getDomain();

    Range getRange();

    Type getType();

    boolean isMandatory();

    boolean isReadOnly();

    MetaProperty getInverse();

    AnnotatedElement getAnnotatedElement();

    <T> Class<T> getJavaType();

    Class<?> getDeclaringClass();
}
