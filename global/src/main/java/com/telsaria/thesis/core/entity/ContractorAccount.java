/*
 * Maps a contractor's account as an Account subtype in DF_CONTRACTOR_ACCOUNT and adds one lazily
 * loaded contractor reference. setContractor writes through the internal setter, which raises the
 * persistence change event and updates the value holder, and then calls propertyChanged only when
 * the value differs. The contractor lives both in its field and in _persistence_contractor_vh, and
 * the holder methods keep the two in step: reads take the holder's value, writes update both, and
 * an installed holder either fills the field or clears it.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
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
 * Declares a one-character string TYPE discriminator column for this hierarchy; rows of this class
 * carry "C".
 */
@NamePattern("%s|no")
@Entity(name = "df$ContractorAccount")
@Table(name = "DF_CONTRACTOR_ACCOUNT")
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING, length = 1)
@DiscriminatorValue("C")
public class ContractorAccount extends Account implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    private static final long serialVersionUID = 6570565439653976722L;

    /**
     * Lazy many-to-one on CONTRACTOR_ID; every access goes through the value holder below.
     */
    @JoinColumn(name = "CONTRACTOR_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Contractor contractor;

    public Contractor getContractor() {
        return _persistence_get_contractor();
    }

    /**
     * Calls propertyChanged only if InstanceUtils.propertyValueEquals finds the old value and the
     * re-read new value different.
     */
    public void setContractor(Contractor contractor) {
        Contractor __oldValue = getContractor();
        _persistence_set_contractor(contractor);
        String __property = "contractor";
        Contractor __oldEntityValue = null;
        Contractor __newEntityValue = getContractor();
        if (!InstanceUtils.propertyValueEquals(__oldValue, __newEntityValue)) {
            propertyChanged(__property, __oldValue, __newEntityValue);
        }
    }


    // Persistence Weaving Generated Code
    public ContractorAccount() {
        super();
    }

    public Object _persistence_post_clone() {
        // Besides the contractor holder, clones the bank, currency and indirectCalcBank holders,
        // which this class does not declare, so the clone's lazy loading never touches the
        // original's holders. Listener, fetch group, session and primary key are cleared on the
        // clone.
        super._persistence_post_clone();
        if (_persistence_contractor_vh != null) {
            _persistence_contractor_vh = (WeavedAttributeValueHolderInterface)_persistence_contractor_vh.clone();
        }
        if (_persistence_bank_vh != null) {
            _persistence_bank_vh = (WeavedAttributeValueHolderInterface)_persistence_bank_vh.clone();
        }
        if (_persistence_currency_vh != null) {
            _persistence_currency_vh = (WeavedAttributeValueHolderInterface)_persistence_currency_vh.clone();
        }
        if (_persistence_indirectCalcBank_vh != null) {
            _persistence_indirectCalcBank_vh = (WeavedAttributeValueHolderInterface)_persistence_indirectCalcBank_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject object) {
        // Returns a fresh empty ContractorAccount; the argument is ignored.
        return new ContractorAccount();
    }

    /**
     * Raw access for contractor only, with no fetch check or change event; every other name is
     * resolved by Account.
     */
    public Object _persistence_get(String propertyName) {
        if (propertyName == "contractor") {
            return contractor;
        }
        return super._persistence_get(propertyName);
    }

    public void _persistence_set(String propertyName, Object value) {
        if (propertyName == "contractor") {
            this.contractor = (Contractor) value;
            return;
        }
        super._persistence_set(propertyName, value);
    }

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_contractor_vh;

    /**
     * Wraps the current field in a new ValueHolder flagged as newly created, so the holder getter
     * syncs it.
     */
    protected void _persistence_initialize_contractor_vh() {
        if (_persistence_contractor_vh == null) {
            _persistence_contractor_vh = new ValueHolder(contractor);
            _persistence_contractor_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_contractor_vh() {
        _persistence_initialize_contractor_vh();
        if (_persistence_contractor_vh.isCoordinatedWithProperty()  || _persistence_contractor_vh.isNewlyWeavedValueHolder()) {
            Contractor contractor = _persistence_get_contractor();
            if (contractor != _persistence_contractor_vh.getValue()) {
                _persistence_set_contractor(contractor);
            }
        }
        return _persistence_contractor_vh;
    }

    /**
     * If the installed holder is instantiated, its value is copied into the field through the
     * setter when different; otherwise the field is nulled so reads go through the holder.
     */
    protected void _persistence_set_contractor_vh(WeavedAttributeValueHolderInterface valueHolder) {
    	this._persistence_contractor_vh = valueHolder;
        if (_persistence_contractor_vh.isInstantiated()) {
            Contractor contractor = _persistence_get_contractor();
            Object originalValue = ((org.eclipse.persistence.indirection.ValueHolderInterface)valueHolder).getValue();
            if (contractor != originalValue) {
                _persistence_set_contractor((Contractor)originalValue);
            }
        } else {
            contractor = null;
        }
    }

    /**
     * Reads take the holder's value, instantiated on demand, and store it back into the field.
     */
    protected Contractor _persistence_get_contractor() {
        _persistence_checkFetched("contractor");
        _persistence_initialize_contractor_vh();
        contractor = (Contractor) _persistence_contractor_vh.getValue();
        return contractor;
    }

    /**
     * The field is refreshed from the holder before the change event, so the reported old value is
     * current; then field and holder both take the new value.
     */
    protected void _persistence_set_contractor(Contractor value) {
        _persistence_checkFetchedForSet("contractor");
        _persistence_initialize_contractor_vh();
    	this.contractor = (Contractor) _persistence_contractor_vh.getValue();
        _persistence_propertyChange("contractor", this.contractor, value);
        this.contractor = value;
        _persistence_contractor_vh.setValue(value);
    }
}
