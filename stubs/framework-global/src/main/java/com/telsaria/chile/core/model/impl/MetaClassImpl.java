/* Stand-in for the framework (chile metadata layer), written from the project's callers; not the maker's code. */
package com.telsaria.chile.core.model.impl;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.chile.core.model.Session;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.*;

import javax.persistence.*;

/**
 * Meta-class read from an entity class: its name, ancestor and properties. Sent to another tier it is the meta-class
 * of the same entity class there.
 */
public class MetaClassImpl implements MetaClass, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private static final List<Class<? extends Annotation>> PERSISTENT = Arrays.asList(Column.class, Id.class,
            ManyToOne.class, OneToMany.class, OneToOne.class, ManyToMany.class, Embedded.class, EmbeddedId.class,
            Lob.class, Version.class, Temporal.class, JoinColumn.class);

    private final transient SessionImpl session;
    private final Class<?> javaClass;
    private final String name;
    private transient volatile Map<String, MetaProperty> ownProperties;
    private transient volatile Map<String, MetaProperty> properties;

    MetaClassImpl(SessionImpl session, Class<?> javaClass) {
        this.session = session;
        this.javaClass = javaClass;
        this.name = nameOf(javaClass);
    }

    static String nameOf(Class<?> javaClass) {
        Entity entity = javaClass.getAnnotation(Entity.class);
        if (entity != null && !entity.name().isEmpty()) {
            return entity.name();
        }
        com.telsaria.chile.core.annotations.MetaClass mc = javaClass.getAnnotation(com.telsaria.chile.core.annotations.MetaClass.class);
        if (mc != null) {
            return mc.name();
        }
        return javaClass.getSimpleName();
    }

    /** The meta-class of the entity class in the receiving tier's metadata. */
    protected Object readResolve() {
        return SessionImpl.getInstance().getClass(javaClass);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, Object> getAnnotations() {
        // In this stub the map holds each Java annotation of the class, keyed by its type name,
        // with the annotation object as the value; the framework's map holds values it has
        // extracted instead, such as a name pattern string.
        Map<String, Object> result = new HashMap<>();
        for (Annotation a : javaClass.getAnnotations()) {
            result.put(a.annotationType().getName(), a);
        }
        return result;
    }

    @Override
    public MetaClass getAncestor() {
        Class<?> superclass = javaClass.getSuperclass();
        while (superclass != null && superclass != Object.class) {
            if (SessionImpl.isMetaClass(superclass)) {
                return session.getClass(superclass);
            }
            superclass = superclass.getSuperclass();
        }
        return null;
    }

    @Override
    public List<MetaClass> getAncestors() {
        List<MetaClass> result = new ArrayList<>();
        for (MetaClass a = getAncestor(); a != null; a = a.getAncestor()) {
            result.add(a);
        }
        return result;
    }

    @Override
    public Collection<MetaClass> getDescendants() {
        List<MetaClass> result = new ArrayList<>();
        for (MetaClass metaClass : session.getClasses()) {
            if (metaClass != this && javaClass.isAssignableFrom(metaClass.getJavaClass())) {
                result.add(metaClass);
            }
        }
        return result;
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public <T> Class<T> getJavaClass() {
        return (Class<T>) javaClass;
    }

    @Override
    public MetaProperty getProperty(String name) {
        return properties().get(name);
    }

    @Override
    public MetaProperty getPropertyNN(String name) {
        MetaProperty property = getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Property '" + name + "' not found in " + this.name);
        }
        return property;
    }

    @Override
    public MetaPropertyPath getPropertyPath(String propertyPath) {
        String[] parts = propertyPath.split("\\.");
        MetaProperty[] metaProperties = new MetaProperty[parts.length];
        MetaClass current = this;
        for (int i = 0; i < parts.length; i++) {
            if (current == null) {
                return null;
            }
            MetaProperty property = current.getProperty(parts[i]);
            if (property == null) {
                return null;
            }
            metaProperties[i] = property;
            current = property.getRange().isClass() ? property.getRange().asClass() : null;
        }
        return new MetaPropertyPath(this, metaProperties);
    }

    @Override
    public Collection<MetaProperty> getProperties() {
        return Collections.unmodifiableCollection(properties().values());
    }

    private Map<String, MetaProperty> properties() {
        if (properties == null) {
            Map<String, MetaProperty> map = new LinkedHashMap<>();
            MetaClass ancestor = getAncestor();
            if (ancestor != null) {
                for (MetaProperty p : ancestor.getProperties()) {
                    map.put(p.getName(), p);
                }
            }
            map.putAll(ownProperties());
            properties = map;
        }
        return properties;
    }

    private Map<String, MetaProperty> ownProperties() {
        if (ownProperties == null) {
            Map<String, MetaProperty> map = new LinkedHashMap<>();
            // a non-persistent meta-class's field with a relation annotation (and no @MetaProperty) is its property too
            boolean persistentClass = javaClass.isAnnotationPresent(Entity.class)
                    || javaClass.isAnnotationPresent(MappedSuperclass.class)
                    || javaClass.isAnnotationPresent(Embeddable.class)
                    || javaClass.isAnnotationPresent(com.telsaria.chile.core.annotations.MetaClass.class);
            for (Field field : javaClass.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || field.isSynthetic() || field.getName().startsWith("_persistence_")
                        || field.getName().startsWith("pc") && !field.isAnnotationPresent(com.telsaria.chile.core.annotations.MetaProperty.class) && !isPersistent(field)) {
                    continue;
                }
                boolean meta = field.isAnnotationPresent(com.telsaria.chile.core.annotations.MetaProperty.class);
                if (meta || persistentClass && isPersistent(field)) {
                    map.put(field.getName(), new MetaPropertyImpl(this, field.getName(), field, field.getGenericType()));
                }
            }
            for (Method method : javaClass.getDeclaredMethods()) {
                if (method.isAnnotationPresent(com.telsaria.chile.core.annotations.MetaProperty.class)
                        && method.getParameterCount() == 0 && !method.isBridge()) {
                    String n = method.getName();
                    String propertyName = n.startsWith("get") ? n.substring(3) : n.startsWith("is") ? n.substring(2) : n;
                    propertyName = Character.toLowerCase(propertyName.charAt(0)) + propertyName.substring(1);
                    map.putIfAbsent(propertyName, new MetaPropertyImpl(this, propertyName, method, method.getGenericReturnType()));
                }
            }
            ownProperties = map;
        }
        return ownProperties;
    }

    private static boolean isPersistent(Field field) {
        if (field.isAnnotationPresent(Transient.class) || Modifier.isTransient(field.getModifiers())) {
            return false;
        }
        for (Class<? extends Annotation> a : PERSISTENT) {
            if (field.isAnnotationPresent(a)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
