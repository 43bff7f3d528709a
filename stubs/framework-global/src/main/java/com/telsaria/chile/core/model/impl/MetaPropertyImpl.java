/* Stand-in for the framework (chile metadata layer), written from the project's callers; not the maker's code. */
package com.telsaria.chile.core.model.impl;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.datatypes.Enumeration;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.chile.core.model.*;

import java.lang.annotation.Annotation;
import java.lang.reflect.*;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.*;

/** A property of a meta-class, read from its field (or annotated getter). */
public class MetaPropertyImpl implements MetaProperty {

    private static final MetaModel MODEL = () -> "global";

    private final MetaClassImpl domain;
    private final String name;
    private final AnnotatedElement element;
    private final java.lang.reflect.Type genericType;
    private volatile Range range;

    MetaPropertyImpl(MetaClassImpl domain, String name, AnnotatedElement element, java.lang.reflect.Type genericType) {
        this.domain = domain;
        this.name = name;
        this.element = element;
        this.genericType = genericType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> getAnnotations() {
        Map<String, Object> result = new HashMap<>();
        for (Annotation a : element.getAnnotations()) {
            result.put(a.annotationType().getName(), a);
        }
        // a string column's length (a large object's where one is given), which the text fields bound to it keep to
        Column column = element.getAnnotation(Column.class);
        if (column != null && String.class.equals(getJavaType()) && (column.length() != 255 || element.getAnnotation(Lob.class) == null))
            result.put("length", column.length());
        return result;
    }

    @Override
    public MetaClass getDomain() {
        return domain;
    }

    @Override
    public Class<?> getDeclaringClass() {
        return ((Member) element).getDeclaringClass();
    }

    @Override
    public AnnotatedElement getAnnotatedElement() {
        return element;
    }

    /** The Java type of the value; for collections, the type of their elements. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> Class<T> getJavaType() {
        Class<?> raw = rawType(genericType);
        if (Collection.class.isAssignableFrom(raw) && genericType instanceof ParameterizedType) {
            return (Class<T>) rawType(((ParameterizedType) genericType).getActualTypeArguments()[0]);
        }
        Class<?> enumType = enumGetterType();
        return (Class<T>) (enumType != null ? enumType : raw);
    }

    private static Class<?> rawType(java.lang.reflect.Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        if (type instanceof TypeVariable) {
            java.lang.reflect.Type[] bounds = ((TypeVariable<?>) type).getBounds();
            return bounds.length > 0 ? rawType(bounds[0]) : Object.class;
        }
        return Object.class;
    }

    /** An enum-valued property is stored by id in a field of the id type; its getter returns the enum. */
    private Class<?> enumGetterType() {
        if (!(element instanceof Field)) {
            return null;
        }
        java.lang.reflect.Method getter = PropertyAccess.getter(domain.getJavaClass(), name);
        if (getter != null && getter.getReturnType().isEnum() && EnumClass.class.isAssignableFrom(getter.getReturnType())) {
            return getter.getReturnType();
        }
        return null;
    }

    @Override
    public Range getRange() {
        if (range == null) {
            Class<?> type = getJavaType();
            com.telsaria.chile.core.annotations.MetaProperty declared = element.getAnnotation(com.telsaria.chile.core.annotations.MetaProperty.class);
            if (declared != null && Datatypes.get(declared.datatype()) != null) {
                // the datatype the property names comes first (a datatype of a class that is also a meta class)
                return range = new RangeImpl(null, Datatypes.get(declared.datatype()), null, Range.Cardinality.NONE);
            }
            boolean many = Collection.class.isAssignableFrom(rawType(genericType));
            Range.Cardinality cardinality;
            if (element.isAnnotationPresent(ManyToOne.class)) cardinality = Range.Cardinality.MANY_TO_ONE;
            else if (element.isAnnotationPresent(OneToMany.class)) cardinality = Range.Cardinality.ONE_TO_MANY;
            else if (element.isAnnotationPresent(ManyToMany.class)) cardinality = Range.Cardinality.MANY_TO_MANY;
            else if (element.isAnnotationPresent(OneToOne.class)) cardinality = Range.Cardinality.ONE_TO_ONE;
            else if (SessionImpl.isMetaClass(type)) cardinality = many ? Range.Cardinality.ONE_TO_MANY : Range.Cardinality.MANY_TO_ONE;
            else cardinality = Range.Cardinality.NONE;
            if (SessionImpl.isMetaClass(type)) {
                range = new RangeImpl(domain.getSession().getClassNN(type), null, null, cardinality);
            } else if (type.isEnum() && EnumClass.class.isAssignableFrom(type)) {
                range = new RangeImpl(null, null, new Enumeration(type), cardinality);
            } else {
                Datatype<?> datatype = null;
                com.telsaria.chile.core.annotations.MetaProperty mp = element.getAnnotation(com.telsaria.chile.core.annotations.MetaProperty.class);
                if (mp != null && !mp.datatype().isEmpty()) {
                    datatype = Datatypes.get(mp.datatype());
                }
                if (datatype == null && element.isAnnotationPresent(javax.persistence.Temporal.class)
                        && element.getAnnotation(javax.persistence.Temporal.class).value() == javax.persistence.TemporalType.DATE) {
                    // a date without its time
                    datatype = Datatypes.get("date");
                }
                if (datatype == null) {
                    datatype = Datatypes.get(type);
                }
                range = new RangeImpl(null, datatype, null, cardinality);
            }
        }
        return range;
    }

    @Override
    public MetaProperty.Type getType() {
        Range r = getRange();
        if (r.isClass()) {
            return element.isAnnotationPresent(Composition.class) ? MetaProperty.Type.COMPOSITION : MetaProperty.Type.ASSOCIATION;
        }
        return r.isEnum() ? MetaProperty.Type.ENUM : MetaProperty.Type.DATATYPE;
    }

    @Override
    public boolean isMandatory() {
        com.telsaria.chile.core.annotations.MetaProperty mp = element.getAnnotation(com.telsaria.chile.core.annotations.MetaProperty.class);
        if (mp != null && mp.mandatory()) return true;
        Column column = element.getAnnotation(Column.class);
        if (column != null && !column.nullable()) return true;
        ManyToOne manyToOne = element.getAnnotation(ManyToOne.class);
        if (manyToOne != null && !manyToOne.optional()) return true;
        OneToOne oneToOne = element.getAnnotation(OneToOne.class);
        return oneToOne != null && !oneToOne.optional();
    }

    /** Read-only when the class has no setter for it. */
    @Override
    public boolean isReadOnly() {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (java.lang.reflect.Method m : domain.getJavaClass().getMethods()) {
            if (m.getName().equals("set" + cap) && m.getParameterCount() == 1) {
                return false;
            }
        }
        return true;
    }

    /** The property on the other side of a bidirectional reference, by its mappedBy. */
    @Override
    public MetaProperty getInverse() {
        if (!getRange().isClass()) {
            return null;
        }
        String mappedBy = mappedBy(element);
        MetaClass other = getRange().asClass();
        if (mappedBy != null) {
            return other.getProperty(mappedBy);
        }
        for (MetaProperty p : other.getProperties()) {
            if (name.equals(mappedBy(p.getAnnotatedElement())) && p.getRange().isClass()
                    && p.getRange().asClass().getJavaClass().isAssignableFrom(domain.getJavaClass())) {
                return p;
            }
        }
        return null;
    }

    private static String mappedBy(AnnotatedElement e) {
        String s = null;
        if (e.isAnnotationPresent(OneToMany.class)) s = e.getAnnotation(OneToMany.class).mappedBy();
        else if (e.isAnnotationPresent(OneToOne.class)) s = e.getAnnotation(OneToOne.class).mappedBy();
        else if (e.isAnnotationPresent(ManyToMany.class)) s = e.getAnnotation(ManyToMany.class).mappedBy();
        return s == null || s.isEmpty() ? null : s;
    }

    @Override
    public String toString() {
        return domain.getName() + "." + name;
    }
}
