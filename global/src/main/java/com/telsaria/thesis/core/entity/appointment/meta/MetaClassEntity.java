/*
 * A non-persistent wrapper that exposes a metadata class as a selectable entity whose string id is
 * the class name. setMetaClass sets both the wrapped class and that id. equals and hashCode depend
 * on the id alone, so two wrappers for the same class name are equal. The caption combines the
 * localized entity caption with the name.
 */
package com.telsaria.thesis.core.entity.appointment.meta;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.CubaEnhancingDisabled;

import java.util.UUID;

@MetaClass(name = "am$MetaClassEntity")
@NamePattern("#getCaption|id")
public class MetaClassEntity extends AbstractInstance implements Entity<String>, CubaEnhancingDisabled {
    private static final long serialVersionUID = 8146666965461630608L;

    private String id;

    private com.telsaria.chile.core.model.MetaClass metaClass;

    /**
     * No UUID identity; the string id from getId is the only key.
     */
    public UUID getUuid() {
        return null;
    }

    /**
     * Returns the metadata of MetaClassEntity itself, not the wrapped metaClass field.
     */
    @Override
    public com.telsaria.chile.core.model.MetaClass getMetaClass() {
        Metadata metadata = AppBeans.get("cuba_Metadata");
        return metadata.getSession().getClass(getClass());
    }

    /**
     * The argument must be non-null, because its name is read at once to become the id.
     */
    public void setMetaClass(com.telsaria.chile.core.model.MetaClass metaClass) {
        this.metaClass = metaClass;
        this.id = metaClass.getName();
    }

    /**
     * Example: a class named am$Appointment with caption Appointment yields
     * Appointment(am$Appointment); with no class set, the result is an empty string.
     */
    public String getCaption() {
        if (metaClass == null)
            return "";

        MessageTools messageTools = AppBeans.get("cuba_MessageTools");
        return messageTools.getEntityCaption(metaClass) + "(" + metaClass.getName() + ")";
    }

    @Override
    @MetaProperty
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // Falls back to the superclass form until a class is set.
        return metaClass == null ? super.toString() : metaClass.getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else {
            return obj instanceof MetaClassEntity && id.equals(((MetaClassEntity) obj).id);
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
