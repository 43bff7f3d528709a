/*
 * A persistent lookup entity with a single name column of up to 50 characters, which also serves
 * as its display name through the name pattern. Public accessors go through protected
 * _persistence_* methods that check the attribute was fetched and report the change to the
 * persistence layer. The public setter then fires propertyChanged only when the value actually
 * changed.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Entity(name = "df$DocReceivingMethod")
@Table(name = "DF_DOC_RECEIVING_METHOD")
@NamePattern("%s|name")
@EnableRestore
@TrackEditScreenHistory
public class DocReceivingMethod extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {
    private static final long serialVersionUID = 5814979484099212479L;

    /**
     * Length 50 bounds the column; the "%s|name" pattern puts this value into the instance's
     * display name.
     */
    @Column(name = "name", length = 50)
    protected String name;

    public String getName() {
        return _persistence_get_name();
    }

    /**
     * The old and new values are both read back through the getter, so the fetched check applies
     * to each. Setting an equal value fires no propertyChanged event, though
     * _persistence_propertyChange is still called.
     */
    public void setName(String name) {
        String oldName = getName();
        _persistence_set_name(name);
        String newName = getName();
        if (!InstanceUtils.propertyValueEquals(oldName, newName)) {
            propertyChanged("name", oldName, newName);
        }
    }

    /**
     * Clearing the listener, fetch group, session and primary key means the copy carries none of
     * the source's persistence state.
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

    public Object _persistence_new(PersistenceObject object) {
        return new DocReceivingMethod();
    }

    // Attribute names are interned by the persistence provider, so identity comparison is used
    @Override
    public Object _persistence_get(String attribute) {
        if (attribute == "name") {
            return name;
        }
        // Names other than "name" fall through to the superclass, which handles the inherited
        // attributes.
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "name") {
            name = (String) value;
            return;
        }
        super._persistence_set(attribute, value);
    }

    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return name;
    }

    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        // The change is reported while this.name still holds the old value, so the event carries
        // both the old and the new value.
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }
}
