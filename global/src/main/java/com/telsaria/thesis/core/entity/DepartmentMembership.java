/*
 * Stores one link between a user and a department as a row of plain ids: its own UUID key, a user
 * id and a department id, with no mapped relations. Getters and setters call persistence accessors
 * that first check the attribute belongs to the loaded fetch group. The setters also report the
 * change to a property change listener, if one is set. Besides that, the class holds EclipseLink's
 * per-instance state: cached primary key, cache key, session, fetch group and REST link data.
 * Cloning copies the fields and then drops this state.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.annotation.SystemLevel;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity(name = "df$DepartmentMembership")
@Table(name = "DF_DEPARTMENT_MEMBERSHIP")
@SystemLevel
public class DepartmentMembership implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
        PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
        PersistenceWeavedChangeTracking, PersistenceWeavedRest {

    private static final long serialVersionUID = -7084185823464406480L;

    /**
     * Primary key column; EclipseLink's cached key in _persistence_primaryKey is kept apart from
     * this field.
     */
    @Id
    @Column(name = "ID")
    protected UUID id;

    /**
     * Stored as bare UUIDs with no entity mapping, so no user or department object is ever loaded
     * with a membership.
     */
    @Column(name = "USER_ID")
    protected UUID userId;

    @Column(name = "DEPARTMENT_ID")
    protected UUID departmentId;

    public UUID getId() {
        return _persistence_get_id();
    }

    public void setId(UUID id) {
        _persistence_set_id(id);
    }

    public UUID getUserId() {
        return _persistence_get_userId();
    }

    public void setUserId(UUID userId) {
        _persistence_set_userId(userId);
    }

    public UUID getDepartmentId() {
        return _persistence_get_departmentId();
    }

    /**
     * Stores the department id; unlike Department, these setters raise no entity-level change
     * event, only the EclipseLink listener call.
     */
    public void setDepartmentId(UUID department) {
        _persistence_set_departmentId(department);
    }
    /**
     * After a shallow clone, cuts the copy loose from the original's listener, fetch group,
     * session and cached key.
     */
    public Object _persistence_post_clone() {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }
    /**
     * Object.clone copies each field value, so the copy shares the same UUID objects; any failure
     * is rethrown unchecked.
     */
    public java.lang.Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable exception){
            throw rethrow(exception);
        }
    }
    /**
     * Primary key held by EclipseLink, set and read only through the two methods that follow.
     */
    protected transient java.lang.Object _persistence_primaryKey;
    public java.lang.Object _persistence_getId() {return _persistence_primaryKey;}
    public void _persistence_setId(java.lang.Object id) {_persistence_primaryKey = id;}
    protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
    public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {return _persistence_cacheKey;}
    public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {_persistence_cacheKey = cacheKey;}
    protected transient PropertyChangeListener _persistence_listener;
    public java.lang.Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {return new DepartmentMembership();}
    /**
     * Unknown attribute names return null instead of failing; reads here skip the fetch-group
     * check.
     */
    public java.lang.Object _persistence_get(String attributeName) {
        if (attributeName == "departmentId") return this.departmentId;
        if (attributeName == "id") return this.id;
        if (attributeName == "userId") return this.userId;
        return null;
    }
    /**
     * Unknown names are silently ignored; a value of the wrong type fails with ClassCastException
     * from the cast.
     */
    public void _persistence_set(String attributeName, java.lang.Object value) {
        if (attributeName == "departmentId") { this.departmentId = (java.util.UUID) value; return;}
        if (attributeName == "id") { this.id = (java.util.UUID) value; return;}
        if (attributeName == "userId") { this.userId = (java.util.UUID) value; return;}
        return;
    }
    /**
     * Each getter checks the fetch group before returning the field.
     */
    public java.util.UUID _persistence_get_departmentId() {
        _persistence_checkFetched("departmentId");
        return this.departmentId;
    }
    /**
     * Each setter checks fetch state, reports the change, then assigns, so the event's old value
     * is still the field's current content.
     */
    public void _persistence_set_departmentId(java.util.UUID departmentId) {
        _persistence_checkFetchedForSet("departmentId");
        _persistence_propertyChange("departmentId", this.departmentId, departmentId);
        this.departmentId = departmentId;
    }
    public java.util.UUID _persistence_get_id() {
        _persistence_checkFetched("id");
        return this.id;
    }
    public void _persistence_set_id(java.util.UUID id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }
    public java.util.UUID _persistence_get_userId() {
        _persistence_checkFetched("userId");
        return this.userId;
    }
    public void _persistence_set_userId(java.util.UUID userId) {
        _persistence_checkFetchedForSet("userId");
        _persistence_propertyChange("userId", this.userId, userId);
        this.userId = userId;
    }
    public PropertyChangeListener _persistence_getPropertyChangeListener() {return _persistence_listener;}
    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {_persistence_listener = listener;}
    /**
     * An event is sent only when a listener is set and the two values are different references;
     * two distinct UUID objects holding the same value still produce an event.
     */
    public void _persistence_propertyChange(String property, java.lang.Object oldValue, java.lang.Object newValue) {
        if (_persistence_listener != null) {
            if (oldValue != newValue) {
                _persistence_listener.propertyChange(new java.beans.PropertyChangeEvent (this, property, oldValue, newValue));
            }
        }
    }
    protected transient Session _persistence_session;
    public Session _persistence_getSession() {return _persistence_session;}
    public void _persistence_setSession(Session session) {_persistence_session = session;}
    /**
     * Null means no partial load, so every attribute counts as fetched.
     */
    @javax.persistence.Transient
    @javax.xml.bind.annotation.XmlTransient
    protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
    public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {return _persistence_fetchGroup;}
    public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {_persistence_fetchGroup = fetchGroup;}
    /**
     * Flag kept for EclipseLink; it is only stored and returned here.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    public boolean _persistence_shouldRefreshFetchGroup() {return _persistence_shouldRefreshFetchGroup;}
    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;}
    /**
     * Does nothing for this entity.
     */
    public void _persistence_resetFetchGroup() {}
    public boolean _persistence_isAttributeFetched(String attribute) {
        return (_persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute));
    }
    /**
     * For an attribute outside the fetch group, hands the attribute to EclipseLink's
     * unfetched-attribute handling before the caller reads the field.
     */
    public void _persistence_checkFetched(java.lang.String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute((org.eclipse.persistence.queries.FetchGroupTracker)this, attribute);
        };
    }
    /**
     * Same check for writes, using EclipseLink's handling for setting an unfetched attribute.
     */
    public void _persistence_checkFetchedForSet(java.lang.String attribute) {
        if (!_persistence_isAttributeFetched(attribute)){
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet((org.eclipse.persistence.queries.FetchGroupTracker)this, attribute);
        };
    }
    /**
     * Relationship info and REST links are transient: they are only stored and returned here and
     * never persisted or serialized.
     */
    protected transient java.util.List _persistence_relationshipInfo;
    public java.util.List _persistence_getRelationships() {return _persistence_relationshipInfo;}
    public void _persistence_setRelationships(java.util.List relationships) {_persistence_relationshipInfo = relationships;}
    protected transient org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_href;
    public org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_getHref() {return _persistence_href;}
    public void _persistence_setHref(org.eclipse.persistence.internal.jpa.rs.metadata.model.Link href) {_persistence_href = href;}
    protected transient org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks _persistence_links;
    public org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks _persistence_getLinks() {return _persistence_links;}
    public void _persistence_setLinks(org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks links) {_persistence_links = links;}
    // Rethrows any throwable unchecked, so clone() needs no checked exception clause
    private static<T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
