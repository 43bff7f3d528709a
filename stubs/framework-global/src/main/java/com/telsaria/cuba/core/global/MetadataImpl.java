/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.Session;
import com.telsaria.chile.core.model.impl.SessionImpl;

import org.springframework.stereotype.Component;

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
            return (T) effective.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create an instance of " + effective, e);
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
