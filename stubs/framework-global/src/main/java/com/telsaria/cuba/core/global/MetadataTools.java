/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;

import java.lang.reflect.AnnotatedElement;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;
import javax.persistence.*;

/** Questions about the meta-model: persistent or not, system properties, property paths. */
@Component(MetadataTools.NAME)
public class MetadataTools {

    public static final String NAME = "cuba_MetadataTools";

    /** Properties every standard entity has. */
    public static final List<String> SYSTEM_PROPERTIES = Arrays.asList("id", "version", "createTs", "createdBy",
            "updateTs", "updatedBy", "deleteTs", "deletedBy");

    protected final Metadata metadata;

    /** The name of the main data store, the only one here. */
    public static final String MAIN_STORE = "_MAIN_";

    /** The data store of the entity's meta-class: the main store. */
    public String getStoreName(MetaClass metaClass) {
        return MAIN_STORE;
    }

    public MetadataTools(Metadata metadata) {
        this.metadata = metadata;
    }

    public boolean isPersistent(MetaClass metaClass) {
        Class<?> c = metaClass.getJavaClass();
        return c.isAnnotationPresent(Entity.class) || c.isAnnotationPresent(MappedSuperclass.class)
                || c.isAnnotationPresent(Embeddable.class);
    }

    public boolean isPersistent(Class<?> javaClass) {
        MetaClass metaClass = metadata.getClass(javaClass);
        return metaClass != null && isPersistent(metaClass);
    }

    /** Mapped to a column or relation of a persistent entity. */
    public boolean isPersistent(MetaProperty property) {
        AnnotatedElement e = property.getAnnotatedElement();
        if (e.isAnnotationPresent(Transient.class) || !isPersistent(property.getDomain())) {
            return false;
        }
        return e.isAnnotationPresent(Column.class) || e.isAnnotationPresent(Id.class)
                || e.isAnnotationPresent(ManyToOne.class) || e.isAnnotationPresent(OneToMany.class)
                || e.isAnnotationPresent(OneToOne.class) || e.isAnnotationPresent(ManyToMany.class)
                || e.isAnnotationPresent(Embedded.class) || e.isAnnotationPresent(EmbeddedId.class)
                || e.isAnnotationPresent(Version.class) || e.isAnnotationPresent(Lob.class);
    }

    /** Whether every property of the path is persistent. */
    public boolean isPersistent(MetaPropertyPath propertyPath) {
        for (MetaProperty property : propertyPath.getMetaProperties()) {
            if (!isPersistent(property)) {
                return false;
            }
        }
        return true;
    }

    public boolean isTransient(MetaProperty property) {
        return !isPersistent(property);
    }

    public boolean isSystem(MetaProperty property) {
        return SYSTEM_PROPERTIES.contains(property.getName());
    }

    public boolean isSystemLevel(MetaProperty property) {
        SystemLevel systemLevel = property.getAnnotatedElement().getAnnotation(SystemLevel.class);
        return systemLevel != null && systemLevel.value();
    }

    public boolean isSystemLevel(MetaClass metaClass) {
        SystemLevel systemLevel = metaClass.getJavaClass().getAnnotation(SystemLevel.class);
        return systemLevel != null && systemLevel.value();
    }

    public boolean isEmbedded(MetaProperty property) {
        return property.getAnnotatedElement().isAnnotationPresent(Embedded.class);
    }

    @Nullable
    public MetaPropertyPath resolveMetaPropertyPath(MetaClass metaClass, String propertyPath) {
        return metaClass.getPropertyPath(propertyPath);
    }

    /** The instance name of the entity (its name pattern applied). */
    public String getInstanceName(com.telsaria.chile.core.model.Instance instance) {
        return instance.getInstanceName();
    }

    /**
     * The properties the entity's @NamePattern shows (the list after '|'); with useOriginal, the pattern of the
     * original entity where this one extends another.
     */
    public java.util.Collection<MetaProperty> getNamePatternProperties(MetaClass metaClass) {
        return getNamePatternProperties(metaClass, false);
    }

    public java.util.Collection<MetaProperty> getNamePatternProperties(MetaClass metaClass, boolean useOriginal) {
        MetaClass source = metaClass;
        if (useOriginal) {
            MetaClass original = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
            if (original != null) {
                source = original;
            }
        }
        java.util.List<MetaProperty> result = new java.util.ArrayList<>();
        com.telsaria.chile.core.annotations.NamePattern pattern =
                source.getJavaClass().getAnnotation(com.telsaria.chile.core.annotations.NamePattern.class);
        if (pattern != null && pattern.value().indexOf('|') >= 0) {
            for (String name : pattern.value().substring(pattern.value().indexOf('|') + 1).split("[,\\s]+")) {
                MetaProperty property = metaClass.getProperty(name);
                if (property != null) {
                    result.add(property);
                }
            }
        }
        return result;
    }

    /** A value as shown to the user: an entity's instance name, an enum's caption, a datatype-formatted value. */
    @SuppressWarnings("unchecked")
    public String format(@Nullable Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof com.telsaria.chile.core.model.Instance) {
            return ((com.telsaria.chile.core.model.Instance) value).getInstanceName();
        }
        if (value instanceof Enum) {
            return AppBeans.get(Messages.class).getMessage((Enum) value);
        }
        com.telsaria.chile.core.datatypes.Datatype<Object> datatype =
                (com.telsaria.chile.core.datatypes.Datatype<Object>) com.telsaria.chile.core.datatypes.Datatypes.get(value.getClass());
        return datatype != null ? datatype.format(value) : value.toString();
    }

    /** A value of the property as shown to the user: formatted by the property's datatype where it has one. */
    @SuppressWarnings("unchecked")
    public String format(@Nullable Object value, MetaProperty property) {
        if (value == null) {
            return "";
        }
        if (property != null && property.getRange() != null && property.getRange().isDatatype()) {
            return property.getRange().asDatatype().format(value);
        }
        return format(value);
    }

    /** The meta-classes of the JPA entities (stored in tables of their own). */
    public java.util.Collection<MetaClass> getAllPersistentMetaClasses() {
        java.util.List<MetaClass> result = new java.util.ArrayList<>();
        for (MetaClass metaClass : metadata.getSession().getClasses()) {
            if (metaClass.getJavaClass().isAnnotationPresent(Entity.class)) {
                result.add(metaClass);
            }
        }
        return result;
    }

    /** The attributes (name to value) of an annotation among a meta-class's annotations; empty where absent. */
    public java.util.Map<String, Object> getMetaAnnotationAttributes(java.util.Map<String, Object> metaAnnotations,
                                                                      Class<? extends java.lang.annotation.Annotation> metaAnnotationClass) {
        java.util.Map<String, Object> attributes = new java.util.HashMap<>();
        Object annotation = metaAnnotations.get(metaAnnotationClass.getName());
        if (annotation instanceof java.lang.annotation.Annotation) {
            for (java.lang.reflect.Method method : metaAnnotationClass.getDeclaredMethods()) {
                try {
                    attributes.put(method.getName(), method.invoke(annotation));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return attributes;
    }
}
