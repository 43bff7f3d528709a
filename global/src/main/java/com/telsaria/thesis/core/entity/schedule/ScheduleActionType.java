/*
 * Persists a schedule action type as four plain strings: a name, a screen id, an entity name and a
 * processor class name. Each public setter reads the old value through its getter, stores through
 * a _persistence_set_ method that runs the fetch-group check and change notification before
 * assigning, and calls propertyChanged only when the value read back differs. With no
 * relationships there is no value holder, so every read and write goes straight to the fields.
 */
package com.telsaria.thesis.core.entity.schedule;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * Mapped to table TM_SCHEDULE_ACTION_TYPE; the name pattern builds the instance name from the name
 * attribute, and the class is marked restorable and system level.
 */
@Entity(name = "tm$ScheduleActionType")
@Table(name = "TM_SCHEDULE_ACTION_TYPE")
@NamePattern("%s|name")
@EnableRestore
@SystemLevel
public class ScheduleActionType extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {
    static final long serialVersionUID = 6651960702230689566L;

    @Column(name = "NAME")
    protected String name;

    @Column(name = "SCREEN_ID")
    protected String screenId;

    @Column(name = "ENTITY_NAME")
    protected String entityName;

    /**
     * Stored only as text here; nothing in this class loads or checks the class it names.
     */
    @Column(name = "PROCESSOR_CLASS_NAME")
    protected String processorClassName;

    public String getName() {
        return _persistence_get_name();
    }

    /**
     * Writing the same name twice fires nothing the second time, since propertyValueEquals sees
     * old and new as equal; a change from null to a value does fire.
     */
    public void setName(String name) {
        String oldValue = getName();
        _persistence_set_name(name);
        String newValue = getName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("name", oldValue, newValue);
        }
    }

    public String getScreenId() {
        return _persistence_get_screenId();
    }

    public void setScreenId(String screenId) {
        String oldValue = getScreenId();
        _persistence_set_screenId(screenId);
        String newValue = getScreenId();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("screenId", oldValue, newValue);
        }
    }

    public String getEntityName() {
        return _persistence_get_entityName();
    }

    public void setEntityName(String entityName) {
        String oldValue = getEntityName();
        _persistence_set_entityName(entityName);
        String newValue = getEntityName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("entityName", oldValue, newValue);
        }
    }

    public String getProcessorClassName() {
        return _persistence_get_processorClassName();
    }

    public void setProcessorClassName(String processorClassName) {
        String oldValue = getProcessorClassName();
        _persistence_set_processorClassName(processorClassName);
        String newValue = getProcessorClassName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("processorClassName", oldValue, newValue);
        }
    }

    /**
     * Clears the listener, fetch group, session and primary key on the copy so it starts with none
     * of the source's tracking state.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Ignores its argument and returns a new, empty instance.
     */
    public Object _persistence_new(PersistenceObject object) {
        return new ScheduleActionType();
    }

    // Attribute names are interned, so identity comparison is used
    @Override
    public Object _persistence_get(String s) {
        // Direct field read with no fetch-group check; the order of the tests does not matter
        // because each name matches one field, and other names go to the superclass.
        if (s == "screenId") {
            return screenId;
        }
        if (s == "processorClassName") {
            return processorClassName;
        }
        if (s == "entityName") {
            return entityName;
        }
        if (s == "name") {
            return name;
        }
        return super._persistence_get(s);
    }

    @Override
    public void _persistence_set(String s, Object o) {
        // Direct assignment with no change notification; a non-String value fails the cast with
        // ClassCastException.
        if (s == "screenId") {
            screenId = (String) o;
            return;
        }
        if (s == "processorClassName") {
            processorClassName = (String) o;
            return;
        }
        if (s == "entityName") {
            entityName = (String) o;
            return;
        }
        if (s == "name") {
            name = (String) o;
            return;
        }
        super._persistence_set(s, o);
    }

    protected String _persistence_get_screenId() {
        // The fetch-group check runs before the field is returned, the same order used for the
        // other three attributes.
        _persistence_checkFetched("screenId");
        return screenId;
    }

    protected void _persistence_set_screenId(String screenId) {
        // The check and notification run before the assignment, so the notification sees the
        // previous screenId as old; the other three setters follow the same order.
        _persistence_checkFetchedForSet("screenId");
        _persistence_propertyChange("screenId", this.screenId, screenId);
        this.screenId = screenId;
    }

    protected String _persistence_get_processorClassName() {
        _persistence_checkFetched("processorClassName");
        return processorClassName;
    }

    protected void _persistence_set_processorClassName(String processorClassName) {
        _persistence_checkFetchedForSet("processorClassName");
        _persistence_propertyChange("processorClassName", this.processorClassName, processorClassName);
        this.processorClassName = processorClassName;
    }

    protected String _persistence_get_entityName() {
        _persistence_checkFetched("entityName");
        return entityName;
    }

    protected void _persistence_set_entityName(String entityName) {
        _persistence_checkFetchedForSet("entityName");
        _persistence_propertyChange("entityName", this.entityName, entityName);
        this.entityName = entityName;
    }

    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return name;
    }

    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }
}
