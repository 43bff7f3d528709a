/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;

import java.lang.reflect.Field;

import javax.persistence.EmbeddedId;
import javax.persistence.Id;

import org.springframework.stereotype.Component;

/** Which attribute identifies an entity when it is referred to from elsewhere (dynamic attributes, links). */
@Component(ReferenceToEntitySupport.NAME)
public class ReferenceToEntitySupport {

    public static final String NAME = "cuba_ReferenceToEntitySupport";

    /** The name of the entity's primary key attribute (the field marked {@code @Id}/{@code @EmbeddedId}), else "id". */
    public String getPrimaryKeyForLoadingEntity(MetaClass metaClass) {
        for (Class<?> c = metaClass.getJavaClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(EmbeddedId.class)) {
                    return field.getName();
                }
            }
        }
        return "id";
    }
}
