/* Stand-in for the framework (chile metadata layer), written from the project's callers; not the maker's code. */
package com.telsaria.chile.core.model.impl;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * The meta-classes of the application, built from the entity classes' annotations: a class is
 * registered when first asked for by Java class, and all classes of the metadata packages
 * (system property / app property "cuba.metadataPackages", default "com.telsaria") are scanned
 * when asked for by name or for the full list.
 */
public class SessionImpl implements Session {

    private static final SessionImpl INSTANCE = new SessionImpl();

    private final Map<Class<?>, MetaClassImpl> byClass = new ConcurrentHashMap<>();
    private final Map<String, MetaClassImpl> byName = new ConcurrentHashMap<>();
    private volatile boolean scanned;
    private String packages = System.getProperty("cuba.metadataPackages", "com.telsaria");

    public static SessionImpl getInstance() {
        return INSTANCE;
    }

    public static boolean isMetaClass(Class<?> c) {
        return c.isAnnotationPresent(Entity.class) || c.isAnnotationPresent(MappedSuperclass.class)
                || c.isAnnotationPresent(Embeddable.class)
                || c.isAnnotationPresent(com.telsaria.chile.core.annotations.MetaClass.class);
    }

    /** The entity of that name; null for none (or no name). */
    @Override
    public MetaClass getClass(String name) {
        if (name == null) {
            return null;
        }
        MetaClassImpl metaClass = byName.get(name);
        if (metaClass == null && !scanned) {
            scan();
            metaClass = byName.get(name);
        }
        return metaClass;
    }

    @Override
    public MetaClass getClassNN(String name) {
        MetaClass metaClass = getClass(name);
        if (metaClass == null) {
            throw new IllegalArgumentException("MetaClass not found for " + name);
        }
        return metaClass;
    }

    @Override
    public MetaClass getClass(Class<?> javaClass) {
        if (javaClass == null || !isMetaClass(javaClass)) {
            return null;
        }
        // This stub builds a meta-class the first time one is asked for, where the framework
        // builds all of its metadata once at start-up.
        MetaClassImpl metaClass = byClass.get(javaClass);
        if (metaClass == null) {
            synchronized (this) {
                metaClass = byClass.get(javaClass);
                if (metaClass == null) {
                    metaClass = new MetaClassImpl(this, javaClass);
                    byClass.put(javaClass, metaClass);
                    byName.putIfAbsent(metaClass.getName(), metaClass);
                }
            }
        }
        return metaClass;
    }

    @Override
    public MetaClass getClassNN(Class<?> javaClass) {
        MetaClass metaClass = getClass(javaClass);
        if (metaClass == null) {
            throw new IllegalArgumentException("MetaClass not found for " + javaClass);
        }
        return metaClass;
    }

    @Override
    public Collection<MetaClass> getClasses() {
        if (!scanned) {
            scan();
        }
        return new ArrayList<>(byClass.values());
    }

    private synchronized void scan() {
        if (scanned) {
            return;
        }
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(org.springframework.beans.factory.annotation.AnnotatedBeanDefinition d) {
                return d.getMetadata().isIndependent();
            }
        };
        provider.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
        provider.addIncludeFilter(new AnnotationTypeFilter(MappedSuperclass.class));
        provider.addIncludeFilter(new AnnotationTypeFilter(Embeddable.class));
        provider.addIncludeFilter(new AnnotationTypeFilter(com.telsaria.chile.core.annotations.MetaClass.class));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String pkg : packages.split("[,\\s]+")) {
            if (pkg.isEmpty()) {
                continue;
            }
            for (BeanDefinition definition : provider.findCandidateComponents(pkg)) {
                try {
                    getClass(Class.forName(definition.getBeanClassName(), false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    // a class that cannot be loaded in this tier is not part of its metadata
                }
            }
        }
        scanned = true;
    }
}
