/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.model.impl.AbstractInstance;


import java.util.List;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.internal.weaving.RelationshipInfo;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Root of the persistent entities. It carries the members that EclipseLink weaving gives a root
 * entity (fetch-group tracking, change tracking, attribute access by name), which the project's
 * woven subclasses call and extend.
 */
@MappedSuperclass
public abstract class BaseGenericIdEntity<T> extends AbstractInstance implements Entity<T>, Cloneable,
        PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups,
        ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

    private static final long serialVersionUID = -8400641366148656528L;

    /** Not stored yet; carried across the tiers with the instance (the core clears it on a load and a stored commit). */
    @Transient
    protected boolean __new = true;

    /** Out of a persistence context; carried across the tiers with the instance. */
    @Transient
    protected boolean __detached;

    @Transient
    @XmlTransient
    protected transient Object _persistence_primaryKey;

    @Transient
    @XmlTransient
    protected transient CacheKey _persistence_cacheKey;

    @Transient
    @XmlTransient
    protected transient java.beans.PropertyChangeListener _persistence_listener;

    @Transient
    @XmlTransient
    protected transient Session _persistence_session;

    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;

    @Transient
    @XmlTransient
    protected transient boolean _persistence_shouldRefreshFetchGroup;

    @Transient
    @XmlTransient
    protected transient List<RelationshipInfo> _persistence_relationshipInfo;

    @Transient
    @XmlTransient
    protected transient Link _persistence_href;

    @Transient
    @XmlTransient
    protected transient ItemLinks _persistence_links;

    public abstract void setId(T id);

    /** Whether the instance has not been stored yet. */
    public boolean isNew() {
        return __new;
    }

    public void setNew(boolean isNew) {
        __new = isNew;
    }

    public boolean isDetached() {
        return __detached;
    }

    public void setDetached(boolean detached) {
        __detached = detached;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Object id = getId();
        return id != null && id.equals(((BaseGenericIdEntity<?>) o).getId());
    }

    @Override
    public int hashCode() {
        Object id = getId();
        return id != null ? id.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getName() + "-" + getId();
    }

    // --- attribute access by name (woven subclasses add their own attributes) ---

    @Override
    public Object _persistence_get(String attribute) {
        return null;
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
    }

    /**
     * The factory argument is ignored here, and the class's no-argument constructor is called by
     * reflection, so that constructor's body runs too (a BaseUuidEntity subclass, for one, gets a
     * fresh UUID). EclipseLink's woven method instead calls a constructor that takes the factory.
     */
    @Override
    public Object _persistence_new(PersistenceObject factory) {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Resets the clone's persistence state; subclasses reset their value holders too. */
    public Object _persistence_post_clone() {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    // --- PersistenceEntity ---

    @Override
    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }

    @Override
    public void _persistence_setId(Object id) {
        _persistence_primaryKey = id;
    }

    @Override
    public CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    @Override
    public void _persistence_setCacheKey(CacheKey cacheKey) {
        _persistence_cacheKey = cacheKey;
    }

    // --- change tracking ---

    @Override
    public java.beans.PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    @Override
    public void _persistence_setPropertyChangeListener(java.beans.PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    /** Reports a changed attribute to the persistence context's listener, if one is attached. */
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        if (_persistence_listener != null && oldValue != newValue) {
            _persistence_listener.propertyChange(new java.beans.PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    // --- fetch groups ---

    @Override
    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    @Override
    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        _persistence_fetchGroup = fetchGroup;
    }

    @Override
    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    @Override
    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        _persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    @Override
    public void _persistence_resetFetchGroup() {
    }

    @Override
    public Session _persistence_getSession() {
        return _persistence_session;
    }

    @Override
    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }

    @Override
    public boolean _persistence_isAttributeFetched(String attribute) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    /** Loads an attribute left out of the fetch group before it is read. */
    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    /** Loads an attribute left out of the fetch group before it is written. */
    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    // --- REST weaving ---

    @Override
    public List<RelationshipInfo> _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }

    @Override
    public void _persistence_setRelationships(List<RelationshipInfo> relationships) {
        _persistence_relationshipInfo = relationships;
    }

    @Override
    public Link _persistence_getHref() {
        return _persistence_href;
    }

    @Override
    public void _persistence_setHref(Link href) {
        _persistence_href = href;
    }

    @Override
    public ItemLinks _persistence_getLinks() {
        return _persistence_links;
    }

    @Override
    public void _persistence_setLinks(ItemLinks links) {
        _persistence_links = links;
    }

    /** The values of the entity's dynamic attributes by attribute code; null until they are loaded. */
    @Transient
    protected java.util.Map<String, CategoryAttributeValue> dynamicAttributes;

    public java.util.Map<String, CategoryAttributeValue> getDynamicAttributes() {
        return dynamicAttributes;
    }

    public void setDynamicAttributes(java.util.Map<String, CategoryAttributeValue> dynamicAttributes) {
        this.dynamicAttributes = dynamicAttributes;
    }

    /** A name starting with "+" reads the value of that dynamic attribute. */
    @Override
    @SuppressWarnings("unchecked")
    public <V> V getValue(String name) {
        if (com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils.isDynamicAttribute(name)) {
            // This stub returns null when the dynamic attributes are not loaded, whereas the
            // framework rejects the call with an IllegalStateException saying they must be loaded
            // explicitly.
            if (dynamicAttributes == null)
                return null;
            CategoryAttributeValue value = dynamicAttributes.get(
                    com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils.decodeAttributeCode(name));
            return value == null ? null : (V) value.getValue();
        }
        return super.getValue(name);
    }

    /** A name starting with "+" writes the value of that dynamic attribute (a new value of the code where there is none). */
    @Override
    public void setValue(String name, Object value, boolean checkEquals) {
        if (com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils.isDynamicAttribute(name)) {
            String code = com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils.decodeAttributeCode(name);
            // This stub creates the map when the dynamic attributes are not loaded, whereas the
            // framework throws an IllegalStateException. It also ignores checkEquals and reports
            // the change through propertyChanged even when the new value equals the old one, where
            // the framework reports only a value that actually changed.
            if (dynamicAttributes == null)
                dynamicAttributes = new java.util.HashMap<>();
            CategoryAttributeValue attributeValue = dynamicAttributes.get(code);
            Object oldValue = attributeValue == null ? null : attributeValue.getValue();
            if (attributeValue == null) {
                attributeValue = new CategoryAttributeValue();
                attributeValue.setCode(code);
                if (getId() instanceof java.util.UUID)
                    attributeValue.setEntityId((java.util.UUID) getId());
                dynamicAttributes.put(code, attributeValue);
            }
            attributeValue.setValue(value);
            propertyChanged(name, oldValue, value);
            return;
        }
        super.setValue(name, value, checkEquals);
    }
}
