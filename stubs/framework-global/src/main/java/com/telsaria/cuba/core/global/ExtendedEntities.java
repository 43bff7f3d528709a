/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.annotation.Extends;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/** Which entity replaces which (by the {@link Extends} annotation). */
@Component(ExtendedEntities.NAME)
public class ExtendedEntities {

    public static final String NAME = "cuba_ExtendedEntities";

    protected final Metadata metadata;
    private volatile Map<Class<?>, Class<?>> replacedBy;

    public ExtendedEntities(Metadata metadata) {
        this.metadata = metadata;
    }

    private Map<Class<?>, Class<?>> replacedBy() {
        if (replacedBy == null) {
            Map<Class<?>, Class<?>> map = new ConcurrentHashMap<>();
            for (MetaClass metaClass : metadata.getSession().getClasses()) {
                Extends ext = metaClass.getJavaClass().getAnnotation(Extends.class);
                if (ext != null) {
                    map.put(ext.value(), metaClass.getJavaClass());
                }
            }
            replacedBy = map;
        }
        return replacedBy;
    }

    /** The class that finally replaces the given one, or the class itself. */
    @SuppressWarnings("unchecked")
    public <T> Class<T> getEffectiveClass(Class<T> entityClass) {
        Class<?> c = entityClass;
        Class<?> next;
        while ((next = replacedBy().get(c)) != null && next != c) {
            c = next;
        }
        return (Class<T>) c;
    }

    /** The class that stands for the entity of that name (its extension, if any). */
    @SuppressWarnings("unchecked")
    public <T> Class<T> getEffectiveClass(String entityName) {
        return (Class<T>) getEffectiveClass(metadata.getClassNN(entityName).getJavaClass());
    }

    public Class getEffectiveClass(MetaClass metaClass) {
        return getEffectiveClass(metaClass.getJavaClass());
    }

    public MetaClass getEffectiveMetaClass(Class<?> entityClass) {
        return metadata.getClassNN(getEffectiveClass(entityClass));
    }

    public MetaClass getEffectiveMetaClass(MetaClass metaClass) {
        return metadata.getClassNN(getEffectiveClass(metaClass.getJavaClass()));
    }

    /** The class the given one replaces (through @Extends), or null if it replaces none. */
    @Nullable
    public Class getOriginalClass(MetaClass extendedMetaClass) {
        Class<?> original = null;
        Class<?> c = extendedMetaClass.getJavaClass();
        Extends ext;
        while ((ext = c.getAnnotation(Extends.class)) != null) {
            original = ext.value();
            c = original;
        }
        return original;
    }

    @Nullable
    public MetaClass getOriginalMetaClass(MetaClass extendedMetaClass) {
        Class original = getOriginalClass(extendedMetaClass);
        return original == null ? null : metadata.getClass(original);
    }

    @Nullable
    public MetaClass getOriginalMetaClass(String extendedEntityName) {
        return getOriginalMetaClass(metadata.getClassNN(extendedEntityName));
    }

    /** The meta-class itself, or the one it replaces where it replaces one. */
    public MetaClass getOriginalOrThisMetaClass(MetaClass metaClass) {
        MetaClass original = getOriginalMetaClass(metaClass);
        return original != null ? original : metaClass;
    }
}
