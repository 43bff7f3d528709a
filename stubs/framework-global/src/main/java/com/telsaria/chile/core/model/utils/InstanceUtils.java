/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model.utils;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.chile.core.model.Instance;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

public final class InstanceUtils {

    private InstanceUtils() {
    }

    /**
     * Whether two property values count as the same: equal objects, and for collections the same
     * collection object (a collection replaced by another is always a change).
     */
    /** A new instance of the same class with the same property values (references shared). */
    public static Instance copy(Instance source) {
        try {
            Instance target = source.getClass().getDeclaredConstructor().newInstance();
            copy(source, target);
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to copy " + source.getClass().getName(), e);
        }
    }

    /** Copies into the target every property of the source's meta-class that the target has too. */
    public static void copy(Instance source, Instance target) {
        for (com.telsaria.chile.core.model.MetaProperty property : source.getMetaClass().getProperties()) {
            if (target.getMetaClass().getProperty(property.getName()) != null && !property.isReadOnly()) {
                target.setValue(property.getName(), source.getValue(property.getName()));
            }
        }
    }

    public static boolean propertyValueEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a instanceof Collection || b instanceof Collection) {
            return false;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return Objects.equals(a, b);
    }

    /**
     * The instance name from the class's {@link NamePattern}: "format|p1,p2" formats the values of
     * the properties; "#method|p1,p2" calls the method. Without a pattern, toString().
     */
    public static String getInstanceName(Instance instance) {
        NamePattern annotation = findNamePattern(instance.getClass());
        if (annotation == null) {
            return instance.toString();
        }
        String pattern = annotation.value();
        int pos = pattern.indexOf('|');
        if (pos < 0) {
            return pattern;
        }
        String format = pattern.substring(0, pos);
        String[] properties = pattern.substring(pos + 1).split(",");
        if (format.startsWith("#")) {
            try {
                Method method = instance.getClass().getMethod(format.substring(1));
                Object result = method.invoke(instance);
                return result == null ? "" : result.toString();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Error getting instance name of " + instance.getClass().getName(), e);
            }
        }
        Object[] values = new Object[properties.length];
        for (int i = 0; i < properties.length; i++) {
            values[i] = format(instance, properties[i].trim());
        }
        return String.format(format, values);
    }

    /** A date of the instance's property as its datatype formats it (the date-time pattern of the tables); else as below. */
    private static String format(Instance instance, String property) {
        Object value = instance.getValue(property);
        com.telsaria.chile.core.model.MetaProperty metaProperty = value instanceof Date
                ? instance.getMetaClass().getProperty(property) : null;
        if (metaProperty != null && metaProperty.getRange().isDatatype()) {
            return metaProperty.getRange().asDatatype().format(value);
        }
        return format(value);
    }

    private static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Instance) {
            return ((Instance) value).getInstanceName();
        }
        if (value instanceof EnumClass) {
            return String.valueOf(value);
        }
        return value.toString();
    }

    private static NamePattern findNamePattern(Class<?> c) {
        for (Class<?> cl = c; cl != null; cl = cl.getSuperclass()) {
            NamePattern np = cl.getAnnotation(NamePattern.class);
            if (np != null) {
                return np;
            }
        }
        return null;
    }

    /** Reads a value by a dotted path; null as soon as a link of the path is null. */
    public static Object getValueEx(Instance instance, String path) {
        Object current = instance;
        for (String property : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            current = ((Instance) current).getValue(property);
        }
        return current;
    }

    /** Writes a value by a dotted path; does nothing when an intermediate link is null. */
    public static void setValueEx(Instance instance, String path, Object value) {
        int pos = path.lastIndexOf('.');
        Instance target = pos < 0 ? instance : (Instance) getValueEx(instance, path.substring(0, pos));
        if (target != null) {
            target.setValue(path.substring(pos + 1), value);
        }
    }
}
