/*
 * Holds a bank account's persisted fields (name, number, correspondent details, comment,
 * appointment and lazy links to a currency and two banks) and routes every read and write through
 * fetch checks, change notifications and, for the three links, value holders. Public getters call
 * the matching _persistence_get_ method, which checks that the attribute was fetched and, for a
 * link, reloads the field from its holder. Public setters read the old value, write through
 * _persistence_set_, and raise propertyChanged only when the stored value differs. The untyped
 * _persistence_get and _persistence_set methods bypass all of this and touch the fields directly.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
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
 * As a JPA mapped superclass it has no table of its own; its columns are mapped into the tables of
 * entities that extend it.
 */
@MappedSuperclass
public class Account extends StandardEntity implements PersistenceWeaved, PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced, PersistenceObject, PersistenceWeavedLazy {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as this value is left
     * unchanged.
     */
    private static final long serialVersionUID = -7748285094576472846L;

    public Account() {
    }

    @Column(name = "NAME", length = 200)
    protected String name;

    @Column(name = "CORRESPONDENT", length = 200)
    protected String correspondent;

	/**
	 * Lazy link: the value actually lives in _persistence_indirectCalcBank_vh, and this field is
	 * refreshed from it on each typed read.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "INDIRECT_CALC_BANK_ID")
	protected Bank indirectCalcBank;

    @Column(name = "NO", length = 20)
    protected String no;

    @Column(name = "CORRESPONDENT_NO", length = 20)
    protected String correspondentNo;

    @Column(name = "COMMENT_", length = 1000)
    protected String comment;

    @Column(name = "APPOINTMENT", length = 500)
    protected String appointment;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CURRENCY_ID")
    protected Currency currency;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BANK_ID")
    protected Bank bank;

    public String getNo() {
        return this._persistence_get_no();
    }

    /**
     * The old value is read through the getter, not the field, so a lazy or unfetched state is
     * resolved before the comparison.
     */
    public void setNo(String no) {
    	String prev = getNo();
        this._persistence_set_no(no);
        // Listeners are told only when the value really changed per
        // InstanceUtils.propertyValueEquals, so setting the same number twice fires once.
        if (!InstanceUtils.propertyValueEquals(prev, getNo()))
        	propertyChanged("no", prev, getNo());
    }

    public String getComment() {
        return this._persistence_get_comment();
    }

    public void setComment(String comment) {
    	String prev = getComment();
        this._persistence_set_comment(comment);
        if (!InstanceUtils.propertyValueEquals(prev, getComment()))
        	propertyChanged("comment", prev, getComment());
    }

    public Currency getCurrency() {
        return this._persistence_get_currency();
    }

    public void setCurrency(Currency currency) {
    	Currency prev = getCurrency();
        this._persistence_set_currency(currency);
        if (!InstanceUtils.propertyValueEquals(prev, getCurrency()))
        	propertyChanged("currency", prev, getCurrency());
    }

    public Bank getBank() {
        return this._persistence_get_bank();
    }

    public void setBank(Bank bank) {
    	Bank prev = getBank();
        this._persistence_set_bank(bank);
        if (!InstanceUtils.propertyValueEquals(prev, getBank()))
        	propertyChanged("bank", prev, getBank());
    }

    public String getCorrespondentNo() {
        return this._persistence_get_correspondentNo();
    }

    public void setCorrespondentNo(String correspondentNo) {
    	String prev = getCorrespondentNo();
        this._persistence_set_correspondentNo(correspondentNo);
        if (!InstanceUtils.propertyValueEquals(prev, getCorrespondentNo()))
        	propertyChanged("correspondentNo", prev, getCorrespondentNo());
    }

    public String getName() {
        return this._persistence_get_name();
    }

    public void setName(String name) {
    	String prev = getName();
        this._persistence_set_name(name);
        if (!InstanceUtils.propertyValueEquals(prev, getName()))
        	propertyChanged("name", prev, getName());
    }

    public String getCorrespondent() {
        return this._persistence_get_correspondent();
    }

    public void setCorrespondent(String correspondent) {
    	String prev = getCorrespondent();
        this._persistence_set_correspondent(correspondent);
        if (!InstanceUtils.propertyValueEquals(prev, getCorrespondent()))
        	propertyChanged("correspondent", prev, getCorrespondent());
    }

    public Bank getIndirectCalcBank() {
        return this._persistence_get_indirectCalcBank();
    }

    /**
     * The parameter is named bank, but it is stored in indirectCalcBank and reported under the
     * "indirectCalcBank" property name.
     */
    public void setIndirectCalcBank(Bank bank) {
    	Bank prev = getIndirectCalcBank();
        this._persistence_set_indirectCalcBank(bank);
        if (!InstanceUtils.propertyValueEquals(prev, getIndirectCalcBank()))
        	propertyChanged("indirectCalcBank", prev, getIndirectCalcBank());
    }

    public String getAppointment() {
        return this._persistence_get_appointment();
    }

    public void setAppointment(String appointment) {
    	String prev = getAppointment();
        this._persistence_set_appointment(appointment);
        if (!InstanceUtils.propertyValueEquals(prev, getAppointment()))
        	propertyChanged("appointment", prev, getAppointment());
    }

	/**
	 * Holder for the lazily loaded currency; it is transient and hidden from XML so it is neither
	 * stored nor serialized as data.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_currency_vh;
	/**
	 * Prepares a fresh copy after a shallow clone: each non-null link holder is cloned, so the
	 * copy and the original never share a holder object.
	 */
	@Override
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
		if (this._persistence_currency_vh != null) {
			this._persistence_currency_vh = (WeavedAttributeValueHolderInterface)this._persistence_currency_vh.clone();
		}
		if (this._persistence_bank_vh != null) {
			this._persistence_bank_vh = (WeavedAttributeValueHolderInterface)this._persistence_bank_vh.clone();
		}
		if (this._persistence_indirectCalcBank_vh != null) {
			this._persistence_indirectCalcBank_vh = (WeavedAttributeValueHolderInterface)this._persistence_indirectCalcBank_vh.clone();
		}

		// Listener, session, fetch group and primary key are cleared so the copy starts detached
		// from the original's tracking and identity.
		this._persistence_listener = null;
		this._persistence_session = null;
		this._persistence_fetchGroup = null;
		this._persistence_primaryKey = null;
		return this;
	}
	/**
	 * Returns a new empty Account and ignores the passed clone.
	 */
	@Override
	public Object _persistence_new(PersistenceObject clone) {
		return new Account();
	}
	/**
	 * Returns the raw field for a known attribute name with no fetch check, holder refresh or
	 * notification; a link field may therefore still hold a stale value. Any other name is passed
	 * up to StandardEntity.
	 */
	@Override
	public Object _persistence_get(String attributeName) {
		if (attributeName == "indirectCalcBank") {
			return indirectCalcBank;
		}
		if (attributeName == "bank") {
			return bank;
		}
		if (attributeName == "correspondentNo") {
			return correspondentNo;
		}
		if (attributeName == "name") {
			return name;
		}
		if (attributeName == "correspondent") {
			return correspondent;
		}
		if (attributeName == "comment") {
			return comment;
		}
		if (attributeName == "appointment") {
			return appointment;
		}
		if (attributeName == "currency") {
			return currency;
		}
		if (attributeName == "no") {
			return no;
		}
		return super._persistence_get(attributeName);
	}
	/**
	 * Writes the raw field for a known attribute name with no notification and without updating
	 * the link holders; value is cast to the field's type, so a wrong type throws
	 * ClassCastException. Any other name goes to StandardEntity.
	 */
	@Override
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "indirectCalcBank") {
			this.indirectCalcBank = (Bank)value;
			return;
		}
		if (attributeName == "bank") {
			this.bank = (Bank)value;
			return;
		}
		if (attributeName == "correspondentNo") {
			this.correspondentNo = (String)value;
			return;
		}
		if (attributeName == "name") {
			this.name = (String)value;
			return;
		}
		if (attributeName == "correspondent") {
			this.correspondent = (String)value;
			return;
		}
		if (attributeName == "comment") {
			this.comment = (String)value;
			return;
		}
		if (attributeName == "appointment") {
			this.appointment = (String)value;
			return;
		}
		if (attributeName == "currency") {
			this.currency = (Currency)value;
			return;
		}
		if (attributeName == "no") {
			this.no = (String)value;
			return;
		}
		super._persistence_set(attributeName, value);
	}

    /**
     * Every plain column accessor follows this pattern: the fetch check runs first, then the field
     * is read.
     */
    protected String _persistence_get_no() {

        _persistence_checkFetched("no");
        return no;
    }
    
    /**
     * The change hook receives the old field value and the new one before the field is
     * overwritten, so the old value is still available to it.
     */
    protected void _persistence_set_no(String no) {

        _persistence_checkFetchedForSet("no");
        _persistence_propertyChange(
            "no",
            this.no,
            no);
        this.no = no;
    }

	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_bank_vh;
	/**
	 * Creates the holder on first use, wrapping whatever the field holds right now, and flags it
	 * as newly created so _persistence_get_bank_vh syncs it.
	 */
	protected void _persistence_initialize_bank_vh() {
		if (_persistence_bank_vh == null) {
	        _persistence_bank_vh = new ValueHolder(bank);
		        _persistence_bank_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
    /**
     * Returns the bank holder, first making sure it exists and, if it is coordinated with the
     * property or newly created, that it agrees with the value the typed getter sees.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_bank_vh() {
		_persistence_initialize_bank_vh();

        if (_persistence_bank_vh.isCoordinatedWithProperty() || _persistence_bank_vh.isNewlyWeavedValueHolder()) {
        Bank currentAttributeValue = _persistence_get_bank();
        // Identity, not equals, is compared; only a different object reference triggers a rewrite
        // through the setter.
        if (currentAttributeValue != _persistence_bank_vh.getValue()){
            _persistence_set_bank(currentAttributeValue);
        }
		}

        return _persistence_bank_vh;
    }

    /**
     * Installs a holder from outside; the holder must not be null because isInstantiated is called
     * on it straight away.
     */
    protected void _persistence_set_bank_vh(WeavedAttributeValueHolderInterface bank_vh) {
		_persistence_bank_vh = bank_vh;
        // When the holder already has its value, the field is brought in line through the setter
        // so listeners see the change.
        if(_persistence_bank_vh.isInstantiated()) {
			Object currentAttributeValue = _persistence_get_bank();
            Object vhValue = _persistence_bank_vh.getValue();
			if (currentAttributeValue  != vhValue){
        	_persistence_set_bank((Bank)vhValue);
			}

        } else {
			// If the holder is still unloaded, the field is cleared so it cannot hold a stale
			// Bank; the next typed read takes the value from the holder.
			this.bank =null;
        }

    }
    
       
    /**
     * The holder is the source of truth: each read copies its value into the field, so the field
     * and the holder agree after every call.
     */
    protected Bank _persistence_get_bank() {
        _persistence_checkFetched("bank");
        _persistence_initialize_bank_vh();
        this.bank = (Bank)_persistence_bank_vh.getValue();
        return bank;
    }

    /**
     * Order matters: the field is first refreshed from the holder so the change hook gets the real
     * old value, then the field and the holder are both set to the new Bank.
     */
    protected void _persistence_set_bank(Bank bank) {
        _persistence_checkFetchedForSet("bank");
        _persistence_initialize_bank_vh();
        this.bank = (Bank)_persistence_bank_vh.getValue();
        _persistence_propertyChange(
            "bank",
            this.bank,
            bank);
        this.bank = bank;
        // Updating the holder last keeps it equal to the field; skipping it would let the next
        // read restore the old Bank.
        _persistence_bank_vh.setValue(bank);
    }
    
       
    protected String _persistence_get_correspondentNo() {

        _persistence_checkFetched("correspondentNo");
        return correspondentNo;
    }
    
    protected void _persistence_set_correspondentNo(String correspondentNo) {

        _persistence_checkFetchedForSet("correspondentNo");
        _persistence_propertyChange(
            "correspondentNo",
            this.correspondentNo,
            correspondentNo);
        this.correspondentNo = correspondentNo;
    }
    
       
    protected String _persistence_get_name() {

        _persistence_checkFetched("name");
        return name;
    }
    
    protected void _persistence_set_name(String name) {

        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange(
            "name",
            this.name,
            name);
        this.name = name;
    }
    
       
    protected String _persistence_get_correspondent() {

        _persistence_checkFetched("correspondent");
        return correspondent;
    }
    
    protected void _persistence_set_correspondent(String correspondent) {

        _persistence_checkFetchedForSet("correspondent");
        _persistence_propertyChange(
            "correspondent",
            this.correspondent,
            correspondent);
        this.correspondent = correspondent;
    }
    
       
    protected String _persistence_get_comment() {

        _persistence_checkFetched("comment");
        return comment;
    }
    
    protected void _persistence_set_comment(String comment) {

        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange(
            "comment",
            this.comment,
            comment);
        this.comment = comment;
    }
    
       
    protected String _persistence_get_appointment() {

        _persistence_checkFetched("appointment");
        return appointment;
    }
    
    protected void _persistence_set_appointment(String appointment) {

        _persistence_checkFetchedForSet("appointment");
        _persistence_propertyChange(
            "appointment",
            this.appointment,
            appointment);
        this.appointment = appointment;
    }
    
    
	/**
	 * Same first-use creation as for bank: the holder wraps the current currency field and is
	 * flagged as newly created.
	 */
	protected void _persistence_initialize_currency_vh() {
		if (_persistence_currency_vh == null) {
	        _persistence_currency_vh = new ValueHolder(currency);
		        _persistence_currency_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
    /**
     * Returns the currency holder, resyncing it through the typed setter when it is coordinated or
     * new and its value is a different object from what the getter returns.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_currency_vh() {
		_persistence_initialize_currency_vh();

        if (_persistence_currency_vh.isCoordinatedWithProperty() || _persistence_currency_vh.isNewlyWeavedValueHolder()) {
        Currency currentAttributeValue = _persistence_get_currency();
        if (currentAttributeValue != _persistence_currency_vh.getValue()){
            _persistence_set_currency(currentAttributeValue);
        }
		}

        return _persistence_currency_vh;
    }

    /**
     * Accepts a non-null currency holder; a loaded holder pushes its value into the field through
     * the setter, while an unloaded one clears the field.
     */
    protected void _persistence_set_currency_vh(WeavedAttributeValueHolderInterface currency_vh) {
		_persistence_currency_vh = currency_vh;
        if(_persistence_currency_vh.isInstantiated()) {
			Object currentAttributeValue = _persistence_get_currency();
            Object vhValue = _persistence_currency_vh.getValue();
			if (currentAttributeValue  != vhValue){
        	_persistence_set_currency((Currency)vhValue);
			}

        } else {
			this.currency =null;
        }

    }
    
       
    /**
     * Reads pass through the fetch check, then copy the holder's value into the currency field
     * before returning it.
     */
    protected Currency _persistence_get_currency() {
        _persistence_checkFetched("currency");
        _persistence_initialize_currency_vh();
        this.currency = (Currency)_persistence_currency_vh.getValue();
        return currency;
    }

    /**
     * The old currency reported to the change hook comes from the holder, not from a possibly
     * stale field; the field and the holder then both take the new value.
     */
    protected void _persistence_set_currency(Currency currency) {
        _persistence_checkFetchedForSet("currency");
        _persistence_initialize_currency_vh();
        this.currency = (Currency)_persistence_currency_vh.getValue();
        _persistence_propertyChange(
            "currency",
            this.currency,
            currency);
        this.currency = currency;
        _persistence_currency_vh.setValue(currency);
    }
    
    
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_indirectCalcBank_vh;
	/**
	 * First-use creation of the holder for the second bank link, wrapping the current field value
	 * and flagged as new.
	 */
	protected void _persistence_initialize_indirectCalcBank_vh() {
		if (_persistence_indirectCalcBank_vh == null) {
	        _persistence_indirectCalcBank_vh = new ValueHolder(indirectCalcBank);
		        _persistence_indirectCalcBank_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
    /**
     * Returns the holder for the second bank link, resyncing through the typed setter when the
     * holder is coordinated or new and holds a different object.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_indirectCalcBank_vh() {
		_persistence_initialize_indirectCalcBank_vh();

        if (_persistence_indirectCalcBank_vh.isCoordinatedWithProperty() || _persistence_indirectCalcBank_vh.isNewlyWeavedValueHolder()) {
        Bank currentAttributeValue = _persistence_get_indirectCalcBank();
        if (currentAttributeValue != _persistence_indirectCalcBank_vh.getValue()){
            _persistence_set_indirectCalcBank(currentAttributeValue);
        }
		}

        return _persistence_indirectCalcBank_vh;
    }

    /**
     * Installs the holder for the second bank link; the value is copied only if the holder is
     * loaded, otherwise the field is set to null.
     */
    protected void _persistence_set_indirectCalcBank_vh(WeavedAttributeValueHolderInterface indirectCalcBank_vh) {
		_persistence_indirectCalcBank_vh = indirectCalcBank_vh;
        if(_persistence_indirectCalcBank_vh.isInstantiated()) {
			Object currentAttributeValue = _persistence_get_indirectCalcBank();
            Object vhValue = _persistence_indirectCalcBank_vh.getValue();
			if (currentAttributeValue  != vhValue){
        	_persistence_set_indirectCalcBank((Bank)vhValue);
			}

        } else {
			this.indirectCalcBank =null;
        }

    }
    
       
    /**
     * The fetch check is keyed by "indirectCalcBank", the same name used by the public setter's
     * notification.
     */
    protected Bank _persistence_get_indirectCalcBank() {
        _persistence_checkFetched("indirectCalcBank");
        _persistence_initialize_indirectCalcBank_vh();
        this.indirectCalcBank = (Bank)_persistence_indirectCalcBank_vh.getValue();
        return indirectCalcBank;
    }

    /**
     * Mirrors _persistence_set_bank for the second link: refresh the old value from the holder,
     * notify, then write both the field and the holder.
     */
    protected void _persistence_set_indirectCalcBank(Bank indirectCalcBank) {
        _persistence_checkFetchedForSet("indirectCalcBank");
        _persistence_initialize_indirectCalcBank_vh();
        this.indirectCalcBank = (Bank)_persistence_indirectCalcBank_vh.getValue();
        _persistence_propertyChange(
            "indirectCalcBank",
            this.indirectCalcBank,
            indirectCalcBank);
        this.indirectCalcBank = indirectCalcBank;
        _persistence_indirectCalcBank_vh.setValue(indirectCalcBank);
    }
    
}
