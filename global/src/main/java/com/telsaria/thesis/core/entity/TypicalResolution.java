/*
 * TypicalResolution is an organization-owned record holding a name, a large text and a global
 * flag, plus lazy many-to-one links to a creator user, a substituted creator user and an
 * Organization. The scalar attributes follow the same pattern throughout: the public setter reads
 * the old value, writes through a fetch-checked protected setter, and fires propertyChanged only
 * when the value actually changed. Each of the three references also has a value holder that is
 * created on first use, seeded from the field and kept in step with it. The protected getter
 * copies the holder's value into the field, and the protected setter updates both the field and
 * the holder. When the entity is cloned, each holder that already exists is cloned too, so the
 * copy and the original never share one.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * The instance name is formatted from the name attribute.
 */
@NamePattern("%s|name")
@Table(name = "DF_TYPICAL_RESOLUTION")
@Entity(name = "df$TypicalResolution")
@Listeners("thesis_BelongOrganizationEntityListener")
public class TypicalResolution extends StandardEntity implements BelongOrganization, PersistenceWeaved,
        PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking,
        CubaEnhanced {


    private static final long serialVersionUID = -2309145239569208699L;

    /**
     * Limited to 500 characters by the column definition.
     */
    @Column(name = "NAME", length = 500)
    protected String name;

    /**
     * Mapped as a large object, so the text is not bound by a column length.
     */
    @Lob
    @Column(name = "TEXT")
    protected String text;

    /**
     * No initializer, so this is null on a new instance until it is set.
     */
    @Column(name = "GLOBAL")
    protected Boolean global;

    /**
     * Loaded lazily: the field may not reflect the stored value until it is read through the
     * getter, which fetches it from the value holder.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CREATOR_ID")
    protected User creator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_CREATOR_ID")
    protected User substitutedCreator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    public void setName(String name) {
        String oldValue = getName();
        _persistence_set_name(name);
        String newValue = getName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("name", oldValue, newValue);
        }
    }

    public String getName() {
        return _persistence_get_name();
    }

    public void setText(String text) {
        String oldValue = getText();
        _persistence_set_text(text);
        String newValue = getText();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("text", oldValue, newValue);
        }
    }

    public String getText() {
        return _persistence_get_text();
    }

    public void setGlobal(Boolean global) {
        Boolean oldValue = getGlobal();
        _persistence_set_global(global);
        Boolean newValue = getGlobal();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("global", oldValue, newValue);
        }
    }

    public Boolean getGlobal() {
        return _persistence_get_global();
    }

    public void setCreator(User creator) {
        User oldValue = getCreator();
        _persistence_set_creator(creator);
        User newValue = getCreator();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("creator", oldValue, newValue);
        }
    }

    public User getCreator() {
        return _persistence_get_creator();
    }

    public void setSubstitutedCreator(User substitutedCreator) {
        User oldValue = getSubstitutedCreator();
        _persistence_set_substitutedCreator(substitutedCreator);
        User newValue = getSubstitutedCreator();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("substitutedCreator", oldValue, newValue);
        }
    }

    public User getSubstitutedCreator() {
        return _persistence_get_substitutedCreator();
    }

    /**
     * Implements the BelongOrganization contract and follows the same fire-only-on-change pattern
     * as the other setters.
     */
    @Override
    public void setOrganization(Organization organization) {
        Organization oldValue = getOrganization();
        _persistence_set_organization(organization);
        Organization newValue = getOrganization();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("organization", oldValue, newValue);
        }
    }

    @Override
    public Organization getOrganization() {
        return _persistence_get_organization();
    }

    protected Boolean _persistence_get_global() {
        _persistence_checkFetched("global");
        return global;
    }

    protected void _persistence_set_global(Boolean global) {
        _persistence_checkFetchedForSet("global");
        _persistence_propertyChange("global", this.global, global);
        this.global = global;
    }

    /**
     * Creates the holder only once, seeded with whatever the field holds at that moment. Marking
     * it newly created makes _persistence_get_organization_vh resynchronise it on its next call.
     */
    protected void _persistence_initialize_organization_vh() {
        if(_persistence_organization_vh == null) {
            _persistence_organization_vh = new ValueHolder(organization);
            _persistence_organization_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_organization_vh;

    /**
     * When the holder is coordinated with the property or newly created, the current value is read
     * through the getter. If that value is not the same object as the holder's value, it is
     * written back through the setter so the holder and field agree before the holder is handed
     * out.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_organization_vh() {
        _persistence_initialize_organization_vh();
        if(_persistence_organization_vh.isCoordinatedWithProperty() || _persistence_organization_vh.isNewlyWeavedValueHolder()) {
            Organization tempOrganization = _persistence_get_organization();
            if(tempOrganization != _persistence_organization_vh.getValue()) {
                _persistence_set_organization(tempOrganization);
            }
        }
        return _persistence_organization_vh;
    }

    /**
     * Replaces the holder outright. If the new holder is already instantiated, its value is pushed
     * into the field through the setter (firing a change) when it differs from the current value
     * by identity. Otherwise the field is nulled so the next getter takes its value from the
     * holder rather than from a stale field.
     */
    protected void _persistence_set_organization_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_organization_vh = valueHolder;
        if(valueHolder.isInstantiated()) {
            Organization tempOrganization = _persistence_get_organization();
            Organization newOrganization = (Organization)_persistence_organization_vh.getValue();
            if(tempOrganization != newOrganization) {
                _persistence_set_organization(newOrganization);
            }
        } else {
            organization = null;
        }
    }

    /**
     * The holder, not the field, is the source of truth: every read overwrites the field with the
     * holder's value before returning it.
     */
    protected Organization _persistence_get_organization() {
        _persistence_checkFetched("organization");
        _persistence_initialize_organization_vh();
        organization = (Organization)_persistence_organization_vh.getValue();
        return organization;
    }

    /**
     * The field is first refreshed from the holder so the change event reports the real current
     * value as old rather than a stale field. Example: the field is null, the holder has
     * organization A and B is set; the event reports A to B, and then both field and holder hold
     * B.
     */
    protected void _persistence_set_organization(Organization organization) {
        _persistence_checkFetchedForSet("organization");
        _persistence_initialize_organization_vh();
        this.organization = (Organization)_persistence_organization_vh.getValue();
        _persistence_propertyChange("organization", this.organization, organization);
        this.organization = organization;
        _persistence_organization_vh.setValue(organization);
    }

    /**
     * Scalar accessors need no holder; they only check fetch state and touch the field.
     */
    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return name;
    }

    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    /**
     * Same lazy holder creation as for organization, applied to the creator reference.
     */
    protected void _persistence_initialize_creator_vh() {
        if(_persistence_creator_vh == null) {
            _persistence_creator_vh = new ValueHolder(creator);
            _persistence_creator_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_creator_vh;

    /**
     * Resynchronises the creator holder with the property before returning it, by the same rule as
     * the organization holder.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_creator_vh() {
        _persistence_initialize_creator_vh();
        if(_persistence_creator_vh.isCoordinatedWithProperty() || _persistence_creator_vh.isNewlyWeavedValueHolder()) {
            User tempCreator = _persistence_get_creator();
            if(tempCreator != _persistence_creator_vh.getValue()) {
                _persistence_set_creator(tempCreator);
            }
        }
        return _persistence_creator_vh;
    }

    /**
     * An uninstantiated holder clears the creator field so the next read goes through the holder.
     */
    protected void _persistence_set_creator_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_creator_vh = valueHolder;
        if(valueHolder.isInstantiated()) {
            User tempCreator = _persistence_get_creator();
            User newCreator = (User)_persistence_creator_vh.getValue();
            if(tempCreator != newCreator) {
                _persistence_set_creator(newCreator);
            }
        } else {
            creator = null;
        }
    }

    /**
     * Overwrites the creator field from the holder on every read.
     */
    protected User _persistence_get_creator() {
        _persistence_checkFetched("creator");
        _persistence_initialize_creator_vh();
        creator = (User)_persistence_creator_vh.getValue();
        return creator;
    }

    /**
     * Refreshes the field from the holder before reporting the change, then writes field and
     * holder to the new user.
     */
    protected void _persistence_set_creator(User creator) {
        _persistence_checkFetchedForSet("creator");
        _persistence_initialize_creator_vh();
        this.creator = (User)_persistence_creator_vh.getValue();
        _persistence_propertyChange("creator", this.creator, creator);
        this.creator = creator;
        _persistence_creator_vh.setValue(creator);
    }

    /**
     * Holder for the substituted creator, created on first use from the current field value.
     */
    protected void _persistence_initialize_substitutedCreator_vh() {
        if(_persistence_substitutedCreator_vh == null) {
            _persistence_substitutedCreator_vh = new ValueHolder(substitutedCreator);
            _persistence_substitutedCreator_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_substitutedCreator_vh;

    /**
     * Same resynchronisation rule as the other two references, applied to the substituted creator.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_substitutedCreator_vh() {
        _persistence_initialize_substitutedCreator_vh();
        if(_persistence_substitutedCreator_vh.isCoordinatedWithProperty() || _persistence_substitutedCreator_vh.isNewlyWeavedValueHolder()) {
            User tempSubstitutedCreator = _persistence_get_substitutedCreator();
            if(tempSubstitutedCreator != _persistence_substitutedCreator_vh.getValue()) {
                _persistence_set_substitutedCreator(tempSubstitutedCreator);
            }
        }
        return _persistence_substitutedCreator_vh;
    }

    /**
     * Installs the holder for the substituted creator and pulls its value into the field only if
     * the holder is instantiated.
     */
    protected void _persistence_set_substitutedCreator_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_substitutedCreator_vh = valueHolder;
        if(valueHolder.isInstantiated()) {
            User tempSubstitutedCreator = _persistence_get_substitutedCreator();
            User newSubstitutedCreator = (User)_persistence_substitutedCreator_vh.getValue();
            if(tempSubstitutedCreator != newSubstitutedCreator) {
                _persistence_set_substitutedCreator(newSubstitutedCreator);
            }
        } else {
            substitutedCreator = null;
        }
    }

    /**
     * The substituted creator is always read from its holder, never from the field alone.
     */
    protected User _persistence_get_substitutedCreator() {
        _persistence_checkFetched("substitutedCreator");
        _persistence_initialize_substitutedCreator_vh();
        substitutedCreator = (User)_persistence_substitutedCreator_vh.getValue();
        return substitutedCreator;
    }

    /**
     * The old value in the change event comes from the holder, and afterwards the field and the
     * holder both hold the new user.
     */
    protected void _persistence_set_substitutedCreator(User substitutedCreator) {
        _persistence_checkFetchedForSet("substitutedCreator");
        _persistence_initialize_substitutedCreator_vh();
        this.substitutedCreator = (User)_persistence_substitutedCreator_vh.getValue();
        _persistence_propertyChange("substitutedCreator", this.substitutedCreator, substitutedCreator);
        this.substitutedCreator = substitutedCreator;
        _persistence_substitutedCreator_vh.setValue(substitutedCreator);
    }

    protected String _persistence_get_text() {
        _persistence_checkFetched("text");
        return text;
    }

    /**
     * Text is reported and stored like name; its large-object mapping does not change the access
     * pattern.
     */
    protected void _persistence_set_text(String text) {
        _persistence_checkFetchedForSet("text");
        _persistence_propertyChange("text", this.text, text);
        this.text = text;
    }

    /**
     * Each holder that exists is cloned so that changing a reference on the copy leaves the
     * original's holder untouched. Holders that are still null stay null and are created on first
     * access. Tracking state is then cleared as for any cloned entity.
     */
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if(this._persistence_creator_vh != null) {
            WeavedAttributeValueHolderInterface vh = this._persistence_creator_vh;
            this._persistence_creator_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)vh.clone();
        }
        if(this._persistence_organization_vh != null) {
            WeavedAttributeValueHolderInterface vh = this._persistence_organization_vh;
            this._persistence_organization_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)vh.clone();
        }
        if(this._persistence_substitutedCreator_vh != null) {
            WeavedAttributeValueHolderInterface vh = this._persistence_substitutedCreator_vh;
            this._persistence_substitutedCreator_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)vh.clone();
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /**
     * The factory argument is ignored; the new instance has all fields null and no value holders.
     */
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
        return new TypicalResolution();
    }

    /**
     * Returns raw fields. For the three references these can lag behind their holders, since only
     * the protected getters copy holder values into the fields.
     */
    public Object _persistence_get(String attributeName) {
        if(attributeName == "creator")
            return creator;
        if(attributeName == "global")
            return global;
        if(attributeName == "organization")
            return organization;
        if(attributeName == "name")
            return name;
        if(attributeName == "substitutedCreator")
            return substitutedCreator;
        if(attributeName == "text")
            return text;
        return super._persistence_get(attributeName);
    }

    /**
     * Writes only the field and leaves any holder unchanged. If a holder exists, the next
     * protected getter replaces this value with the holder's. A value of the wrong type throws
     * ClassCastException.
     */
    public void _persistence_set(String attributeName, Object attributeValue) {
        if(attributeName == "creator") {
            creator = (User)attributeValue;
            return;
        }
        if(attributeName == "global") {
            global = (Boolean)attributeValue;
            return;
        }
        if(attributeName == "organization") {
            organization = (Organization)attributeValue;
            return;
        }
        if(attributeName == "name") {
            name = (String)attributeValue;
            return;
        }
        if(attributeName == "substitutedCreator") {
            substitutedCreator = (User)attributeValue;
            return;
        }
        if(attributeName == "text") {
            text = (String)attributeValue;
            return;
        }
        super._persistence_set(attributeName, attributeValue);
    }
}
