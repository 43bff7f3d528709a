/*
 * Stores one command string paired with a synonym string, plus a global flag and an optional
 * lazily loaded link to a TsUser. Each public setter reads the old value through its getter,
 * writes through the matching protected _persistence_set_ method, then reads the value back. It
 * calls propertyChanged only when InstanceUtils.propertyValueEquals reports a difference. The
 * protected accessors call _persistence_checkFetched or _persistence_checkFetchedForSet before
 * they touch a field. The user attribute is also kept in a ValueHolder, which the protected user
 * accessors keep in step with the field.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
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
 * Voice command synonym
 */
@Entity(name = "ts$VoiceCommandSynonym")
@Table(name = "TS_VOICE_COMMAND_SYN")
@NamePattern("%s = %s|command,synonym")
public class VoiceCommandSynonym extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    static final long serialVersionUID = 2336710355256513002L;

    @Column(name = "COMMAND")
    protected String command;

    @Column(name = "SYNONYM_")
    protected String synonym;
    
    /**
     * New instances start with false, but the Boolean wrapper can still hold null after
     * setGlobal(null) or a null load.
     */
    @Column(name = "GLOBAL")
    protected Boolean global = false;

    /**
     * Reads go through _persistence_get_user, which copies the value from _persistence_user_vh
     * into this field rather than trusting the field as it stands.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected TsUser user;

    /**
     * The holder behind the lazy user link is neither a column nor part of XML output. It stays
     * null until _persistence_initialize_user_vh creates it on first access.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_user_vh;

    public String getCommand() {
        return _persistence_get_command();
    }

    public void setCommand(String command) {
        // The old value is read through the getter, not the field, so the fetch check runs and the
        // comparison sees the value actually in effect.
        String __prev = getCommand();
        _persistence_set_command(command);
        String __new = getCommand();
        // Listeners hear only real changes: setting "go" over "go" still writes the field but
        // fires no propertyChanged.
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("command", __prev, __new);
        }
    }

    public String getSynonym() {
        return _persistence_get_synonym();
    }

    public void setSynonym(String synonym) {
        String __prev = getSynonym();
        _persistence_set_synonym(synonym);
        String __new = getSynonym();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("synonym", __prev, __new);
        }
    }

    public Boolean getGlobal() {
        return _persistence_get_global();
    }

    public void setGlobal(Boolean global) {
        Boolean __prev = getGlobal();
        _persistence_set_global(global);
        Boolean __new = getGlobal();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("global", __prev, __new);
        }
    }

    public TsUser getUser() {
        return _persistence_get_user();
    }

    public void setUser(TsUser user) {
        // For user, getUser refreshes the field from the value holder first, so __prev is the
        // holder's current value and not a possibly stale field.
        TsUser __prev = getUser();
        _persistence_set_user(user);
        TsUser __new = getUser();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("user", __prev, __new);
        }
    }

    // Persistence weaving support

    @Override
    public Object _persistence_post_clone() {
        // After a shallow copy the clone would share the source's user holder, so the holder is
        // cloned. The listener, fetch group, session and primary key are also cleared so the copy
        // carries none of the source's tracking state.
        super._persistence_post_clone();
        if (_persistence_user_vh != null) {
            _persistence_user_vh = (WeavedAttributeValueHolderInterface) _persistence_user_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject object) {
        // Factory hook that returns a fresh empty instance; the argument is ignored.
        return new VoiceCommandSynonym();
    }

    @Override
    public Object _persistence_get(String attribute) {
        // Returns raw field values by attribute name, with no fetch check or change event; any
        // other name is passed to the superclass.
        if (attribute == "synonym") {
            return synonym;
        }
        if (attribute == "global") {
            return global;
        }
        if (attribute == "user") {
            return user;
        }
        if (attribute == "command") {
            return command;
        }
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        // Writes fields directly, with no fetch check, change event or holder update. A value of
        // the wrong type throws ClassCastException. For user only the field changes, and the next
        // _persistence_get_user overwrites it with the holder's value.
        if (attribute == "synonym") {
            synonym = (String) value;
            return;
        }
        if (attribute == "global") {
            global = (Boolean) value;
            return;
        }
        if (attribute == "user") {
            user = (TsUser) value;
            return;
        }
        if (attribute == "command") {
            command = (String) value;
            return;
        }
        super._persistence_set(attribute, value);
    }

    protected String _persistence_get_synonym() {
        _persistence_checkFetched("synonym");
        return synonym;
    }

    protected void _persistence_set_synonym(String synonym) {
        _persistence_checkFetchedForSet("synonym");
        // The change is reported with the old field value before the field is overwritten;
        // reversing these two lines would report the new value as the old one.
        _persistence_propertyChange("synonym", this.synonym, synonym);
        this.synonym = synonym;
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
     * Creates the holder only once, seeded with the current field value and flagged as newly
     * created; later calls leave an existing holder untouched.
     */
    protected void _persistence_initialize_user_vh() {
        if (_persistence_user_vh == null) {
            _persistence_user_vh = new ValueHolder(user);
            _persistence_user_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_user_vh() {
        _persistence_initialize_user_vh();
        // Syncs only when the holder is coordinated with the property or newly created. The user
        // read from the holder is written back through _persistence_set_user if it is a different
        // reference from getValue().
        if (_persistence_user_vh.isCoordinatedWithProperty() || _persistence_user_vh.isNewlyWeavedValueHolder()) {
            TsUser user = _persistence_get_user();
            if (user != _persistence_user_vh.getValue()) {
                _persistence_set_user(user);
            }
        }
        return _persistence_user_vh;
    }

    protected void _persistence_set_user_vh(WeavedAttributeValueHolderInterface valueHolder) {
        // The holder is assigned first, so the _persistence_get_user call below already reads from
        // the new holder.
        _persistence_user_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            TsUser user = _persistence_get_user();
            Object value = valueHolder.getValue();
            if (user != value) {
                _persistence_set_user((TsUser) value);
            }
        } else {
            // An uninstantiated holder leaves the field null, so the next read loads the value
            // from the holder.
            this.user = null;
        }
    }

    protected TsUser _persistence_get_user() {
        _persistence_checkFetched("user");
        _persistence_initialize_user_vh();
        // The holder is the source of truth: every read copies getValue() into the field, which
        // may trigger the lazy load, before returning it.
        user = (TsUser) _persistence_user_vh.getValue();
        return user;
    }

    protected void _persistence_set_user(TsUser user) {
        _persistence_checkFetchedForSet("user");
        _persistence_initialize_user_vh();
        // Refreshing the field from the holder first makes the change event carry the loaded old
        // value. Afterwards the new user goes into both the field and the holder, so the two stay
        // equal.
        this.user = (TsUser) _persistence_user_vh.getValue();
        _persistence_propertyChange("user", this.user, user);
        this.user = user;
        _persistence_user_vh.setValue(user);
    }

    protected String _persistence_get_command() {
        _persistence_checkFetched("command");
        return command;
    }

    protected void _persistence_set_command(String command) {
        _persistence_checkFetchedForSet("command");
        _persistence_propertyChange("command", this.command, command);
        this.command = command;
    }
}
