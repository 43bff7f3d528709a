/*
 * Groups ReassignmentEntityInfo items under a caption and a command id, with a selection flag. The
 * entity is non-persistent, and its setters fire property-change events only on real changes, the
 * same way ReassignmentEntityInfo does.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.HashSet;
import java.util.Set;

@MetaClass(name = "tm$ReassignmentGroup")
@SystemLevel
public class ReassignmentGroup extends AbstractNotPersistentEntity implements CubaEnhanced {

    /**
     * Defaults to true, so a new group starts selected.
     */
    @MetaProperty
    Boolean selected = true;
    /**
     * Starts as an empty set so items can be added without a null check. Membership uses
     * ReassignmentEntityInfo.equals and hashCode, so infos that differ only in excluded properties
     * such as roles or check collapse into one entry.
     */
    @MetaProperty
    Set<ReassignmentEntityInfo> infos = new HashSet<>();
    @MetaProperty
    String caption;
    @MetaProperty
    String commandId;

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        Boolean oldValue = getSelected();
        this.selected = selected;
        Boolean newValue = getSelected();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("selected", oldValue, newValue);
        }
    }

    public Set<ReassignmentEntityInfo> getInfos() {
        return infos;
    }

    public void setInfos(Set<ReassignmentEntityInfo> infos) {
        Set<ReassignmentEntityInfo> oldValue = getInfos();
        this.infos = infos;
        Set<ReassignmentEntityInfo> newValue = getInfos();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("infos", oldValue, newValue);
        }
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        String oldValue = getCaption();
        this.caption = caption;
        String newValue = getCaption();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("caption", oldValue, newValue);
        }
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        String oldValue = getCommandId();
        this.commandId = commandId;
        String newValue = getCommandId();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("commandId", oldValue, newValue);
        }
    }
}
