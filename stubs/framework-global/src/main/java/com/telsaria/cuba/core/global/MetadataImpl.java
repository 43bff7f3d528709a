/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.Session;
import com.telsaria.chile.core.model.impl.SessionImpl;

import org.springframework.stereotype.Component;

import javax.annotation.PostConstruct;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** Metadata over the meta-classes read from the entity classes' annotations. */
@Component(Metadata.NAME)
public class MetadataImpl implements Metadata {

    private final MetadataTools tools = new MetadataTools(this);
    private final ExtendedEntities extendedEntities = new ExtendedEntities(this);

    @Override
    public Session getSession() {
        return SessionImpl.getInstance();
    }

    @Override
    public MetadataTools getTools() {
        return tools;
    }

    @Override
    public ExtendedEntities getExtendedEntities() {
        return extendedEntities;
    }

    @Override
    public MetaClass getClass(String name) {
        return getSession().getClass(name);
    }

    @Override
    public MetaClass getClassNN(String name) {
        return getSession().getClassNN(name);
    }

    @Override
    public MetaClass getClass(Class<?> javaClass) {
        return getSession().getClass(javaClass);
    }

    @Override
    public MetaClass getClassNN(Class<?> javaClass) {
        return getSession().getClassNN(javaClass);
    }

    @Override
    public <T> T create(Class<T> entityClass) {
        Class<?> effective = extendedEntities.getEffectiveClass(entityClass);
        try {
            Object entity = effective.getDeclaredConstructor().newInstance();
            if (entity instanceof com.telsaria.cuba.core.entity.Entity)
                invokePostConstructMethods((com.telsaria.cuba.core.entity.Entity) entity);
            else
                invokePostConstruct(entity, effective, new HashSet<>());
            return (T) entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create an instance of " + effective, e);
        }
    }

    /**
     * Runs the entity's @PostConstruct methods, those of its superclasses first; a method overridden
     * in a subclass runs once.
     */
    /** Runs the @PostConstruct methods of a new entity. */
    protected void invokePostConstructMethods(com.telsaria.cuba.core.entity.Entity entity)
            throws java.lang.reflect.InvocationTargetException, IllegalAccessException {
        invokePostConstruct(entity, entity.getClass(), new HashSet<>());
    }

    private void invokePostConstruct(Object entity, Class<?> cls, Set<String> invoked)
            throws java.lang.reflect.InvocationTargetException, IllegalAccessException {
        if (cls == null || cls == Object.class) {
            return;
        }
        invokePostConstruct(entity, cls.getSuperclass(), invoked);
        for (Method method : cls.getDeclaredMethods()) {
            // This stub skips a @PostConstruct method that takes parameters. The framework filters
            // only on the annotation and the method name, so there such a method is invoked and
            // fails.
            if (method.isAnnotationPresent(PostConstruct.class) && method.getParameterCount() == 0
                    && invoked.add(method.getName())) {
                method.setAccessible(true);
                method.invoke(entity);
            }
        }
    }

    @Override
    public <T> T create(MetaClass metaClass) {
        return (T) create(metaClass.getJavaClass());
    }

    @Override
    public <T> T create(String entityName) {
        return create(getClassNN(entityName));
    }
}
