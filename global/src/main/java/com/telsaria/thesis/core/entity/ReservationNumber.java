/*
 * JPA entity mapped to table DF_RESERVATION_NUMBER. It holds a number string, reserve and
 * registration dates, an integer state exposed as ReservNumberState, a comment, update and
 * soft-delete audit columns, and lazy references to other entities. Every public accessor goes
 * through a protected _persistence_get_/_persistence_set_ pair: the getter checks the fetch group,
 * and the setter records a persistence change before assigning. For lazy references, that pair
 * also keeps the plain field and its EclipseLink ValueHolder holding the same object. Public
 * setters then raise propertyChanged only when the value seen through the getter really differs.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.SoftDelete;
import com.telsaria.cuba.core.entity.Updatable;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.enums.ReservNumberState;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Table(name = "DF_RESERVATION_NUMBER")
@Entity(name = "df$ReservationNumber")
@NamePattern("%s|regNumber")
@Listeners("thesis_BelongOrganizationEntityListener")
public class ReservationNumber extends BaseCreatableUuidEntity implements Updatable, SoftDelete, BelongOrganization,
                                                                          PersistenceWeaved, PersistenceObject,
                                                                          PersistenceWeavedFetchGroups,
                                                                          PersistenceWeavedLazy,
                                                                          PersistenceWeavedChangeTracking,
                                                                          CubaEnhanced {
    private static final long serialVersionUID = -5494547042642229896L;

    /**
     * Lazy reference, read only through _persistence_get_officeFile, which loads it through
     * _persistence_officeFile_vh. Direct field reads elsewhere can see a stale or null value.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OFFICE_FILE_ID")
    protected OfficeFile officeFile;

    /**
     * Lazy many-to-one like officeFile, kept in step with _persistence_numerator_vh by its
     * _persistence_ accessors.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NUMERATOR_ID")
    protected Numerator numerator;

    /**
     * Stored in column NUMBER_, capped at 50 characters by the mapping. It is the property
     * NamePattern shows as the instance name.
     */
    @Column(name = "NUMBER_", length = 50)
    protected String regNumber = "";

    /**
     * TemporalType.DATE persists only the calendar date, so a time of day set here is not kept
     * after a save and reload.
     */
    @Column(name = "DATE_RESERV")
    @Temporal(TemporalType.DATE)
    protected Date dateReserv;

    /**
     * Also date-only. It is separate from dateReserv, so one row can carry both a reserve date and
     * a registration date.
     */
    @Column(name = "DATE_REGISTR")
    @Temporal(TemporalType.DATE)
    protected Date dateRegistr;

    /**
     * One-to-one lazy reference through SHORT_URL_ID, held alongside _persistence_shortUrl_vh.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SHORT_URL_ID")
    protected ShortUrl shortUrl;

    /**
     * One-to-one lazy reference to an Attachment. Because of the one-to-one mapping, one
     * attachment row is expected to belong to one reservation.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ATTACHMENT_ID")
    protected Attachment attachment;

    /**
     * Lazy many-to-one through DOC_ID, so several reservations may point at the same Doc.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_ID")
    protected Doc doc;

    /**
     * Persisted as the enum's integer id rather than the enum itself. New instances start at the
     * RESERVE id, so getState() is non-null until someone sets null.
     */
    @Column(name = "STATE")
    protected Integer state = ReservNumberState.RESERVE.getId();

    /**
     * Large text column. It is loaded like any basic attribute, subject to the fetch-group check
     * in _persistence_get_comment.
     */
    @Lob
    @Column(name = "COMMENT_")
    protected String comment;

    /**
     * Part of the Updatable contract. Each setter here only stores the value; nothing in this
     * class fills it automatically.
     */
    @Column(name = "UPDATE_TS")
    protected Date updateTs;

    @Column(name = "UPDATED_BY", length = 50)
    protected String updatedBy;

    /**
     * Soft-delete marker. isDeleted() depends only on whether this is non-null.
     */
    @Column(name = "DELETE_TS")
    protected Date deleteTs;

    @Column(name = "DELETED_BY", length = 50)
    protected String deletedBy;

    /**
     * Reference used by the BelongOrganization contract, with getter and setter overriding its
     * methods below.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    /**
     * Converts the stored id back to the enum. A null id returns null without calling fromId.
     */
    public ReservNumberState getState() {
        // _persistence_get_state runs twice here, so the fetch-group check also runs twice per
        // call.
        return _persistence_get_state() == null ? null : ReservNumberState.fromId(_persistence_get_state());
    }

    /**
     * Stores the enum's id. The before and after values are compared as enums, so the event
     * carries ReservNumberState values, not integers.
     */
    public void setState(ReservNumberState state) {
        ReservNumberState __prev = getState();
        _persistence_set_state(state == null ? null : state.getId());
        ReservNumberState __new = getState();
        // No event fires when the new id maps to the same state. For example, setting RESERVE on a
        // fresh instance leaves prev and new equal and stays silent.
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("state", __prev, __new);
        }
    }

    /**
     * Takes a raw id, which is useful when the id comes from storage or a form. The change is
     * still reported with enum values, resolved through fromId.
     */
    public void setState(Integer state) {
        ReservNumberState __prev = getState();
        _persistence_set_state(state);
        ReservNumberState __new = getState();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("state", __prev, __new);
        }
    }

    /**
     * Goes through the lazy accessor, so the first call may load the referenced row through the
     * value holder.
     */
    public OfficeFile getOfficeFile() {
        return _persistence_get_officeFile();
    }

    /**
     * The old value is read through the getter, which can trigger a lazy load before the change is
     * recorded. The persistence-level change is recorded inside _persistence_set_officeFile, while
     * propertyChanged is raised here only on a real difference.
     */
    public void setOfficeFile(OfficeFile officeFile) {
        com.telsaria.thesis.core.entity.OfficeFile __prev = getOfficeFile();
        _persistence_set_officeFile(officeFile);
        com.telsaria.thesis.core.entity.OfficeFile __new = getOfficeFile();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("officeFile", __prev, __new);
        }
    }

    public Numerator getNumerator() {
        return _persistence_get_numerator();
    }

    /**
     * Same pattern as setOfficeFile. Setting the same Numerator again records a persistence change
     * but raises no propertyChanged.
     */
    public void setNumerator(Numerator numerator) {
        com.telsaria.thesis.core.entity.Numerator __prev = getNumerator();
        _persistence_set_numerator(numerator);
        com.telsaria.thesis.core.entity.Numerator __new = getNumerator();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("numerator", __prev, __new);
        }
    }

    public String getRegNumber() {
        return _persistence_get_regNumber();
    }

    /**
     * Equality is judged by InstanceUtils.propertyValueEquals on the old and new strings. Setting
     * "A-1" twice fires propertyChanged once, on the first call.
     */
    public void setRegNumber(String regNumber) {
        String __prev = getRegNumber();
        _persistence_set_regNumber(regNumber);
        String __new = getRegNumber();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("regNumber", __prev, __new);
        }
    }

    public Date getDateReserv() {
        return _persistence_get_dateReserv();
    }

    /**
     * Compares Date values before and after. Whether two Dates with the same date but different
     * times count as equal is left to propertyValueEquals.
     */
    public void setDateReserv(Date dateReserv) {
        Date __prev = getDateReserv();
        _persistence_set_dateReserv(dateReserv);
        Date __new = getDateReserv();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("dateReserv", __prev, __new);
        }
    }

    public Date getDateRegistr() {
        return _persistence_get_dateRegistr();
    }

    public void setDateRegistr(Date dateRegistr) {
        Date __prev = getDateRegistr();
        _persistence_set_dateRegistr(dateRegistr);
        Date __new = getDateRegistr();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("dateRegistr", __prev, __new);
        }
    }

    public String getComment() {
        return _persistence_get_comment();
    }

    /**
     * Plain basic attribute. It has no value holder, so the setter only runs the fetch check, the
     * change record and the assignment.
     */
    public void setComment(String comment) {
        String __prev = getComment();
        _persistence_set_comment(comment);
        String __new = getComment();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("comment", __prev, __new);
        }
    }

    public Doc getDoc() {
        return _persistence_get_doc();
    }

    /**
     * Lazy reference setter. The old Doc is read through the value holder, so replacing an
     * unloaded reference may load it first.
     */
    public void setDoc(Doc doc) {
        com.telsaria.thesis.core.entity.Doc __prev = getDoc();
        _persistence_set_doc(doc);
        com.telsaria.thesis.core.entity.Doc __new = getDoc();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("doc", __prev, __new);
        }
    }

    public ShortUrl getShortUrl() {
        return _persistence_get_shortUrl();
    }

    /**
     * Same flow as the other lazy setters. The new ShortUrl is written both to the field and into
     * _persistence_shortUrl_vh.
     */
    public void setShortUrl(ShortUrl shortUrl) {
        ShortUrl __prev = getShortUrl();
        _persistence_set_shortUrl(shortUrl);
        ShortUrl __new = getShortUrl();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("shortUrl", __prev, __new);
        }
    }

    public Attachment getAttachment() {
        return _persistence_get_attachment();
    }

    /**
     * Same flow as the other lazy setters, for the Attachment held in _persistence_attachment_vh.
     */
    public void setAttachment(Attachment attachment) {
        Attachment __prev = getAttachment();
        _persistence_set_attachment(attachment);
        Attachment __new = getAttachment();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("attachment", __prev, __new);
        }
    }

    public Date getUpdateTs() {
        return _persistence_get_updateTs();
    }

    /**
     * Part of Updatable. The value is stored as given, and no timestamp is generated here.
     */
    public void setUpdateTs(Date updateTs) {
        Date __prev = getUpdateTs();
        _persistence_set_updateTs(updateTs);
        Date __new = getUpdateTs();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("updateTs", __prev, __new);
        }
    }

    public String getUpdatedBy() {
        return _persistence_get_updatedBy();
    }

    /**
     * Stored as a string of at most 50 characters by the column mapping.
     */
    public void setUpdatedBy(String updatedBy) {
        String __prev = getUpdatedBy();
        _persistence_set_updatedBy(updatedBy);
        String __new = getUpdatedBy();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("updatedBy", __prev, __new);
        }
    }

    public Date getDeleteTs() {
        return _persistence_get_deleteTs();
    }

    /**
     * Setting a non-null date makes isDeleted() true, and setting null makes it false again.
     * deletedBy is not touched by this call.
     */
    public void setDeleteTs(Date deleteTs) {
        Date __prev = getDeleteTs();
        _persistence_set_deleteTs(deleteTs);
        Date __new = getDeleteTs();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("deleteTs", __prev, __new);
        }
    }

    public String getDeletedBy() {
        return _persistence_get_deletedBy();
    }

    /**
     * Only records who deleted. It has no effect on isDeleted().
     */
    public void setDeletedBy(String deletedBy) {
        String __prev = getDeletedBy();
        _persistence_set_deletedBy(deletedBy);
        String __new = getDeletedBy();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("deletedBy", __prev, __new);
        }
    }

    /**
     * Derived only from deleteTs. For example, deletedBy set with deleteTs null still yields
     * false, and the result is never null.
     */
    @Override
    public Boolean isDeleted() {
        return _persistence_get_deleteTs() != null;
    }

    /**
     * Overrides the BelongOrganization getter and reads through the organization value holder,
     * which may load it lazily.
     */
    @Override
    public Organization getOrganization() {
        return _persistence_get_organization();
    }

    /**
     * Same change-detection pattern as the other lazy setters. The registered organization
     * listener is bound by name, and its code is not part of this class.
     */
    @Override
    public void setOrganization(Organization organization) {
        Organization __prev = getOrganization();
        _persistence_set_organization(organization);
        Organization __new = getOrganization();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("organization", __prev, __new);
        }
    }

    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_shortUrl_vh;

    /**
     * Value holder for numerator, null until first accessed or until one is installed by
     * _persistence_set_numerator_vh.
     */
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_numerator_vh;

    /**
     * Value holder for attachment, with the same life cycle as the other holders.
     */
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_attachment_vh;

    /**
     * Value holder for organization, with the same life cycle as the other holders.
     */
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_organization_vh;

    /**
     * Value holder for doc, with the same life cycle as the other holders.
     */
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_doc_vh;

    /**
     * Value holder for officeFile, with the same life cycle as the other holders.
     */
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_officeFile_vh;

    /**
     * Runs after an object copy to give the copy its own state. Each non-null value holder is
     * replaced by its clone, so loading or setting a reference on the copy does not change the
     * original's holder.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // Null holders are left null. The copy will then build its own holder lazily from its
        // field on first access.
        if (_persistence_shortUrl_vh != null) {
            _persistence_shortUrl_vh = (WeavedAttributeValueHolderInterface)_persistence_shortUrl_vh.clone();
        }
        if (_persistence_numerator_vh != null) {
            _persistence_numerator_vh = (WeavedAttributeValueHolderInterface)_persistence_numerator_vh.clone();
        }
        if (_persistence_attachment_vh != null) {
            _persistence_attachment_vh = (WeavedAttributeValueHolderInterface)_persistence_attachment_vh.clone();
        }
        if (_persistence_organization_vh != null) {
            _persistence_organization_vh = (WeavedAttributeValueHolderInterface)_persistence_organization_vh.clone();
        }
        if (_persistence_doc_vh != null) {
            _persistence_doc_vh = (WeavedAttributeValueHolderInterface)_persistence_doc_vh.clone();
        }
        if (_persistence_officeFile_vh != null) {
            _persistence_officeFile_vh = (WeavedAttributeValueHolderInterface)_persistence_officeFile_vh.clone();
        }
        // These inherited persistence fields are reset so the copy is not tied to the original's
        // change listener, fetch group, session or cached primary key.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * The factory argument is not used. A new instance always starts with the field defaults, such
     * as the RESERVE state id.
     */
    @Override
    public Object _persistence_new(PersistenceObject factory) {
        return new com.telsaria.thesis.core.entity.ReservationNumber();
    }

    /**
     * Generic read by attribute name. It returns the raw field without any fetch-group check or
     * value-holder lookup, so an unloaded lazy reference reads as whatever the field holds,
     * possibly null.
     */
    @Override
    public Object _persistence_get(String attributeName) {
        if (attributeName == "updatedBy") {
            return updatedBy;
        }
        if (attributeName == "shortUrl") {
            return shortUrl;
        }
        if (attributeName == "deletedBy") {
            return deletedBy;
        }
        if (attributeName == "numerator") {
            return numerator;
        }
        if (attributeName == "deleteTs") {
            return deleteTs;
        }
        if (attributeName == "regNumber") {
            return regNumber;
        }
        if (attributeName == "attachment") {
            return attachment;
        }
        if (attributeName == "dateRegistr") {
            return dateRegistr;
        }
        if (attributeName == "organization") {
            return organization;
        }
        if (attributeName == "dateReserv") {
            return dateReserv;
        }
        if (attributeName == "doc") {
            return doc;
        }
        if (attributeName == "comment") {
            return comment;
        }
        if (attributeName == "officeFile") {
            return officeFile;
        }
        if (attributeName == "state") {
            return state;
        }
        if (attributeName == "updateTs") {
            return updateTs;
        }
        // Names not handled here, such as the id or creation fields of the base class, fall back
        // to the superclass.
        return super._persistence_get(attributeName);
    }

    /**
     * Generic write by attribute name. It casts and assigns the raw field with no change record,
     * no propertyChanged and no value-holder update.
     */
    @Override
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "updatedBy") {
            this.updatedBy = (String) value;
            return;
        }
        if (attributeName == "shortUrl") {
            // Only the field changes here. If _persistence_shortUrl_vh already exists, the next
            // _persistence_get_shortUrl overwrites this field with the holder's value.
            this.shortUrl = (com.telsaria.thesis.core.entity.ShortUrl) value;
            return;
        }
        if (attributeName == "deletedBy") {
            this.deletedBy = (String) value;
            return;
        }
        if (attributeName == "numerator") {
            this.numerator = (com.telsaria.thesis.core.entity.Numerator) value;
            return;
        }
        if (attributeName == "deleteTs") {
            this.deleteTs = (Date) value;
            return;
        }
        if (attributeName == "regNumber") {
            this.regNumber = (String) value;
            return;
        }
        if (attributeName == "attachment") {
            this.attachment = (com.telsaria.workflow.core.entity.Attachment) value;
            return;
        }
        if (attributeName == "dateRegistr") {
            this.dateRegistr = (Date) value;
            return;
        }
        if (attributeName == "organization") {
            this.organization = (com.telsaria.thesis.core.entity.Organization) value;
            return;
        }
        if (attributeName == "dateReserv") {
            this.dateReserv = (Date) value;
            return;
        }
        if (attributeName == "doc") {
            this.doc = (com.telsaria.thesis.core.entity.Doc) value;
            return;
        }
        if (attributeName == "comment") {
            this.comment = (String) value;
            return;
        }
        if (attributeName == "officeFile") {
            this.officeFile = (com.telsaria.thesis.core.entity.OfficeFile) value;
            return;
        }
        if (attributeName == "state") {
            // A wrong value type fails with ClassCastException at these casts, since no conversion
            // is done.
            this.state = (Integer) value;
            return;
        }
        if (attributeName == "updateTs") {
            this.updateTs = (Date) value;
            return;
        }
        // Unknown names reach the superclass, where the base entity's own attributes are handled.
        super._persistence_set(attributeName, value);
    }

    /**
     * Basic-attribute getter: the fetch-group check runs first, then the field is returned as is.
     */
    protected String _persistence_get_updatedBy() {
        _persistence_checkFetched("updatedBy");
        return updatedBy;
    }

    /**
     * The order matters: the fetch check, then the change record with the old field value, then
     * the assignment. Assigning first would report the new value as both old and new.
     */
    protected void _persistence_set_updatedBy(String updatedBy) {
        _persistence_checkFetchedForSet("updatedBy");
        _persistence_propertyChange("updatedBy", this.updatedBy, updatedBy);
        this.updatedBy = updatedBy;
    }

    /**
     * Builds the holder from the current field value and flags it as newly created.
     * _persistence_get_shortUrl_vh uses that flag to decide on syncing.
     */
    protected void _persistence_initialize_shortUrl_vh() {
        if (_persistence_shortUrl_vh == null) {
            _persistence_shortUrl_vh = new org.eclipse.persistence.indirection.ValueHolder(shortUrl);
            _persistence_shortUrl_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Returns the holder after making sure it carries the same ShortUrl as the property.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_shortUrl_vh() {
        _persistence_initialize_shortUrl_vh();
        // Syncing happens when the holder is coordinated with the property or was just created. In
        // those cases the getter's value is written back through the setter if the holder returns
        // a different object.
        if ((_persistence_shortUrl_vh.isCoordinatedWithProperty()) || (_persistence_shortUrl_vh.isNewlyWeavedValueHolder())) {
            // keep the cached field in sync with the value holder
            com.telsaria.thesis.core.entity.ShortUrl shortUrl = _persistence_get_shortUrl();
            // Compares by reference, so an equal but distinct ShortUrl instance still counts as
            // different and goes through the setter.
            if (shortUrl != _persistence_shortUrl_vh.getValue()) {
                _persistence_set_shortUrl(shortUrl);
            }
        }
        return _persistence_shortUrl_vh;
    }

    /**
     * Installs a holder supplied from outside, for example when a row is being loaded.
     */
    protected void _persistence_set_shortUrl_vh(WeavedAttributeValueHolderInterface shortUrl_vh) {
        _persistence_shortUrl_vh = shortUrl_vh;
        // If the holder is already loaded, its value is pushed into the field through the setter,
        // which also records a change when the two differ.
        if (shortUrl_vh.isInstantiated()) {
            // keep the cached field in sync with the value holder
            com.telsaria.thesis.core.entity.ShortUrl shortUrl = _persistence_get_shortUrl();
            Object vhValue = shortUrl_vh.getValue();
            if (shortUrl != vhValue) {
                _persistence_set_shortUrl(((com.telsaria.thesis.core.entity.ShortUrl)vhValue));
            }
        } else {
            // For a holder that is not yet loaded, the field is cleared, so the next
            // _persistence_get_shortUrl pulls the value through the holder instead of keeping an
            // old one.
            shortUrl = null;
        }
    }

    /**
     * The holder is the source of truth here. The field is refreshed from getValue(), which may
     * load the reference, and then returned.
     */
    protected com.telsaria.thesis.core.entity.ShortUrl _persistence_get_shortUrl() {
        _persistence_checkFetched("shortUrl");
        _persistence_initialize_shortUrl_vh();
        // Assigning the field on every read keeps direct field access, as in _persistence_get,
        // close to the loaded value.
        shortUrl = ((com.telsaria.thesis.core.entity.ShortUrl) _persistence_shortUrl_vh.getValue());
        return shortUrl;
    }

    /**
     * Setter for a lazy reference. After the fetch check, the holder is created if missing.
     */
    protected void _persistence_set_shortUrl(com.telsaria.thesis.core.entity.ShortUrl shortUrl) {
        _persistence_checkFetchedForSet("shortUrl");
        _persistence_initialize_shortUrl_vh();
        // The field is first refreshed from the holder, so the change record below gets the really
        // loaded old value even if the field was cleared or stale.
        this.shortUrl = (com.telsaria.thesis.core.entity.ShortUrl)_persistence_shortUrl_vh.getValue();
        // Records the old-to-new change before either the field or the holder is overwritten.
        _persistence_propertyChange("shortUrl", this.shortUrl, shortUrl);
        this.shortUrl= shortUrl;
        // Both the field and the holder get the new value, so later reads through either path
        // agree.
        _persistence_shortUrl_vh.setValue(shortUrl);
    }

    /**
     * Basic getter with a fetch-group check, the same as for updatedBy.
     */
    protected String _persistence_get_deletedBy() {
        _persistence_checkFetched("deletedBy");
        return deletedBy;
    }

    /**
     * The same order as the other basic setters: check, record old and new, then assign.
     */
    protected void _persistence_set_deletedBy(String deletedBy) {
        _persistence_checkFetchedForSet("deletedBy");
        _persistence_propertyChange("deletedBy", this.deletedBy, deletedBy);
        this.deletedBy = deletedBy;
    }

    /**
     * Lazily creates the numerator holder from the field and marks it as newly created.
     */
    protected void _persistence_initialize_numerator_vh() {
        if (_persistence_numerator_vh == null) {
            _persistence_numerator_vh = new org.eclipse.persistence.indirection.ValueHolder(numerator);
            _persistence_numerator_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same sync rule as the shortUrl holder getter, applied to numerator.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_numerator_vh() {
        _persistence_initialize_numerator_vh();
        if ((_persistence_numerator_vh.isCoordinatedWithProperty()) || (_persistence_numerator_vh.isNewlyWeavedValueHolder())) {
            // keep the cached field in sync with the value holder
            com.telsaria.thesis.core.entity.Numerator numerator = _persistence_get_numerator();
            if (numerator != _persistence_numerator_vh.getValue()) {
                _persistence_set_numerator(numerator);
            }
        }
        return _persistence_numerator_vh;
    }

    /**
     * Installs a numerator holder. A loaded holder pushes its value into the field, and an
     * unloaded one clears the field so the next read goes through the holder.
     */
    protected void _persistence_set_numerator_vh(WeavedAttributeValueHolderInterface numerator_vh) {
        _persistence_numerator_vh = numerator_vh;
        if (numerator_vh.isInstantiated()) {
            // keep the cached field in sync with the value holder
            com.telsaria.thesis.core.entity.Numerator numerator = _persistence_get_numerator();
            Object vhValue = numerator_vh.getValue();
            if (numerator != vhValue) {
                _persistence_set_numerator(((com.telsaria.thesis.core.entity.Numerator)vhValue));
            }
        } else {
            numerator = null;
        }
    }

    /**
     * Reads numerator through its holder, which may load it, and caches the result in the field.
     */
    protected com.telsaria.thesis.core.entity.Numerator _persistence_get_numerator() {
        _persistence_checkFetched("numerator");
        _persistence_initialize_numerator_vh();
        numerator = ((com.telsaria.thesis.core.entity.Numerator) _persistence_numerator_vh.getValue());
        return numerator;
    }

    /**
     * Refreshes the old value from the holder, records the change, then updates both the field and
     * the holder.
     */
    protected void _persistence_set_numerator(com.telsaria.thesis.core.entity.Numerator numerator) {
        _persistence_checkFetchedForSet("numerator");
        _persistence_initialize_numerator_vh();
        this.numerator = (com.telsaria.thesis.core.entity.Numerator)_persistence_numerator_vh.getValue();
        _persistence_propertyChange("numerator", this.numerator, numerator);
        this.numerator= numerator;
        _persistence_numerator_vh.setValue(numerator);
    }

    /**
     * Plain getter for the soft-delete timestamp. isDeleted() goes through it, so it is subject to
     * the same fetch check.
     */
    protected Date _persistence_get_deleteTs() {
        _persistence_checkFetched("deleteTs");
        return deleteTs;
    }

    /**
     * A change recorded here is what makes the soft-delete state visible to persistence change
     * tracking.
     */
    protected void _persistence_set_deleteTs(Date deleteTs) {
        _persistence_checkFetchedForSet("deleteTs");
        _persistence_propertyChange("deleteTs", this.deleteTs, deleteTs);
        this.deleteTs = deleteTs;
    }

    /**
     * Fetch-checked read of the number string.
     */
    protected String _persistence_get_regNumber() {
        _persistence_checkFetched("regNumber");
        return regNumber;
    }

    /**
     * Records the old and new number before assigning. Both values are strings and may be null.
     */
    protected void _persistence_set_regNumber(String regNumber) {
        _persistence_checkFetchedForSet("regNumber");
        _persistence_propertyChange("regNumber", this.regNumber, regNumber);
        this.regNumber = regNumber;
    }

    /**
     * Lazily creates the attachment holder from the current field value.
     */
    protected void _persistence_initialize_attachment_vh() {
        if (_persistence_attachment_vh == null) {
            _persistence_attachment_vh = new org.eclipse.persistence.indirection.ValueHolder(attachment);
            _persistence_attachment_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same sync rule as the other holder getters, applied to attachment.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_attachment_vh() {
        _persistence_initialize_attachment_vh();
        if ((_persistence_attachment_vh.isCoordinatedWithProperty()) || (_persistence_attachment_vh.isNewlyWeavedValueHolder())) {
            // keep the cached field in sync with the value holder
            com.telsaria.workflow.core.entity.Attachment attachment = _persistence_get_attachment();
            if (attachment != _persistence_attachment_vh.getValue()) {
                _persistence_set_attachment(attachment);
            }
        }
        return _persistence_attachment_vh;
    }

    /**
     * Installs an attachment holder. A loaded holder is synced into the field, and an unloaded one
     * clears it.
     */
    protected void _persistence_set_attachment_vh(WeavedAttributeValueHolderInterface attachment_vh) {
        _persistence_attachment_vh = attachment_vh;
        if (attachment_vh.isInstantiated()) {
            // keep the cached field in sync with the value holder
            com.telsaria.workflow.core.entity.Attachment attachment = _persistence_get_attachment();
            Object vhValue = attachment_vh.getValue();
            if (attachment != vhValue) {
                _persistence_set_attachment(((com.telsaria.workflow.core.entity.Attachment)vhValue));
            }
        } else {
            attachment = null;
        }
    }

    /**
     * Reads attachment through its holder and caches the result in the field.
     */
    protected com.telsaria.workflow.core.entity.Attachment _persistence_get_attachment() {
        _persistence_checkFetched("attachment");
        _persistence_initialize_attachment_vh();
        attachment = ((com.telsaria.workflow.core.entity.Attachment) _persistence_attachment_vh.getValue());
        return attachment;
    }

    /**
     * Same order as the other lazy setters: refresh the old value, record the change, then write
     * the field and the holder.
     */
    protected void _persistence_set_attachment(com.telsaria.workflow.core.entity.Attachment attachment) {
        _persistence_checkFetchedForSet("attachment");
        _persistence_initialize_attachment_vh();
        this.attachment = (com.telsaria.workflow.core.entity.Attachment)_persistence_attachment_vh.getValue();
        _persistence_propertyChange("attachment", this.attachment, attachment);
        this.attachment= attachment;
        _persistence_attachment_vh.setValue(attachment);
    }

    protected Date _persistence_get_dateRegistr() {
        _persistence_checkFetched("dateRegistr");
        return dateRegistr;
    }

    /**
     * Basic setter: check, record the change, then assign the registration date.
     */
    protected void _persistence_set_dateRegistr(Date dateRegistr) {
        _persistence_checkFetchedForSet("dateRegistr");
        _persistence_propertyChange("dateRegistr", this.dateRegistr, dateRegistr);
        this.dateRegistr = dateRegistr;
    }

    /**
     * Lazily creates the organization holder from the field.
     */
    protected void _persistence_initialize_organization_vh() {
        if (_persistence_organization_vh == null) {
            _persistence_organization_vh = new org.eclipse.persistence.indirection.ValueHolder(organization);
            _persistence_organization_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same sync rule as the other holder getters, applied to organization.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_organization_vh() {
        _persistence_initialize_organization_vh();
        if ((_persistence_organization_vh.isCoordinatedWithProperty()) || (_persistence_organization_vh.isNewlyWeavedValueHolder())) {
            // keep the cached field in sync with the value holder
            com.telsaria.thesis.core.entity.Organization organization = _persistence_get_organization();
            if (organization != _persistence_organization_vh.getValue()) {
                _persistence_set_organization(organization);
            }
        }
        return _persistence_organization_vh;
    }

    /**
     * Installs an organization holder. A loaded holder is synced into the field, and an unloaded
     * one clears it for a later lazy read.
     */
    protected void _persistence_set_organization_vh(WeavedAttributeValueHolderInterface organization_vh) {
        _persistence_organization_vh = organization_vh;
        if (organization_vh.isInstantiated()) {
            // keep the cached field in sync with the value holder
            com.telsaria.thesis.core.entity.Organization organization = _persistence_get_organization();
            Object vhValue = organization_vh.getValue();
            if (organization != vhValue) {
                _persistence_set_organization(((com.telsaria.thesis.core.entity.Organization)vhValue));
            }
        } else {
            organization = null;
        }
    }

    /**
     * Reads organization through its holder. It backs both getOrganization and any holder syncing.
     */
    protected com.telsaria.thesis.core.entity.Organization _persistence_get_organization() {
        _persistence_checkFetched("organization");
        _persistence_initialize_organization_vh();
        organization = ((com.telsaria.thesis.core.entity.Organization) _persistence_organization_vh.getValue());
        return organization;
    }

    /**
     * Same order as the other lazy setters, for organization.
     */
    protected void _persistence_set_organization(com.telsaria.thesis.core.entity.Organization organization) {
        _persistence_checkFetchedForSet("organization");
        _persistence_initialize_organization_vh();
        this.organization = (com.telsaria.thesis.core.entity.Organization)_persistence_organization_vh.getValue();
        _persistence_propertyChange("organization", this.organization, organization);
        this.organization= organization;
        _persistence_organization_vh.setValue(organization);
    }

    protected Date _persistence_get_dateReserv() {
        _persistence_checkFetched("dateReserv");
        return dateReserv;
    }

    /**
     * Basic setter for the date-only reserve date.
     */
    protected void _persistence_set_dateReserv(Date dateReserv) {
        _persistence_checkFetchedForSet("dateReserv");
        _persistence_propertyChange("dateReserv", this.dateReserv, dateReserv);
        this.dateReserv = dateReserv;
    }

    /**
     * Lazily creates the doc holder from the field.
     */
    protected void _persistence_initialize_doc_vh() {
        if (_persistence_doc_vh == null) {
            _persistence_doc_vh = new org.eclipse.persistence.indirection.ValueHolder(doc);
            _persistence_doc_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same sync rule as the other holder getters, applied to doc.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_doc_vh() {
        _persistence_initialize_doc_vh();
        if ((_persistence_doc_vh.isCoordinatedWithProperty()) || (_persistence_doc_vh.isNewlyWeavedValueHolder())) {
            // keep the cached field in sync with the value holder
            com.telsaria.thesis.core.entity.Doc doc = _persistence_get_doc();
            if (doc != _persistence_doc_vh.getValue()) {
                _persistence_set_doc(doc);
            }
        }
        return _persistence_doc_vh;
    }

    /**
     * Installs a doc holder. A loaded holder is synced into the field, and an unloaded one clears
     * it.
     */
    protected void _persistence_set_doc_vh(WeavedAttributeValueHolderInterface doc_vh) {
        _persistence_doc_vh = doc_vh;
        if (doc_vh.isInstantiated()) {
            // keep the cached field in sync with the value holder
            com.telsaria.thesis.core.entity.Doc doc = _persistence_get_doc();
            Object vhValue = doc_vh.getValue();
            if (doc != vhValue) {
                _persistence_set_doc(((com.telsaria.thesis.core.entity.Doc)vhValue));
            }
        } else {
            doc = null;
        }
    }

    /**
     * Reads doc through its holder and caches the result in the field.
     */
    protected com.telsaria.thesis.core.entity.Doc _persistence_get_doc() {
        _persistence_checkFetched("doc");
        _persistence_initialize_doc_vh();
        doc = ((com.telsaria.thesis.core.entity.Doc) _persistence_doc_vh.getValue());
        return doc;
    }

    /**
     * Same order as the other lazy setters, for doc.
     */
    protected void _persistence_set_doc(com.telsaria.thesis.core.entity.Doc doc) {
        _persistence_checkFetchedForSet("doc");
        _persistence_initialize_doc_vh();
        this.doc = (com.telsaria.thesis.core.entity.Doc)_persistence_doc_vh.getValue();
        _persistence_propertyChange("doc", this.doc, doc);
        this.doc= doc;
        _persistence_doc_vh.setValue(doc);
    }

    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return comment;
    }

    /**
     * Basic setter for the large comment text.
     */
    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
    }

    /**
     * Lazily creates the officeFile holder from the field.
     */
    protected void _persistence_initialize_officeFile_vh() {
        if (_persistence_officeFile_vh == null) {
            _persistence_officeFile_vh = new org.eclipse.persistence.indirection.ValueHolder(officeFile);
            _persistence_officeFile_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same sync rule as the other holder getters, applied to officeFile.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_officeFile_vh() {
        _persistence_initialize_officeFile_vh();
        if ((_persistence_officeFile_vh.isCoordinatedWithProperty()) || (_persistence_officeFile_vh.isNewlyWeavedValueHolder())) {
            // keep the cached field in sync with the value holder
            com.telsaria.thesis.core.entity.OfficeFile officeFile = _persistence_get_officeFile();
            if (officeFile != _persistence_officeFile_vh.getValue()) {
                _persistence_set_officeFile(officeFile);
            }
        }
        return _persistence_officeFile_vh;
    }

    /**
     * Installs an officeFile holder. A loaded holder is synced into the field, and an unloaded one
     * clears it.
     */
    protected void _persistence_set_officeFile_vh(WeavedAttributeValueHolderInterface officeFile_vh) {
        _persistence_officeFile_vh = officeFile_vh;
        if (officeFile_vh.isInstantiated()) {
            // keep the cached field in sync with the value holder
            com.telsaria.thesis.core.entity.OfficeFile officeFile = _persistence_get_officeFile();
            Object vhValue = officeFile_vh.getValue();
            if (officeFile != vhValue) {
                _persistence_set_officeFile(((com.telsaria.thesis.core.entity.OfficeFile)vhValue));
            }
        } else {
            officeFile = null;
        }
    }

    /**
     * Reads officeFile through its holder and caches the result in the field.
     */
    protected com.telsaria.thesis.core.entity.OfficeFile _persistence_get_officeFile() {
        _persistence_checkFetched("officeFile");
        _persistence_initialize_officeFile_vh();
        officeFile = ((com.telsaria.thesis.core.entity.OfficeFile) _persistence_officeFile_vh.getValue());
        return officeFile;
    }

    /**
     * Same order as the other lazy setters, for officeFile.
     */
    protected void _persistence_set_officeFile(com.telsaria.thesis.core.entity.OfficeFile officeFile) {
        _persistence_checkFetchedForSet("officeFile");
        _persistence_initialize_officeFile_vh();
        this.officeFile = (com.telsaria.thesis.core.entity.OfficeFile)_persistence_officeFile_vh.getValue();
        _persistence_propertyChange("officeFile", this.officeFile, officeFile);
        this.officeFile= officeFile;
        _persistence_officeFile_vh.setValue(officeFile);
    }

    /**
     * Returns the raw integer id. Converting it to the enum is left to getState.
     */
    protected Integer _persistence_get_state() {
        _persistence_checkFetched("state");
        return state;
    }

    /**
     * Records the raw integer change. The public setState methods raise propertyChanged
     * separately, with enum values.
     */
    protected void _persistence_set_state(Integer state) {
        _persistence_checkFetchedForSet("state");
        _persistence_propertyChange("state", this.state, state);
        this.state = state;
    }

    /**
     * Fetch-checked read of the update timestamp.
     */
    protected Date _persistence_get_updateTs() {
        _persistence_checkFetched("updateTs");
        return updateTs;
    }

    /**
     * Basic setter: check, record the change, then assign the update timestamp.
     */
    protected void _persistence_set_updateTs(Date updateTs) {
        _persistence_checkFetchedForSet("updateTs");
        _persistence_propertyChange("updateTs", this.updateTs, updateTs);
        this.updateTs = updateTs;
    }

}
