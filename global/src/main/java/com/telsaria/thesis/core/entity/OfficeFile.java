/*
 * Persists an office file as a JPA entity holding a volume number, a date range, a sheet count, a
 * location, a comment, a stored display name, a required nomenclature, a numerator, an
 * organization, a creator and an integer-coded state. It also owns nomenclature relation rows and
 * transfer logs. Each public getter and setter goes through a protected
 * _persistence_get_/_persistence_set_ accessor, and each setter calls propertyChanged only when
 * the value read back differs from the old one. The numerator, nomenclature, organization and
 * substitutedCreator references are kept in step with EclipseLink value holders, and every read of
 * one of them copies the holder's value over its field. init fills in the creator and state on
 * construction, and _persistence_get/_persistence_set give raw field access by property name.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.enums.OfficeFileState;
import com.telsaria.thesis.core.global.TsPersistenceHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Дело
 */
@NamePattern("%s|displayedName")
@Table(name = "DF_OFFICE_FILE")
@Entity(name = "df$OfficeFile")
@Listeners({"thesis_BelongOrganizationEntityListener", "thesis_OfficeFileEntityListener"})
@EnableRestore
@TrackEditScreenHistory
public class OfficeFile extends StandardEntity implements BelongOrganization, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    private static final long serialVersionUID = -2165747322820092797L;

    // Runs through the bean lifecycle after construction, so it needs an active user session from
    // UserSessionSource. Both values go through the public setters, so the usual before-and-after
    // comparison and change notifications apply to them.
    @PostConstruct
    protected void init() {
        // Создателем дела назначается пользователь текущей сессии.
        setSubstitutedCreator(AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser());
        // New files start as ACTIVE. The enum is kept in the state column as its integer id
        // through setState.
        setState(OfficeFileState.ACTIVE);
    }

    // New instances default to "1". The value is text of up to 10 characters, and
    // getDisplayedNameWithoutYear places it right after the localized volume caption.
    @Column(name = "VOLUME_NO", length = 10)
    protected String volumeNo = "1";

    @Column(name = "DATE_FROM")
    @Temporal(TemporalType.DATE)
    protected Date dateFrom;

    @Column(name = "DATE_TO")
    @Temporal(TemporalType.DATE)
    protected Date dateTo;

    @Column(name = "SHEETS_QTY", length = 5)
    protected Integer sheetsQty;

    @Column(name = "LOCATION", length = 200)
    protected String location;

    // Large text column for free notes. @Lob decides the storage, and the length of 2000 sits
    // beside it in the mapping.
    @Lob
    @Column(name = "COMMENT_", length = 2000)
    protected String comment;

    // Stored name referenced by @NamePattern. getDisplayedNameWithoutYear builds its own string
    // and never writes this field.
    @Column(name = "DISPLAYED_NAME")
    protected String displayedName;

    // Required lazy reference (optional = false), always read through
    // _persistence_nomenclature_vh. Its instance name and index feed getDisplayedNameWithoutYear.
    // A new instance holds null here until a setter fills it.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "OFFICE_FILE_NOMENCLATURE_ID")
    protected OfficeFileNomenclature nomenclature;

    // Owned relation rows linked back through their officeFile field. Deleting the file cascades
    // to them, and a new instance starts with an empty list rather than null.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "officeFile")
    @OnDelete(DeletePolicy.CASCADE)
    @Composition
    protected List<OfficeFileNomenclatureRelation> nomenclatures = new ArrayList<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NUMERATOR_ID")
    protected Numerator numerator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_CREATOR_ID")
    protected User substitutedCreator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    // Raw integer id of an OfficeFileState. getState and setState convert between this id and the
    // enum.
    @Column(name = "STATE")
    protected Integer state;

    // Owned logs mapped by their officeFile field. Unlike nomenclatures, there is no delete policy
    // and no initial list, so this is null on a new instance until it is set or loaded.
    @Composition
    @OneToMany(mappedBy = "officeFile")
    protected List<OfficeFileTransferLog> transferLogs;


    // Builds a name from the nomenclature and the volume, returning null when
    // TsPersistenceHelper.getIfAccessible yields null for nomenclature. The related list marks
    // nomenclature and volumeNo as the properties this value depends on.
    @MetaProperty(related = {"nomenclature", "volumeNo"})
    public String getDisplayedNameWithoutYear() {
        if (TsPersistenceHelper.getIfAccessible(this, "nomenclature") != null) {
            Messages messages = AppBeans.get(Messages.NAME);
            // The index part starts with a space and an opening bracket, followed by the caption
            // from the message pack and then the raw volume number.
            String index = " (" + messages.getMessage(OfficeFile.class, "OfficeFile.volumeNoCaption") + _persistence_get_volumeNo();
            // The nomenclature's own index is appended after a dash only when it is non-empty.
            // StringUtils.isEmpty treats null as empty, so a null index adds nothing.
            index += StringUtils.isEmpty(_persistence_get_nomenclature().getIndex())
                    ? ""
                    : "-" + _persistence_get_nomenclature().getIndex();
            index += ")";
            String displayedName = _persistence_get_nomenclature().getInstanceName();

            // The pattern is read from the application property on every call. A blank or missing
            // value falls back to "{1} {0}", which puts the nomenclature name before the index
            // part.
            String pattern  = AppContext.getProperty("thesis.officeFile.namePattern");
            if (StringUtils.isBlank(pattern)) {
                pattern  = "{1} {0}";
            }
            MessageFormat fmt = new MessageFormat(pattern);
            // {0} is the index part and {1} is the nomenclature name. Example: with volume "2",
            // index "05", name "Contracts" and caption C, the default pattern gives "Contracts
            // (C2-05)", with two spaces because the index part already begins with one. In a
            // custom pattern, MessageFormat treats single quotes as quoting characters.
            return fmt.format(new Object[] {index, displayedName});
        }
        return null;
    }

    public String getDisplayedName() {
        return _persistence_get_displayedName();
    }

    // Reads the value through the getter both before and after the write, so the comparison sees
    // what is actually stored. propertyChanged runs only when InstanceUtils.propertyValueEquals
    // reports a difference. Setting an equal value still passes through
    // _persistence_propertyChange inside the inner setter.
    public void setDisplayedName(String displayedName) {
        String oldValue = getDisplayedName();
        _persistence_set_displayedName(displayedName);
        String newValue = getDisplayedName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("displayedName", oldValue, newValue);
        }
    }

    public Date getDateFrom() {
        return _persistence_get_dateFrom();
    }

    // Same before-and-after comparison as setDisplayedName, applied to the start date. The column
    // keeps only the date part (TemporalType.DATE).
    public void setDateFrom(Date dateFrom) {
        Date oldValue = getDateFrom();
        _persistence_set_dateFrom(dateFrom);
        Date newValue = getDateFrom();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("dateFrom", oldValue, newValue);
        }
    }

    public Date getDateTo() {
        return _persistence_get_dateTo();
    }

    // End-date counterpart of setDateFrom. Nothing here checks dateTo against dateFrom.
    public void setDateTo(Date dateTo) {
        Date oldValue = getDateTo();
        _persistence_set_dateTo(dateTo);
        Date newValue = getDateTo();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("dateTo", oldValue, newValue);
        }
    }

    public Integer getSheetsQty() {
        return _persistence_get_sheetsQty();
    }

    public void setSheetsQty(Integer sheetsQty) {
        Integer oldValue = getSheetsQty();
        _persistence_set_sheetsQty(sheetsQty);
        Integer newValue = getSheetsQty();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("sheetsQty", oldValue, newValue);
        }
    }

    public String getLocation() {
        return _persistence_get_location();
    }

    public void setLocation(String location) {
        String oldValue = getLocation();
        _persistence_set_location(location);
        String newValue = getLocation();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("location", oldValue, newValue);
        }
    }

    public String getComment() {
        return _persistence_get_comment();
    }

    public void setComment(String comment) {
        String oldValue = getComment();
        _persistence_set_comment(comment);
        String newValue = getComment();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("comment", oldValue, newValue);
        }
    }

    public OfficeFileNomenclature getNomenclature() {
        return _persistence_get_nomenclature();
    }

    // Reading the old value goes through the nomenclature value holder, so an unresolved reference
    // is resolved before the comparison. propertyChanged sees the holder's value, not a stale
    // field.
    public void setNomenclature(OfficeFileNomenclature nomenclature) {
        OfficeFileNomenclature oldValue = getNomenclature();
        _persistence_set_nomenclature(nomenclature);
        OfficeFileNomenclature newValue = getNomenclature();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("nomenclature", oldValue, newValue);
        }
    }

    public List<OfficeFileNomenclatureRelation> getNomenclatures() {
        return _persistence_get_nomenclatures();
    }

    // Replaces the whole relation list rather than editing it. The old and new lists are compared
    // by InstanceUtils.propertyValueEquals before propertyChanged is called.
    public void setNomenclatures(List<OfficeFileNomenclatureRelation> nomenclatures) {
        List oldValue = getNomenclatures();
        _persistence_set_nomenclatures(nomenclatures);
        List newValue = getNomenclatures();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("nomenclatures", oldValue, newValue);
        }
    }

    public Numerator getNumerator() {
        return _persistence_get_numerator();
    }

    // Same holder-backed compare-then-notify pattern as setNomenclature, applied to the numerator
    // reference.
    public void setNumerator(Numerator numerator) {
        Numerator oldValue = getNumerator();
        _persistence_set_numerator(numerator);
        Numerator newValue = getNumerator();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("numerator", oldValue, newValue);
        }
    }

    public String getVolumeNo() {
        return _persistence_get_volumeNo();
    }

    // Changing the volume number alters what getDisplayedNameWithoutYear returns. The stored
    // displayedName is not touched here.
    public void setVolumeNo(String volumeNo) {
        String oldValue = getVolumeNo();
        _persistence_set_volumeNo(volumeNo);
        String newValue = getVolumeNo();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("volumeNo", oldValue, newValue);
        }
    }

    public User getSubstitutedCreator() {
        return _persistence_get_substitutedCreator();
    }

    // init calls this on every new instance with the current or substituted session user.
    public void setSubstitutedCreator(User substitutedCreator) {
        User oldValue = getSubstitutedCreator();
        _persistence_set_substitutedCreator(substitutedCreator);
        User newValue = getSubstitutedCreator();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("substitutedCreator", oldValue, newValue);
        }
    }

    @Override
    public Organization getOrganization() {
        return _persistence_get_organization();
    }

    @Override
    public void setOrganization(Organization organization) {
        // Implements the BelongOrganization contract. The old value comes from the organization
        // value holder before the write.
        Organization oldValue = getOrganization();
        _persistence_set_organization(organization);
        Organization newValue = getOrganization();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("organization", oldValue, newValue);
        }
    }

    public OfficeFileState getState() {
        // fromId turns the stored integer back into the enum on each call, so the enum itself is
        // not cached.
        return OfficeFileState.fromId(_persistence_get_state());
    }

    // state must be non-null, because its getId() is called before anything is stored. The old and
    // new values are compared as enums after the round trip through the integer id.
    public void setState(OfficeFileState state) {
        OfficeFileState oldValue = getState();
        _persistence_set_state(state.getId());
        OfficeFileState newValue = getState();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("state", oldValue, newValue);
        }
    }

    public List<OfficeFileTransferLog> getTransferLogs() {
        return _persistence_get_transferLogs();
    }

    public void setTransferLogs(List<OfficeFileTransferLog> transferLogs) {
        List oldValue = getTransferLogs();
        _persistence_set_transferLogs(transferLogs);
        List newValue = getTransferLogs();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("transferLogs", oldValue, newValue);
        }
    }

    // PersistenceWeaved //

    @Override
    public Object _persistence_post_clone() {
        // After the superclass step, each non-null holder of the four lazy references is replaced
        // by its own clone, so the copy does not share a holder with the source. Then the change
        // listener, fetch group, session and primary key are cleared, leaving the clone without
        // the source's tracking state or identity.
        super._persistence_post_clone();
        if (_persistence_numerator_vh != null) {
            _persistence_numerator_vh = (WeavedAttributeValueHolderInterface) _persistence_numerator_vh.clone();
        }
        if (_persistence_nomenclature_vh != null) {
            _persistence_nomenclature_vh = (WeavedAttributeValueHolderInterface) _persistence_nomenclature_vh.clone();
        }
        if (_persistence_organization_vh != null) {
            _persistence_organization_vh = (WeavedAttributeValueHolderInterface) _persistence_organization_vh.clone();
        }
        if (_persistence_substitutedCreator_vh != null) {
            _persistence_substitutedCreator_vh = (WeavedAttributeValueHolderInterface) _persistence_substitutedCreator_vh.clone();
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    @Override
    public Object _persistence_new(PersistenceObject copyFromObject) {
        // Returns a new empty instance. copyFromObject is not read here.
        return new OfficeFile();
    }

    // Transient and XmlTransient, so neither JPA nor JAXB maps these holder fields. Each one stays
    // null until its _persistence_initialize_*_vh method or a _persistence_set_*_vh call fills it.
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_numerator_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_nomenclature_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_organization_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_substitutedCreator_vh;

    @Override
    public Object _persistence_get(String property) {
        // Returns the raw field for a property declared here, with no fetch check, no holder read
        // and no change event. Any other name is handed to the superclass. For the four referenced
        // entities the field can lag behind its holder, because only the _persistence_get_*
        // accessors refresh it.
        if (property == "transferLogs") {
            return this.transferLogs;
        }
        if (property == "displayedName") {
            return this.displayedName;
        }
        if (property == "dateFrom") {
            return this.dateFrom;
        }
        if (property == "numerator") {
            return this.numerator;
        }
        if (property == "nomenclature") {
            return this.nomenclature;
        }
        if (property == "nomenclatures") {
            return this.nomenclatures;
        }
        if (property == "volumeNo") {
            return this.volumeNo;
        }
        if (property == "organization") {
            return this.organization;
        }
        if (property == "dateTo") {
            return this.dateTo;
        }
        if (property == "location") {
            return this.location;
        }
        if (property == "comment") {
            return this.comment;
        }
        if (property == "substitutedCreator") {
            return this.substitutedCreator;
        }
        if (property == "state") {
            return this.state;
        }
        if (property == "sheetsQty") {
            return this.sheetsQty;
        }
        return super._persistence_get(property);
    }

    @Override
    public void _persistence_set(String property, Object value) {
        // Writes the raw field with a cast and returns, firing no _persistence_propertyChange and
        // leaving the value holders unchanged. For numerator, nomenclature, organization and
        // substitutedCreator, the next _persistence_get_* call overwrites the field with the
        // holder's value. A value of the wrong type throws ClassCastException.
        if (property == "transferLogs") {
            this.transferLogs = (List)value;
            return;
        }
        if (property == "displayedName") {
            this.displayedName = (String)value;
            return;
        }
        if (property == "dateFrom") {
            this.dateFrom = (Date)value;
            return;
        }
        if (property == "numerator") {
            this.numerator = (Numerator)value;
            return;
        }
        if (property == "nomenclature") {
            this.nomenclature = (OfficeFileNomenclature)value;
            return;
        }
        if (property == "nomenclatures") {
            this.nomenclatures = (List)value;
            return;
        }
        if (property == "volumeNo") {
            this.volumeNo = (String)value;
            return;
        }
        if (property == "organization") {
            this.organization = (Organization)value;
            return;
        }
        if (property == "dateTo") {
            this.dateTo = (Date)value;
            return;
        }
        if (property == "location") {
            this.location = (String)value;
            return;
        }
        if (property == "comment") {
            this.comment = (String)value;
            return;
        }
        if (property == "substitutedCreator") {
            this.substitutedCreator = (User)value;
            return;
        }
        if (property == "state") {
            this.state = (Integer)value;
            return;
        }
        if (property == "sheetsQty") {
            this.sheetsQty = (Integer)value;
            return;
        }
        super._persistence_set(property, value);
    }

    // The collection accessors use no value holder. The fetch check runs first, and then the field
    // itself is returned.
    protected List _persistence_get_transferLogs() {
        _persistence_checkFetched("transferLogs");
        return transferLogs;
    }

    protected void _persistence_set_transferLogs(List transferLogs) {
        _persistence_checkFetchedForSet("transferLogs");
        // Order matters here: the change is reported while this.transferLogs still holds the old
        // list, and only afterwards is the field replaced.
        _persistence_propertyChange("transferLogs", this.transferLogs, transferLogs);
        this.transferLogs = transferLogs;
    }

    protected String _persistence_get_displayedName() {
        _persistence_checkFetched("displayedName");
        return displayedName;
    }

    // Simple-attribute setter shape: fetch check, change report with the current field as the old
    // value, then the assignment.
    protected void _persistence_set_displayedName(String displayedName) {
        _persistence_checkFetchedForSet("displayedName");
        _persistence_propertyChange("displayedName", this.displayedName, displayedName);
        this.displayedName = displayedName;
    }

    protected Date _persistence_get_dateFrom() {
        _persistence_checkFetched("dateFrom");
        return dateFrom;
    }

    protected void _persistence_set_dateFrom(Date dateFrom) {
        _persistence_checkFetchedForSet("dateFrom");
        _persistence_propertyChange("dateFrom", this.dateFrom, dateFrom);
        this.dateFrom = dateFrom;
    }

    protected void _persistence_initialize_numerator_vh() {
        // Creates the holder lazily from whatever the field holds now. It is marked as newly
        // created, so the first _persistence_get_numerator_vh call resynchronizes it.
        if (_persistence_numerator_vh == null) {
            _persistence_numerator_vh = new ValueHolder(numerator);
            _persistence_numerator_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_numerator_vh() {
        _persistence_initialize_numerator_vh();
        // For a holder flagged as coordinated with the property or newly created, the property
        // value is read back and written through _persistence_set_numerator when the two
        // references differ, before the holder is returned.
        if (_persistence_numerator_vh.isCoordinatedWithProperty() || _persistence_numerator_vh.isNewlyWeavedValueHolder()) {
            Numerator new_numerator = _persistence_get_numerator();
            if (new_numerator != _persistence_numerator_vh.getValue()) {
                _persistence_set_numerator(new_numerator);
            }
        }
        return _persistence_numerator_vh;
    }

    protected void _persistence_set_numerator_vh(WeavedAttributeValueHolderInterface numerator_vh) {
        _persistence_numerator_vh = numerator_vh;
        // An already instantiated incoming holder has its value pushed into the field through the
        // setter, so the field matches it. Otherwise the field is cleared to null, so it cannot
        // hold an object that disagrees with the unresolved holder.
        if (_persistence_numerator_vh.isInstantiated()) {
            Numerator tempNumerator = _persistence_get_numerator();
            Object new_numerator = numerator_vh.getValue();
            if (tempNumerator != new_numerator) {
                _persistence_set_numerator(((Numerator)new_numerator));
            }
        } else {
            this.numerator = null;
        }
    }

    protected Numerator _persistence_get_numerator() {
        _persistence_checkFetched("numerator");
        _persistence_initialize_numerator_vh();
        // The holder is the source of truth. Every read copies its value over the field, so a
        // value written straight into the field is replaced here.
        numerator = (Numerator) _persistence_numerator_vh.getValue();
        return numerator;
    }

    protected void _persistence_set_numerator(Numerator numerator) {
        _persistence_checkFetchedForSet("numerator");
        _persistence_initialize_numerator_vh();
        // The old value is taken from the holder, not the field, so the change event reports what
        // the holder had. Then both the field and the holder receive the new value, and they stay
        // equal after every call.
        this.numerator = (Numerator) _persistence_numerator_vh.getValue();
        _persistence_propertyChange("numerator", this.numerator, numerator);
        this.numerator = numerator;
        _persistence_numerator_vh.setValue(numerator);
    }

    protected void _persistence_initialize_nomenclature_vh() {
        // Same lazy holder creation as numerator, applied to the required nomenclature reference.
        if (_persistence_nomenclature_vh == null) {
            _persistence_nomenclature_vh = new ValueHolder(nomenclature);
            _persistence_nomenclature_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_nomenclature_vh() {
        _persistence_initialize_nomenclature_vh();
        if (_persistence_nomenclature_vh.isCoordinatedWithProperty() || _persistence_nomenclature_vh.isNewlyWeavedValueHolder()) {
            OfficeFileNomenclature new_nomenclature = _persistence_get_nomenclature();
            if (new_nomenclature != _persistence_nomenclature_vh.getValue()) {
                _persistence_set_nomenclature(new_nomenclature);
            }
        }
        return _persistence_nomenclature_vh;
    }

    protected void _persistence_set_nomenclature_vh(WeavedAttributeValueHolderInterface nomenclature_vh) {
        _persistence_nomenclature_vh = nomenclature_vh;
        // Same instantiated-or-clear rule as _persistence_set_numerator_vh. An unresolved
        // nomenclature holder leaves the field null until it is read.
        if (_persistence_nomenclature_vh.isInstantiated()) {
            OfficeFileNomenclature tempNomenclature = _persistence_get_nomenclature();
            Object new_nomenclature = nomenclature_vh.getValue();
            if (tempNomenclature != new_nomenclature) {
                _persistence_set_nomenclature(((OfficeFileNomenclature)new_nomenclature));
            }
        } else {
            this.nomenclature = null;
        }
    }

    protected OfficeFileNomenclature _persistence_get_nomenclature() {
        _persistence_checkFetched("nomenclature");
        _persistence_initialize_nomenclature_vh();
        // getNomenclature and getDisplayedNameWithoutYear both read the reference through this
        // path, so each call refreshes the field from the holder.
        nomenclature = (OfficeFileNomenclature) _persistence_nomenclature_vh.getValue();
        return nomenclature;
    }

    protected void _persistence_set_nomenclature(OfficeFileNomenclature nomenclature) {
        _persistence_checkFetchedForSet("nomenclature");
        _persistence_initialize_nomenclature_vh();
        // Old value from the holder, then the change report, then the field and holder updates, in
        // the same order as _persistence_set_numerator.
        this.nomenclature = (OfficeFileNomenclature) _persistence_nomenclature_vh.getValue();
        _persistence_propertyChange("nomenclature", this.nomenclature, nomenclature);
        this.nomenclature = nomenclature;
        _persistence_nomenclature_vh.setValue(nomenclature);
    }

    protected List _persistence_get_nomenclatures() {
        _persistence_checkFetched("nomenclatures");
        return nomenclatures;
    }

    protected void _persistence_set_nomenclatures(List nomenclatures) {
        // The relation list is swapped as a whole. Cascade delete and composition apply to
        // whatever list is set here.
        _persistence_checkFetchedForSet("nomenclatures");
        _persistence_propertyChange("nomenclatures", this.nomenclatures, nomenclatures);
        this.nomenclatures = nomenclatures;
    }

    protected String _persistence_get_volumeNo() {
        _persistence_checkFetched("volumeNo");
        return volumeNo;
    }

    protected void _persistence_set_volumeNo(String volumeNo) {
        _persistence_checkFetchedForSet("volumeNo");
        // Reports the change with the previous volume number still in the field before assigning
        // the new one.
        _persistence_propertyChange("volumeNo", this.volumeNo, volumeNo);
        this.volumeNo = volumeNo;
    }

    protected void _persistence_initialize_organization_vh() {
        // Organization uses the same lazy holder creation as numerator. The holder starts from the
        // current field value.
        if (_persistence_organization_vh == null) {
            _persistence_organization_vh = new ValueHolder(organization);
            _persistence_organization_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_organization_vh() {
        _persistence_initialize_organization_vh();
        // Resynchronizes the organization holder under the same coordinated-or-new condition as
        // the numerator holder.
        if (_persistence_organization_vh.isCoordinatedWithProperty() || _persistence_organization_vh.isNewlyWeavedValueHolder()) {
            Organization new_organization = _persistence_get_organization();
            if (new_organization != _persistence_organization_vh.getValue()) {
                _persistence_set_organization(new_organization);
            }
        }
        return _persistence_organization_vh;
    }

    protected void _persistence_set_organization_vh(WeavedAttributeValueHolderInterface organization_vh) {
        _persistence_organization_vh = organization_vh;
        // An instantiated incoming holder updates the field through the setter. An unresolved one
        // clears the field to null.
        if (_persistence_organization_vh.isInstantiated()) {
            Organization tempOrganization = _persistence_get_organization();
            Object new_organization = organization_vh.getValue();
            if (tempOrganization != new_organization) {
                _persistence_set_organization(((Organization)new_organization));
            }
        } else {
            this.organization = null;
        }
    }

    protected Organization _persistence_get_organization() {
        _persistence_checkFetched("organization");
        _persistence_initialize_organization_vh();
        // Reading organization always goes through its holder, which replaces the field with the
        // holder's value.
        organization = (Organization) _persistence_organization_vh.getValue();
        return organization;
    }

    protected void _persistence_set_organization(Organization organization) {
        _persistence_checkFetchedForSet("organization");
        _persistence_initialize_organization_vh();
        // Loads the old organization from the holder before reporting the change, then writes the
        // new value to both the field and the holder.
        this.organization = (Organization) _persistence_organization_vh.getValue();
        _persistence_propertyChange("organization", this.organization, organization);
        this.organization = organization;
        _persistence_organization_vh.setValue(organization);
    }

    protected Date _persistence_get_dateTo() {
        _persistence_checkFetched("dateTo");
        return dateTo;
    }

    protected void _persistence_set_dateTo(Date dateTo) {
        _persistence_checkFetchedForSet("dateTo");
        // Same fetch check, change report and assignment order as _persistence_set_dateFrom.
        _persistence_propertyChange("dateTo", this.dateTo, dateTo);
        this.dateTo = dateTo;
    }

    protected String _persistence_get_location() {
        _persistence_checkFetched("location");
        return location;
    }

    protected void _persistence_set_location(String location) {
        _persistence_checkFetchedForSet("location");
        // Reports the previous location from the field, then assigns the new one.
        _persistence_propertyChange("location", this.location, location);
        this.location = location;
    }

    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return comment;
    }

    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        // Comment text is handled like the other simple attributes: no value holder, and the
        // change is reported before the write.
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
    }

    protected void _persistence_initialize_substitutedCreator_vh() {
        // On a new instance, init's call to setSubstitutedCreator is the first to reach this
        // point, building the holder from the still-null field.
        if (_persistence_substitutedCreator_vh == null) {
            _persistence_substitutedCreator_vh = new ValueHolder(substitutedCreator);
            _persistence_substitutedCreator_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_substitutedCreator_vh() {
        _persistence_initialize_substitutedCreator_vh();
        // Same resynchronization rule as the numerator holder, applied to the creator reference.
        if (_persistence_substitutedCreator_vh.isCoordinatedWithProperty() || _persistence_substitutedCreator_vh.isNewlyWeavedValueHolder()) {
            User new_substitutedCreator = _persistence_get_substitutedCreator();
            if (new_substitutedCreator != _persistence_substitutedCreator_vh.getValue()) {
                _persistence_set_substitutedCreator(new_substitutedCreator);
            }
        }
        return _persistence_substitutedCreator_vh;
    }

    protected void _persistence_set_substitutedCreator_vh(WeavedAttributeValueHolderInterface substitutedCreator_vh) {
        _persistence_substitutedCreator_vh = substitutedCreator_vh;
        // An instantiated holder passes its user into the field through the setter. Otherwise the
        // field is cleared to null.
        if (_persistence_substitutedCreator_vh.isInstantiated()) {
            User tempSubstitutedCreator = _persistence_get_substitutedCreator();
            Object new_substitutedCreator = substitutedCreator_vh.getValue();
            if (tempSubstitutedCreator != new_substitutedCreator) {
                _persistence_set_substitutedCreator(((User)new_substitutedCreator));
            }
        } else {
            this.substitutedCreator = null;
        }
    }

    protected User _persistence_get_substitutedCreator() {
        _persistence_checkFetched("substitutedCreator");
        _persistence_initialize_substitutedCreator_vh();
        // The creator is always taken from the holder, so the field mirrors the holder after each
        // read.
        substitutedCreator = (User) _persistence_substitutedCreator_vh.getValue();
        return substitutedCreator;
    }

    protected void _persistence_set_substitutedCreator(User substitutedCreator) {
        _persistence_checkFetchedForSet("substitutedCreator");
        _persistence_initialize_substitutedCreator_vh();
        // The holder's old value is used for the change report, and then the field and holder both
        // receive the new user.
        this.substitutedCreator = (User) _persistence_substitutedCreator_vh.getValue();
        _persistence_propertyChange("substitutedCreator", this.substitutedCreator, substitutedCreator);
        this.substitutedCreator = substitutedCreator;
        _persistence_substitutedCreator_vh.setValue(substitutedCreator);
    }

    protected Integer _persistence_get_state() {
        _persistence_checkFetched("state");
        return state;
    }

    protected void _persistence_set_state(Integer state) {
        // setState passes state.getId() here. _persistence_set writes the same field directly
        // without running this check.
        _persistence_checkFetchedForSet("state");
        _persistence_propertyChange("state", this.state, state);
        this.state = state;
    }

    protected Integer _persistence_get_sheetsQty() {
        _persistence_checkFetched("sheetsQty");
        return sheetsQty;
    }

    protected void _persistence_set_sheetsQty(Integer sheetsQty) {
        // Last simple accessor: fetch check, then a change report with the old field value, then
        // the write.
        _persistence_checkFetchedForSet("sheetsQty");
        _persistence_propertyChange("sheetsQty", this.sheetsQty, sheetsQty);
        this.sheetsQty = sheetsQty;
    }

}
