/*
 * Extends MyBatis's default object factory to create entities through platform metadata. For Card
 * subclasses built with constructor arguments, it chooses the concrete class from a discriminator
 * value. On the first call to create, a shared map is filled by walking Card and its descendant
 * meta classes and reading each class's DiscriminatorValue. The metadata bean is fetched during
 * that walk, so create relies on loadClassToMap running first.
 */
package com.telsaria.thesis.core.sys.mybatis;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.workflow.core.entity.Card;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.DiscriminatorValue;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;

public class ObjectFactory extends DefaultObjectFactory {

    /**
     * Shared by all instances and keyed by the parsed integer discriminator. Classes without the
     * annotation are walked but not added.
     */
    protected static final Map<Integer, MetaClass> typeToClass = new ConcurrentHashMap<>();
    protected Log log = LogFactory.getLog(getClass());
    protected Metadata metadata;
    /**
     * Volatile so that double-checked locking in loadClassToMap sees the completed map from any
     * thread.
     */
    protected volatile boolean classToMapLoaded = false;

    protected void initTypeToClassMap(Class cls) {
        Annotation annotation = cls.getAnnotation(DiscriminatorValue.class);
        if (metadata == null) metadata = AppBeans.get(Metadata.class);
        MetaClass metaCls = metadata.getSession().getClass(cls);
        if (annotation != null) {
            // A discriminator value that is not a decimal integer makes parseInt throw
            // NumberFormatException and stops the walk.
            Integer type = Integer.parseInt(((DiscriminatorValue)annotation).value());
            typeToClass.put(type, metaCls);
        }
        // Recursion continues into descendants. If a class is reached more than once, re-putting
        // its key only overwrites the same entry.
        for (MetaClass metaClass : metaCls.getDescendants()) {
            initTypeToClassMap(metaClass.getJavaClass());
        }
    }

    /**
     * The flag is checked again inside the lock, so concurrent first calls fill the map and set
     * the flag only once per instance.
     */
    protected void loadClassToMap() {
        if (!classToMapLoaded) {
            synchronized (this) {
                if (!classToMapLoaded) {
                    initTypeToClassMap(Card.class);
                    classToMapLoaded = true;
                }
            }
        }
    }

    @Override
    public <T> T create(Class<T> type, List<Class<?>> constructorArgTypes, List<Object> constructorArgs) {
        loadClassToMap();
        // Card types use the discriminator path only when constructor arguments are present. Other
        // entities come from metadata, and any non-entity type goes to the default factory.
        if (Card.class.isAssignableFrom(type) && CollectionUtils.isNotEmpty(constructorArgs)) {
            return createCard(type, constructorArgTypes, constructorArgs);
        } else if (Entity.class.isAssignableFrom(type)) {
            return metadata.create(type);
        } else {
            return super.create(type, constructorArgTypes, constructorArgs);
        }
    }

    /**
     * Creates a card of the class registered for the discriminator value passed as the first constructor
     * argument, or of the requested type if none is registered.
     */
    public <T> T createCard(Class<T> type, List<Class<?>> constructorArgTypes, List<Object> constructorArgs) {
        // The first constructor argument is the lookup key. If it is an Integer equal to a
        // registered discriminator, the registered class is created; any other value creates the
        // requested type.
        MetaClass metaClass = typeToClass.get(constructorArgs.get(0));
        if (metaClass != null) {
            return (T) metadata.create(metaClass);
        } else {
            return metadata.create(type);
        }
    }
}
