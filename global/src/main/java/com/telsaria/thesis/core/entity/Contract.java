/*
 * Maps a contract document onto DF_CONTRACT as a subtype of Doc. It holds an active flag, two
 * notification flags, payment conditions, a liability period and a lazily loaded contact person.
 * Public getters and setters go through the _persistence_get_/_persistence_set_ accessors, which
 * run the fetch-group check and raise the persistence change event; each public setter then calls
 * propertyChanged only when the value really differs. The contact person lives both in its field
 * and in an EclipseLink value holder, and the holder methods keep the two in step so lazy loading
 * and change tracking see one value. copyFrom carries these attributes between contracts, and
 * getDetailedDescription builds a localized one-line caption from registration data, state and
 * comment.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Joined inheritance: a DF_CONTRACT row is linked to its parent row by CARD_ID = ID, and rows of
 * this subtype carry discriminator value 120. Both named entity listeners are registered for every
 * contract.
 */
@NamePattern("%s|descriptionIfLoaded")
@Listeners({"thesis_DocEntityListener", "thesis_ContractEntityListener"})
@Entity(name = "df$Contract")
@Table(name = "DF_CONTRACT")
@DiscriminatorValue("120")
@PrimaryKeyJoinColumn(name = "CARD_ID", referencedColumnName = "ID")
@EnableRestore
@TrackEditScreenHistory
public class Contract extends Doc implements HasDetailedDescription, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    private static final long serialVersionUID = -5123817208101500317L;

    // New contracts start active; copyFrom overwrites this with the source contract's value.
    @Column(name = "IS_ACTIVE")
    protected Boolean active = true;

    // Both notification flags start false and copyFrom never copies them, so a copy keeps its own
    // values.
    @Column(name = "NOTIFIED_CREATOR")
    protected Boolean notifiedCreator = false;

    @Column(name = "NOTIFIED_OWNER")
    protected Boolean notifiedOwner = false;

    // Stored as a large object, with 100000 as the declared column length.
    @Lob
    @Column(name = "PAYMENT_CONDITIONS", length = 100000)
    protected String paymentConditions;

    // Only the date part is mapped (TemporalType.DATE), so a time of day on the Date is not
    // stored; the same holds for liabilityEnd.
    @Temporal(TemporalType.DATE)
    @Column(name = "LIABILITY_START")
    protected Date liabilityStart;

    @Temporal(TemporalType.DATE)
    @Column(name = "LIABILITY_END")
    protected Date liabilityEnd;

    // Lazy many-to-one: reads and writes pass through _persistence_contactPerson_vh, so the
    // referenced person is loaded only when first read.
    @JoinColumn(name = "CONTACT_PERSON_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected ContactPerson contactPerson;

    @Override
    public void copyFrom(Doc srcDoc){
        // Hands the overload a new empty set, so callers that collect nothing still pass a
        // non-null set.
        copyFrom(srcDoc, new HashSet<com.telsaria.cuba.core.entity.Entity>());
    }

    // Copies inherited Doc state first, then the contract-only attributes, but only when the
    // source is itself a Contract; for any other Doc the contract fields keep their current
    // values.
    @Override
    public void copyFrom(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit, boolean copySignatures, boolean onlyLastAttachmentsVersion,
                         boolean useOriginalAttachmentCreatorAndCreateTs,
                         boolean copyAllVersionMainAttachment, boolean copyAttachments){
        super.copyFrom(srcDoc, toCommit, copySignatures, onlyLastAttachmentsVersion,
                useOriginalAttachmentCreatorAndCreateTs, copyAllVersionMainAttachment, copyAttachments);
        if (srcDoc instanceof Contract) {
            Contract src = (Contract) srcDoc;
            // Values go through the internal setters, so the persistence change event fires but
            // propertyChanged is not called, and the contact person reference is shared with the
            // source.
            _persistence_set_active(src._persistence_get_active());
            _persistence_set_paymentConditions(src._persistence_get_paymentConditions());
            _persistence_set_liabilityStart(src._persistence_get_liabilityStart());
            _persistence_set_liabilityEnd(src._persistence_get_liabilityEnd());
            _persistence_set_contactPerson(src._persistence_get_contactPerson());
        }
    }

    // When registered, the caption is kind name, registration number and registration date;
    // otherwise kind name plus number and date only where present. The localized state is appended
    // in brackets when includeState is set and the state is non-blank.
    @Override
    public String getDetailedDescription(Locale locale, boolean includeState, boolean includeShortInfo) {
        Messages messages = (Messages) AppBeans.get(Messages.NAME);
        // Dates use the locale's date pattern from Datatypes, and a new SimpleDateFormat is built
        // on each call.
        String dateFormat = Datatypes.getFormatStrings(locale).getDateFormat();

        String contractorName = "";
        String locState = getLocState(locale);

        String description;
        // BooleanUtils.isTrue treats a null registered flag as not registered.
        if (BooleanUtils.isTrue(getRegistered())) {
            description = contractorName + getDocKind().getName() + " " +
                    messages.getMessage(Contract.class, "notification.number", locale) + " " + getRegNo() + " " +
                    messages.getMessage(Contract.class, "notification.from", locale) + " " +
                    (new SimpleDateFormat(dateFormat).format(getRegDate())) +
                            (includeState && StringUtils.isNotBlank(locState) ? " [" + locState + "]": "");
        } else {
            // Each optional part carries its own spacing, so a blank number or null date drops
            // both label and value; with number 15 and no date the text is the kind name, a space,
            // the number label, a space, 15 and a trailing space.
            String contractNumberInfo = StringUtils.isBlank(getNumber()) ? "" : messages.getMessage(Contract.class, "notification.number", locale) + " " + getNumber() + " ";
            String contractDateInfo = getDate() == null ? "" : messages.getMessage(Contract.class, "notification.from", locale) + " " +
                    (new SimpleDateFormat(dateFormat).format(getDate()));
            description = contractorName + getDocKind().getName() + " " + contractNumberInfo + contractDateInfo +
                            (includeState && StringUtils.isNotBlank(locState) ? " [" + locState + "]" : "");
        }
        // The comment is appended only when requested and non-blank, and only if at least
        // MIN_SHORT_INFO_LENGTH characters remain under MAX_SUBJECT_LENGTH; otherwise the bare
        // description is returned.
        if (includeShortInfo && StringUtils.isNotBlank(getComment())) {
            int maxLength = MAX_SUBJECT_LENGTH;
            int length = description.length();
            // Example: with a limit of 100 and a 40-character description, commentLength is 60, so
            // the comment, with line breaks turned into spaces, is cut by StringUtils.abbreviate
            // to at most 60 characters, ending in "..." when longer.
            int commentLength = maxLength - length;
            if (commentLength < MIN_SHORT_INFO_LENGTH) return description;
            return description + " - " + StringUtils.abbreviate(StringUtils.replace(getComment(), "\n", " "), commentLength);
        }
        return description;
    }

    // Reads go through the fetch-group check, not the raw field.
    public Boolean getActive() {
        return _persistence_get_active();
    }

    // Captures the old value, writes through the internal setter (which raises the persistence
    // change event), re-reads, and calls propertyChanged only if InstanceUtils.propertyValueEquals
    // finds a difference; setting an equal value raises no propertyChanged.
    public void setActive(Boolean active) {
        Boolean __oldValue = getActive();
        _persistence_set_active(active);
        String __property = "active";
        Boolean __oldEntityValue = null;
        Boolean __newEntityValue = getActive();
        if (!InstanceUtils.propertyValueEquals(__oldValue, __newEntityValue)) {
            propertyChanged(__property, __oldValue, __newEntityValue);
        }
    }

    public Date getLiabilityEnd() {
        return _persistence_get_liabilityEnd();
    }

    // Same pattern as setActive: propertyChanged fires only on a real change.
    public void setLiabilityEnd(Date liabilityEnd) {
        Date __oldValue = getLiabilityEnd();
        _persistence_set_liabilityEnd(liabilityEnd);
        String __property = "liabilityEnd";
        Date __oldEntityValue = null;
        Date __newEntityValue = getLiabilityEnd();
        if (!InstanceUtils.propertyValueEquals(__oldValue, __newEntityValue)) {
            propertyChanged(__property, __oldValue, __newEntityValue);
        }
    }

    public Date getLiabilityStart() {
        return _persistence_get_liabilityStart();
    }

    // Same old-value, write, re-read and compare sequence as setActive.
    public void setLiabilityStart(Date liabilityStart) {
        Date __oldValue = getLiabilityStart();
        _persistence_set_liabilityStart(liabilityStart);
        String __property = "liabilityStart";
        Date __oldEntityValue = null;
        Date __newEntityValue = getLiabilityStart();
        if (!InstanceUtils.propertyValueEquals(__oldValue, __newEntityValue)) {
            propertyChanged(__property, __oldValue, __newEntityValue);
        }
    }

    public String getPaymentConditions() {
        return _persistence_get_paymentConditions();
    }

    // Same pattern; an equal string leaves propertyChanged uncalled.
    public void setPaymentConditions(String paymentConditions) {
        String __oldValue = getPaymentConditions();
        _persistence_set_paymentConditions(paymentConditions);
        String __property = "paymentConditions";
        String __oldEntityValue = null;
        String __newEntityValue = getPaymentConditions();
        if (!InstanceUtils.propertyValueEquals(__oldValue, __newEntityValue)) {
            propertyChanged(__property, __oldValue, __newEntityValue);
        }
    }

    public ContactPerson getContactPerson() {
        return _persistence_get_contactPerson();
    }

    // Here the new value also lands in the value holder and the re-read goes through it, so
    // propertyChanged compares against what the holder returns.
    public void setContactPerson(ContactPerson contactPerson) {
        ContactPerson __oldValue = getContactPerson();
        _persistence_set_contactPerson(contactPerson);
        String __property = "contactPerson";
        ContactPerson __oldEntityValue = null;
        ContactPerson __newEntityValue = getContactPerson();
        if (!InstanceUtils.propertyValueEquals(__oldValue, __newEntityValue)) {
            propertyChanged(__property, __oldValue, __newEntityValue);
        }
    }

    public Boolean getNotifiedCreator() {
        return _persistence_get_notifiedCreator();
    }

    // Same compare-then-notify pattern as the other setters.
    public void setNotifiedCreator(Boolean notifiedCreator) {
        Boolean __oldValue = getNotifiedCreator();
        _persistence_set_notifiedCreator(notifiedCreator);
        String __property = "notifiedCreator";
        Boolean __oldEntityValue = null;
        Boolean __newEntityValue = getNotifiedCreator();
        if (!InstanceUtils.propertyValueEquals(__oldValue, __newEntityValue)) {
            propertyChanged(__property, __oldValue, __newEntityValue);
        }
    }

    public Boolean getNotifiedOwner() {
        return _persistence_get_notifiedOwner();
    }

    // Same compare-then-notify pattern as the other setters.
    public void setNotifiedOwner(Boolean notifiedOwner) {
        Boolean __oldValue = getNotifiedOwner();
        _persistence_set_notifiedOwner(notifiedOwner);
        String __property = "notifiedOwner";
        Boolean __oldEntityValue = null;
        Boolean __newEntityValue = getNotifiedOwner();
        if (!InstanceUtils.propertyValueEquals(__oldValue, __newEntityValue)) {
            propertyChanged(__property, __oldValue, __newEntityValue);
        }
    }



    // Persistence Weaving Generated Code
    public Contract() {
        // No-argument constructor, also used by _persistence_new to make fresh instances.
        super();
    }

    public Object _persistence_post_clone() {
        // The superclass resets its own state first; then the clone gets its own copy of the
        // contact person holder, so lazy loading in the clone does not touch the original's
        // holder. Listener, fetch group, session and primary key are cleared so the clone is not
        // tied to the original's tracking.
        super._persistence_post_clone();
        if (_persistence_contactPerson_vh != null) {
            _persistence_contactPerson_vh = (WeavedAttributeValueHolderInterface)_persistence_contactPerson_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject object) {
        // Returns a fresh empty Contract; the argument is ignored.
        return new Contract();
    }

    // Raw access by name: no fetch check and no change event, and the contact person comes from
    // the field, not from its holder. Names not handled here fall through to Doc.
    public Object _persistence_get(String propertyName) {
        if (propertyName == "notifiedOwner") {
            return notifiedOwner;
        }
        if (propertyName == "liabilityEnd") {
            return liabilityEnd;
        }
        if (propertyName == "active") {
            return active;
        }
        if (propertyName == "paymentConditions") {
            return paymentConditions;
        }
        if (propertyName == "contactPerson") {
            return contactPerson;
        }
        if (propertyName == "notifiedCreator") {
            return notifiedCreator;
        }
        if (propertyName == "liabilityStart") {
            return liabilityStart;
        }
        return super._persistence_get(propertyName);
    }

    // Raw write by name with a cast, so a value of the wrong type throws ClassCastException; names
    // not handled here go to Doc.
    public void _persistence_set(String propertyName, Object value) {
        if (propertyName == "notifiedOwner") {
            this.notifiedOwner = (Boolean) value;
            return;
        }
        if (propertyName == "liabilityEnd") {
            this.liabilityEnd = (Date) value;
            return;
        }
        if (propertyName == "active") {
            this.active = (Boolean) value;
            return;
        }
        if (propertyName == "paymentConditions") {
            this.paymentConditions = (String) value;
            return;
        }
        if (propertyName == "contactPerson") {
            this.contactPerson = (ContactPerson) value;
            return;
        }
        if (propertyName == "notifiedCreator") {
            this.notifiedCreator = (Boolean) value;
            return;
        }
        if (propertyName == "liabilityStart") {
            this.liabilityStart = (Date) value;
            return;
        }
        super._persistence_set(propertyName, value);
    }

    // The fetch check runs before every read; every public getter takes this path.
    protected Boolean _persistence_get_notifiedOwner() {
        _persistence_checkFetched("notifiedOwner");
        return this.notifiedOwner;
    }

    // The change event gets the old value before the assignment, so listeners see both values.
    protected void _persistence_set_notifiedOwner(Boolean value) {
        _persistence_checkFetchedForSet("notifiedOwner");
        _persistence_propertyChange("notifiedOwner", this.notifiedOwner, value);
        this.notifiedOwner = value;
    }

    protected Date _persistence_get_liabilityEnd() {
        _persistence_checkFetched("liabilityEnd");
        return this.liabilityEnd;
    }

    protected void _persistence_set_liabilityEnd(Date value) {
        _persistence_checkFetchedForSet("liabilityEnd");
        _persistence_propertyChange("liabilityEnd", this.liabilityEnd, value);
        this.liabilityEnd = value;
    }

    protected Boolean _persistence_get_active() {
        _persistence_checkFetched("active");
        return this.active;
    }

    protected void _persistence_set_active(Boolean value) {
        _persistence_checkFetchedForSet("active");
        _persistence_propertyChange("active", this.active, value);
        this.active = value;
    }

    protected String _persistence_get_paymentConditions() {
        _persistence_checkFetched("paymentConditions");
        return this.paymentConditions;
    }

    protected void _persistence_set_paymentConditions(String value) {
        _persistence_checkFetchedForSet("paymentConditions");
        _persistence_propertyChange("paymentConditions", this.paymentConditions, value);
        this.paymentConditions = value;
    }

    // Neither persisted nor serialized to XML; holds the contact person for lazy loading and is
    // created on first use.
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_contactPerson_vh;

    // Wraps the current field value in a plain ValueHolder and marks it newly created, so the
    // holder getter knows to sync it.
    protected void _persistence_initialize_contactPerson_vh() {
        if (_persistence_contactPerson_vh == null) {
            _persistence_contactPerson_vh = new ValueHolder(contactPerson);
            _persistence_contactPerson_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    // Before returning the holder, pushes the field value into it when the holder is coordinated
    // with the property or newly created and its value differs.
    protected WeavedAttributeValueHolderInterface _persistence_get_contactPerson_vh() {
        _persistence_initialize_contactPerson_vh();
        if (_persistence_contactPerson_vh.isCoordinatedWithProperty()  || _persistence_contactPerson_vh.isNewlyWeavedValueHolder()) {
            ContactPerson contactPerson = _persistence_get_contactPerson();
            if (contactPerson != _persistence_contactPerson_vh.getValue()) {
                _persistence_set_contactPerson(contactPerson);
            }
        }
        return _persistence_contactPerson_vh;
    }

    // Installs a holder supplied by the persistence layer. If it already holds a value, that value
    // is written into the field through the setter when it differs; otherwise the field is cleared
    // so the next read goes through the holder and instantiates it.
    protected void _persistence_set_contactPerson_vh(WeavedAttributeValueHolderInterface valueHolder) {
    	this._persistence_contactPerson_vh = valueHolder;
        if (_persistence_contactPerson_vh.isInstantiated()) {
            ContactPerson contactPerson = _persistence_get_contactPerson();
            Object originalValue = ((org.eclipse.persistence.indirection.ValueHolderInterface)valueHolder).getValue();
            if (contactPerson != originalValue) {
                _persistence_set_contactPerson((ContactPerson)originalValue);
            }
        } else {
            contactPerson = null;
        }
    }

    // The holder is the source of truth: its value, instantiated on demand, is copied into the
    // field and returned.
    protected ContactPerson _persistence_get_contactPerson() {
        _persistence_checkFetched("contactPerson");
        _persistence_initialize_contactPerson_vh();
        contactPerson = (ContactPerson) _persistence_contactPerson_vh.getValue();
        return contactPerson;
    }

    // The field is refreshed from the holder first, so the change event reports the current old
    // value rather than a stale field; then field and holder both take the new value.
    protected void _persistence_set_contactPerson(ContactPerson value) {
        _persistence_checkFetchedForSet("contactPerson");
        _persistence_initialize_contactPerson_vh();
    	this.contactPerson = (ContactPerson) _persistence_contactPerson_vh.getValue();
        _persistence_propertyChange("contactPerson", this.contactPerson, value);
        this.contactPerson = value;
        _persistence_contactPerson_vh.setValue(value);
    }

    protected Boolean _persistence_get_notifiedCreator() {
        _persistence_checkFetched("notifiedCreator");
        return this.notifiedCreator;
    }

    // Same fetch check, change event and assignment order as the other flag setters.
    protected void _persistence_set_notifiedCreator(Boolean value) {
        _persistence_checkFetchedForSet("notifiedCreator");
        _persistence_propertyChange("notifiedCreator", this.notifiedCreator, value);
        this.notifiedCreator = value;
    }

    protected Date _persistence_get_liabilityStart() {
        _persistence_checkFetched("liabilityStart");
        return this.liabilityStart;
    }

    // Same fetch check, change event and assignment order as the other date setter.
    protected void _persistence_set_liabilityStart(Date value) {
        _persistence_checkFetchedForSet("liabilityStart");
        _persistence_propertyChange("liabilityStart", this.liabilityStart, value);
        this.liabilityStart = value;
    }
}
