/*
 * Extends the workflow Assignment as entity ts$Assignment with a byMailActivity flag column and a
 * lazy many-to-one link to a substituted creator User, and registers the
 * ts_MailActivityEntityListener listener by name. The creator lives in an EclipseLink value
 * holder. Reads copy the holder's value into the field, writes update field and holder together,
 * and post-clone gives the copy its own holder. getDisplayUser and getHasAttachments return empty
 * defaults when TsPersistenceHelper says the attribute they depend on is not accessible.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.workflow.core.entity.Assignment;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Entity(name = "ts$Assignment")
@Extends(Assignment.class)
@Listeners("ts_MailActivityEntityListener")
@DiscriminatorValue("10")
public class TsAssignment extends Assignment implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    private static final long serialVersionUID = -4121230329253514729L;

    /**
     * New assignments start with false, though setByMailActivity(null) can still store null.
     */
    @Column(name = "BY_MAIL_ACTIVITY")
    protected Boolean byMailActivity = false;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_CREATOR_ID")
    protected User substitutedCreator;

    /**
     * Value holder for substitutedCreator; it is transient and XML-transient, so neither JPA nor
     * JAXB treats it as data.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_substitutedCreator_vh;

    public Boolean getByMailActivity() {
        return _persistence_get_byMailActivity();
    }

    public void setByMailActivity(Boolean byMailActivity) {
        Boolean oldValue = getByMailActivity();
        _persistence_set_byMailActivity(byMailActivity);
        Boolean newValue = getByMailActivity();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("byMailActivity", oldValue, newValue);
        }
    }

    public User getSubstitutedCreator() {
        return _persistence_get_substitutedCreator();
    }

    public void setSubstitutedCreator(User substitutedCreator) {
        User oldValue = getSubstitutedCreator();
        _persistence_set_substitutedCreator(substitutedCreator);
        User newValue = getSubstitutedCreator();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("substitutedCreator", oldValue, newValue);
        }
    }

    @Override
    public String getDisplayUser() {
        // When isPropertyAccessible reports "user" unavailable, an empty string is returned and
        // the superclass getter is never called.
        if (TsPersistenceHelper.isPropertyAccessible(this, "user")) {
            return super.getDisplayUser();
        } else {
            return "";
        }
    }

    @Override
    public Boolean getHasAttachments() {
        // Same guard on "attachments": an inaccessible attribute yields false instead of calling
        // the superclass.
        if (TsPersistenceHelper.isPropertyAccessible(this, "attachments")) {
            return super.getHasAttachments();
        } else {
            return false;
        }
    }

    // EclipseLink weaving support
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // The copied object still points at the source's holder, so it gets a cloned holder
        // instead. A null holder stays null and is created on first use.
        if (_persistence_substitutedCreator_vh != null) {
            _persistence_substitutedCreator_vh = (WeavedAttributeValueHolderInterface) _persistence_substitutedCreator_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject object) {
        return new TsAssignment();
    }

    @Override
    public Object _persistence_get(String s) {
        // Returns the raw field without the fetch check or holder lookup, so a creator that is not
        // yet loaded reads as whatever the field holds.
        if (s == "substitutedCreator") {
            return substitutedCreator;
        }
        if (s == "byMailActivity") {
            return byMailActivity;
        }
        return super._persistence_get(s);
    }

    @Override
    public void _persistence_set(String s, Object o) {
        if (s == "substitutedCreator") {
            substitutedCreator = (User) o;
            return;
        }
        if (s == "byMailActivity") {
            byMailActivity = (Boolean) o;
            return;
        }
        super._persistence_set(s, o);
    }

    /**
     * Creates the holder on first need, wrapping the current field value and flagging it as newly
     * created so that the next holder read syncs it with the field.
     */
    protected void _persistence_initialize_substitutedCreator_vh() {
        if (_persistence_substitutedCreator_vh == null) {
            _persistence_substitutedCreator_vh = new ValueHolder(substitutedCreator);
            _persistence_substitutedCreator_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_substitutedCreator_vh() {
        _persistence_initialize_substitutedCreator_vh();
        // For a coordinated or newly created holder, the property is read and, if that object
        // differs from the holder's value, written back through the tracked setter before the
        // holder is returned.
        if (_persistence_substitutedCreator_vh.isCoordinatedWithProperty()
                || _persistence_substitutedCreator_vh.isNewlyWeavedValueHolder()) {
            User user = _persistence_get_substitutedCreator();
            if (user != _persistence_substitutedCreator_vh.getValue()) {
                _persistence_set_substitutedCreator(user);
            }
        }
        return _persistence_substitutedCreator_vh;
    }

    protected void _persistence_set_substitutedCreator_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_substitutedCreator_vh = valueHolder;
        // When the holder is instantiated, its value is pushed into the field through the tracked
        // setter if it differs. When it is not, the field is set to null, and the next getter call
        // reads the value from the holder.
        if (valueHolder.isInstantiated()) {
            User user = _persistence_get_substitutedCreator();
            Object value = valueHolder.getValue();
            if (user != value) {
                _persistence_set_substitutedCreator((User) value);
            }
        } else {
            substitutedCreator = null;
        }
    }

    protected User _persistence_get_substitutedCreator() {
        _persistence_checkFetched("substitutedCreator");
        _persistence_initialize_substitutedCreator_vh();
        // Reading the holder's value refreshes the cached field, so field and holder agree after
        // every getter call.
        substitutedCreator = (User) _persistence_substitutedCreator_vh.getValue();
        return substitutedCreator;
    }

    protected void _persistence_set_substitutedCreator(User substitutedCreator) {
        _persistence_checkFetchedForSet("substitutedCreator");
        _persistence_initialize_substitutedCreator_vh();
        // The field is first loaded from the holder so the change event gets the current old value
        // rather than a stale field. Then the field and the holder both take the new value.
        this.substitutedCreator = (User) _persistence_substitutedCreator_vh.getValue();
        _persistence_propertyChange("substitutedCreator", this.substitutedCreator, substitutedCreator);
        this.substitutedCreator = substitutedCreator;
        _persistence_substitutedCreator_vh.setValue(substitutedCreator);
    }

    protected Boolean _persistence_get_byMailActivity() {
        _persistence_checkFetched("byMailActivity");
        return byMailActivity;
    }

    protected void _persistence_set_byMailActivity(Boolean byMailActivity) {
        // Fetch check, then change notice with the old field value, then assignment, in that
        // order.
        _persistence_checkFetchedForSet("byMailActivity");
        _persistence_propertyChange("byMailActivity", this.byMailActivity, byMailActivity);
        this.byMailActivity = byMailActivity;
    }
}
