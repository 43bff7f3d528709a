/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config;

import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.cuba.core.config.defaults.*;
import com.telsaria.cuba.core.config.type.Factory;
import com.telsaria.cuba.core.config.type.TypeFactory;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.sys.AppContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Answers config interfaces with proxies: a getter returns the property's value from its source
 * (system properties, then the application's properties; DATABASE-sourced properties, and those of a config with
 * no @Source, from the ConfigPersister where there is one, else from the same place), converted to the return type, or
 * the value of its @Default* annotation; a setter writes the value.
 */
@Component(Configuration.NAME)
public class ConfigurationImpl implements Configuration {

    private final Map<Class<?>, Object> cache = new ConcurrentHashMap<>();

    @Autowired(required = false)
    protected ConfigPersister persister;

    @Override
    public <T extends Config> T getConfig(Class<T> configInterface) {
        return (T) cache.computeIfAbsent(configInterface, c -> Proxy.newProxyInstance(
                configInterface.getClassLoader(), new Class[]{configInterface}, new Handler(configInterface)));
    }

    private class Handler implements InvocationHandler {
        private final Class<?> configInterface;

        Handler(Class<?> configInterface) {
            this.configInterface = configInterface;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return configInterface.getName() + "@proxy";
                }
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            String name = method.getName();
            SourceType sourceType = sourceType(method);
            if (name.startsWith("set") && args != null && args.length == 1) {
                String property = propertyName(method, name.substring(3));
                setValue(sourceType, property, format(args[0]));
                return null;
            }
            if (method.getReturnType() == void.class) {
                // a setter declared without a value writes nothing
                return null;
            }
            String suffix = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
            String property = propertyName(method, suffix);
            String value = getValue(sourceType, property);
            if (value == null) {
                value = defaultValue(method);
            }
            return convert(method, value);
        }

        private SourceType sourceType(Method method) {
            Source source = method.getAnnotation(Source.class);
            if (source == null) {
                source = configInterface.getAnnotation(Source.class);
            }
            return source == null ? SourceType.DATABASE : source.type();
        }

        /** The @Property name; a setter takes the name of the getter it belongs to. */
        private String propertyName(Method method, String suffix) {
            Property property = method.getAnnotation(Property.class);
            if (property == null) {
                for (String prefix : new String[]{"get", "is"}) {
                    try {
                        Method getter = configInterface.getMethod(prefix + suffix);
                        property = getter.getAnnotation(Property.class);
                        if (property != null) {
                            break;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            }
            if (property != null) {
                return property.value();
            }
            String name = suffix.isEmpty() ? method.getName() : Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
            Prefix prefix = configInterface.getAnnotation(Prefix.class);
            return prefix == null ? name : prefix.value() + name;
        }
    }

    protected String getValue(SourceType sourceType, String property) {
        if (sourceType == SourceType.SYSTEM) {
            return System.getProperty(property);
        }
        if (persister != null) {
            String value = persister.getProperty(sourceType, property);
            if (value != null) {
                return value;
            }
        }
        return AppContext.getProperty(property);
    }

    protected void setValue(SourceType sourceType, String property, String value) {
        if (sourceType == SourceType.SYSTEM) {
            if (value == null) System.clearProperty(property); else System.setProperty(property, value);
        } else if (persister != null) {
            persister.setProperty(sourceType, property, value);
        } else {
            AppContext.setProperty(property, value);
        }
    }

    private static String defaultValue(Method method) {
        if (method.isAnnotationPresent(Default.class)) return method.getAnnotation(Default.class).value();
        if (method.isAnnotationPresent(DefaultString.class)) return method.getAnnotation(DefaultString.class).value();
        if (method.isAnnotationPresent(DefaultBoolean.class)) return String.valueOf(method.getAnnotation(DefaultBoolean.class).value());
        if (method.isAnnotationPresent(DefaultInt.class)) return String.valueOf(method.getAnnotation(DefaultInt.class).value());
        if (method.isAnnotationPresent(DefaultInteger.class)) return String.valueOf(method.getAnnotation(DefaultInteger.class).value());
        if (method.isAnnotationPresent(DefaultLong.class)) return String.valueOf(method.getAnnotation(DefaultLong.class).value());
        if (method.isAnnotationPresent(DefaultDouble.class)) return String.valueOf(method.getAnnotation(DefaultDouble.class).value());
        return null;
    }

    private static String format(Object value) {
        if (value == null) return null;
        if (value instanceof Entity) {
            Entity entity = (Entity) value;
            return entity.getMetaClass().getName() + "-" + entity.getId();
        }
        if (value instanceof EnumClass) return String.valueOf(((EnumClass) value).getId());
        if (value instanceof Iterable) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Iterable) value) {
                if (sb.length() > 0) sb.append('|');
                sb.append(item);
            }
            return sb.toString();
        }
        return value.toString();
    }

    private static Object convert(Method method, String value) throws ReflectiveOperationException {
        Class<?> type = method.getReturnType();
        Factory factory = method.getAnnotation(Factory.class);
        if (factory != null) {
            TypeFactory typeFactory = factory.factory().getDeclaredConstructor().newInstance();
            return typeFactory.build(value);
        }
        if (value == null || value.isEmpty() && type != String.class) {
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == double.class) return 0.0;
            return null;
        }
        value = type == String.class ? value : value.trim();
        if (type == String.class) return value;
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value);
        if (type == int.class || type == Integer.class) return Integer.valueOf(value);
        if (type == long.class || type == Long.class) return Long.valueOf(value);
        if (type == double.class || type == Double.class) return Double.valueOf(value);
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (constant instanceof EnumClass && value.equals(String.valueOf(((EnumClass) constant).getId()))
                        || ((Enum) constant).name().equals(value)) {
                    return constant;
                }
            }
            return null;
        }
        if (Entity.class.isAssignableFrom(type)) {
            return loadEntity((Class<? extends Entity>) type, value);
        }
        throw new IllegalArgumentException("Unsupported config type " + type + " of " + method);
    }

    /**
     * An entity stored as "metaClassName-uuid", "metaClassName-uuid-viewName" (loaded with that view) or just the uuid,
     * loaded through the DataManager.
     */
    private static Object loadEntity(Class<? extends Entity> type, String value) {
        int dash = value.indexOf('$') >= 0 ? value.indexOf('-') : -1;
        String rest = dash >= 0 ? value.substring(dash + 1) : value;
        LoadContext<? extends Entity> context = LoadContext.create(type).setId(UUID.fromString(rest.substring(0, 36)));
        if (rest.length() > 37) {
            context.setView(rest.substring(37));
        }
        return AppBeans.get(DataManager.class).load(context);
    }
}
