/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model.impl;

import com.telsaria.chile.core.model.utils.InstanceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Reads and writes properties of instances by name, through their accessors or fields. */
public final class PropertyAccess {

    private static final Map<String, Object> cache = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();

    private PropertyAccess() {
    }

    public static Object get(Object target, String name) {
        Method getter = getter(target.getClass(), name);
        try {
            if (getter != null) {
                return getter.invoke(target);
            }
            Field field = field(target.getClass(), name);
            if (field == null) {
                throw new IllegalArgumentException("No property '" + name + "' in " + target.getClass().getName());
            }
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
    }

    /** Writes through the setter, else the field, without firing anything itself. */
    public static void setRaw(Object target, String name, Object value) {
        Method setter = setter(target.getClass(), name, value);
        try {
            if (setter != null) {
                setter.invoke(target, value);
                return;
            }
            Field field = field(target.getClass(), name);
            if (field == null) {
                throw new IllegalArgumentException("No property '" + name + "' in " + target.getClass().getName());
            }
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        Method setter = setter(target.getClass(), name, value);
        try {
            if (setter != null) {
                setter.invoke(target, value);
                return;
            }
            Field field = field(target.getClass(), name);
            if (field == null) {
                throw new IllegalArgumentException("No property '" + name + "' in " + target.getClass().getName());
            }
            Object prev = field.get(target);
            field.set(target, value);
            if (target instanceof AbstractInstance && !InstanceUtils.propertyValueEquals(prev, value)) {
                ((AbstractInstance) target).propertyChanged(name, prev, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new RuntimeException(cause);
    }

    public static Method getter(Class<?> c, String name) {
        String key = "g:" + c.getName() + "." + name;
        Object m = cache.computeIfAbsent(key, k -> {
            String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (String prefix : new String[]{"get", "is"}) {
                try {
                    Method method = c.getMethod(prefix + cap);
                    if (method.getReturnType() != void.class && !Modifier.isStatic(method.getModifiers())) {
                        return method;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            return NONE;
        });
        return m == NONE ? null : (Method) m;
    }

    public static Method setter(Class<?> c, String name, Object value) {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method found = null;
        for (Method method : c.getMethods()) {
            if (method.getName().equals("set" + cap) && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                Class<?> type = method.getParameterTypes()[0];
                if (value == null || wrap(type).isInstance(value)) {
                    if (found == null || found.getParameterTypes()[0].isAssignableFrom(type)) {
                        found = method;
                    }
                }
            }
        }
        return found;
    }

    public static Field field(Class<?> c, String name) {
        String key = "f:" + c.getName() + "." + name;
        Object f = cache.computeIfAbsent(key, k -> {
            for (Class<?> cl = c; cl != null && cl != Object.class; cl = cl.getSuperclass()) {
                try {
                    Field field = cl.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                }
            }
            return NONE;
        });
        return f == NONE ? null : (Field) f;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
