/*
 * Maps one row of DF_OFFICE_FILE_NOMENCLATURE to a JPA entity holding a name, index, year, storage
 * period, articles list, comment, a mark flag, category and document-kind ids, and lazy links to
 * an organization, a parent entry of the same type, a department and a user. Public getters and
 * setters go through protected _persistence_get_/_persistence_set_ accessors, so each public read
 * passes a fetch check and each public write reports old and new values to EclipseLink change
 * tracking before the setter raises its own propertyChanged event. The four references are
 * mirrored in EclipseLink value holders that are resynchronised with their fields on access.
 * Enum-typed properties are stored as ids and converted at the public accessors.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.enums.DocOfficeCategory;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;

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
 * The name pattern makes getDisplayedYearName the instance name and lists name and year as the
 * properties it reads, so both must be loaded wherever the instance name is shown.
 */
@NamePattern("#getDisplayedYearName|name,year")
@Table(name = "DF_OFFICE_FILE_NOMENCLATURE")
@Entity(name = "df$OfficeFileNomenclature")
@Listeners("thesis_OfficeFileNomenclatureEntityListener")
@EnableRestore
@TrackEditScreenHistory
public class OfficeFileNomenclature extends StandardEntity implements BelongOrganization, PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    private static final long serialVersionUID = 4945967929819815557L;

    /**
     * Column limits (200 here, 50 for the index) are applied by the schema mapping only; the
     * setters do not check length.
     */
    @Column(name = "NAME", length = 200)
    protected String name;

    @Column(name = "INDEX_N", length = 50)
    protected String index;

    /**
     * The year is kept as a plain Integer; the yearDataType meta datatype only affects how the
     * framework formats and parses it.
     */
    @MetaProperty(datatype = "yearDataType")
    @Column(name = "YEAR", length = 4)
    protected Integer year;

    @Column(name = "STORAGE_PERIOD", length = 3)
    protected Integer storagePeriod;

    @Column(name = "ARTICLES_LIST", length = 100)
    protected String articlesList;

    /**
     * Large text column; the trailing underscore in COMMENT_ keeps the column name apart from the
     * SQL word COMMENT.
     */
    @Lob
    @Column(name = "COMMENT_")
    protected String comment;

    /**
     * New instances start with false, but the setters and _persistence_set accept null, so readers
     * cannot rely on a non-null value.
     */
    @Column(name = "EC_MARK")
    protected Boolean ecMark = false;

    /**
     * Holds the id of a DocOfficeCategory rather than the enum; setCategory and getCategory
     * convert in each direction.
     */
    @Column(name = "CATEGORY")
    protected Integer category;

    /**
     * Lazy link required by BelongOrganization; the value is also mirrored in
     * _persistence_organization_vh.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    /**
     * Self-reference forming a tree of nomenclatures; DENY on the inverse side blocks deleting an
     * entry while another entry still names it as parent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_NOMENCLATURE_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected OfficeFileNomenclature parentNomenclature;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DEPARTMENT_ID")
    protected Department department;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_CREATOR_ID")
    protected User substitutedCreator;

    /**
     * Holds the id of a DocOfficeDocKind as text, converted by setDocKind and getDocKind.
     */
    @Column(name = "DOC_KIND")
    protected String docKind;

    /**
     * Computed, non-persistent property used as the instance name.
     */
    @MetaProperty
    public String getDisplayedYearName() {
        // Without a year only the name is returned; with name "Archive" and year 5 the result is
        // "Archive (5)". A null name with a year yields "null (5)" through string concatenation.
        return _persistence_get_year() == null ? _persistence_get_name() : (_persistence_get_name() + " (" + _persistence_get_year().toString() + ")");
    }

    /**
     * Pattern shared by every public setter here: read the old value, store through the tracking
     * accessor, read back the stored value, and raise propertyChanged only when
     * propertyValueEquals reports a difference, so setting an equal value produces no event.
     */
    public void setName(String name) {
        String __prev = getName();
        _persistence_set_name(name);
        String __new = getName();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("name", __prev, __new);
        }
    }

    /**
     * Reads through _persistence_get_name so the fetch check runs before the field is returned.
     */
    public String getName() {
        return _persistence_get_name();
    }

    public void setIndex(String index) {
        String __prev = getIndex();
        _persistence_set_index(index);
        String __new = getIndex();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("index", __prev, __new);
        }
    }

    public String getIndex() {
        return _persistence_get_index();
    }

    public void setYear(Integer year) {
        Integer __prev = getYear();
        _persistence_set_year(year);
        Integer __new = getYear();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("year", __prev, __new);
        }
    }

    public Integer getYear() {
        return _persistence_get_year();
    }

    public void setStoragePeriod(Integer storagePeriod) {
        Integer __prev = getStoragePeriod();
        _persistence_set_storagePeriod(storagePeriod);
        Integer __new = getStoragePeriod();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("storagePeriod", __prev, __new);
        }
    }

    public Integer getStoragePeriod() {
        return _persistence_get_storagePeriod();
    }

    /**
     * Implements BelongOrganization; the write also replaces the value held in the organization
     * value holder.
     */
    @Override
    public void setOrganization(Organization organization) {
        Organization __prev = getOrganization();
        _persistence_set_organization(organization);
        Organization __new = getOrganization();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("organization", __prev, __new);
        }
    }

    @Override
    public Organization getOrganization() {
        return _persistence_get_organization();
    }

    /**
     * Accepts any OfficeFileNomenclature, including null to detach the entry from its parent.
     */
    public void setParentNomenclature(OfficeFileNomenclature parentNomenclature) {
        OfficeFileNomenclature __prev = getParentNomenclature();
        _persistence_set_parentNomenclature(parentNomenclature);
        OfficeFileNomenclature __new = getParentNomenclature();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("parentNomenclature", __prev, __new);
        }
    }

    public OfficeFileNomenclature getParentNomenclature() {
        return _persistence_get_parentNomenclature();
    }

    public void setArticlesList(String articlesList) {
        String __prev = getArticlesList();
        _persistence_set_articlesList(articlesList);
        String __new = getArticlesList();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("articlesList", __prev, __new);
        }
    }

    public String getArticlesList() {
        return _persistence_get_articlesList();
    }

    public void setComment(String comment) {
        String __prev = getComment();
        _persistence_set_comment(comment);
        String __new = getComment();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("comment", __prev, __new);
        }
    }

    public String getComment() {
        return _persistence_get_comment();
    }

    /**
     * Null is stored as given; the false default applies only to freshly constructed instances.
     */
    public void setEcMark(Boolean ecMark) {
        Boolean __prev = getEcMark();
        _persistence_set_ecMark(ecMark);
        Boolean __new = getEcMark();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("ecMark", __prev, __new);
        }
    }

    public Boolean getEcMark() {
        return _persistence_get_ecMark();
    }

    /**
     * The enum is reduced to its id before storing, and null stores a null id; __new is read back
     * through fromId, so the event carries the enum form of what was actually stored.
     */
    public void setCategory(DocOfficeCategory category) {
        DocOfficeCategory __prev = getCategory();
        _persistence_set_category(category == null ? null : category.getId());
        DocOfficeCategory __new = getCategory();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("category", __prev, __new);
        }
    }

    /**
     * Conversion happens on every call; the entity keeps only the Integer id.
     */
    public DocOfficeCategory getCategory() {
        return DocOfficeCategory.fromId(_persistence_get_category());
    }

    public void setDepartment(Department department) {
        Department __prev = getDepartment();
        _persistence_set_department(department);
        Department __new = getDepartment();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("department", __prev, __new);
        }
    }

    public Department getDepartment() {
        return _persistence_get_department();
    }

    public void setSubstitutedCreator(User substitutedCreator) {
        User __prev = getSubstitutedCreator();
        _persistence_set_substitutedCreator(substitutedCreator);
        User __new = getSubstitutedCreator();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("substitutedCreator", __prev, __new);
        }
    }

    public User getSubstitutedCreator() {
        return _persistence_get_substitutedCreator();
    }

    /**
     * Same id conversion as setCategory, but the stored id is a String.
     */
    public void setDocKind(DocOfficeDocKind docKind) {
        DocOfficeDocKind __prev = getDocKind();
        _persistence_set_docKind(docKind == null ? null : docKind.getId());
        DocOfficeDocKind __new = getDocKind();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("docKind", __prev, __new);
        }
    }

    /**
     * Converts the stored String id back through DocOfficeDocKind.fromId on every call.
     */
    public DocOfficeDocKind getDocKind() {
        return DocOfficeDocKind.fromId(_persistence_get_docKind());
    }

    /**
     * The four holder fields are transient and XML-transient, so they are neither persisted nor
     * marshalled; each one is created on first use by its _persistence_initialize_ method.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_parentNomenclature_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_organization_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_substitutedCreator_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_department_vh;

    /**
     * Runs on a copy made by cloning, after the superclass has done its own part.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // Each non-null holder is cloned so the copy and the original stop sharing a holder;
        // otherwise setting a reference on one would change the other.
        if (_persistence_parentNomenclature_vh != null) {
            _persistence_parentNomenclature_vh = (WeavedAttributeValueHolderInterface) _persistence_parentNomenclature_vh.clone();
        }
        if (_persistence_organization_vh != null) {
            _persistence_organization_vh = (WeavedAttributeValueHolderInterface) _persistence_organization_vh.clone();
        }
        if (_persistence_substitutedCreator_vh != null) {
            _persistence_substitutedCreator_vh = (WeavedAttributeValueHolderInterface) _persistence_substitutedCreator_vh.clone();
        }
        if (_persistence_department_vh != null) {
            _persistence_department_vh = (WeavedAttributeValueHolderInterface) _persistence_department_vh.clone();
        }
        // Clears the listener, fetch group, session and primary key so the copy is not bound to
        // the original's change tracking, loaded attributes, session or identity.
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /**
     * Returns a fresh, empty instance; the original argument is not read.
     */
    public Object _persistence_new(PersistenceObject original) {
        return new OfficeFileNomenclature();
    }

    /**
     * Raw reflective-style read by property name with no fetch check and no holder sync, so a
     * reference returns whatever was last copied into its field. Names are compared by reference
     * with ==, so only a String identical to the literal matches.
     */
    @Override
    public Object _persistence_get(String propertyName) {
        if (propertyName == "storagePeriod") {
            return this.storagePeriod;
        }
        // Returns the stored String id, not a DocOfficeDocKind; category likewise returns its
        // Integer id.
        if (propertyName == "docKind") {
            return this.docKind;
        }
        if (propertyName == "year") {
            return this.year;
        }
        if (propertyName == "index") {
            return this.index;
        }
        if (propertyName == "parentNomenclature") {
            return this.parentNomenclature;
        }
        if (propertyName == "organization") {
            return this.organization;
        }
        if (propertyName == "name") {
            return this.name;
        }
        if (propertyName == "comment") {
            return this.comment;
        }
        if (propertyName == "ecMark") {
            return this.ecMark;
        }
        if (propertyName == "substitutedCreator") {
            return this.substitutedCreator;
        }
        if (propertyName == "articlesList") {
            return this.articlesList;
        }
        if (propertyName == "category") {
            return this.category;
        }
        if (propertyName == "department") {
            return this.department;
        }
        // Any name not matched above, including inherited properties, is resolved by the
        // superclass.
        return super._persistence_get(propertyName);
    }

    /**
     * Raw write by property name: no fetch check, no change event and no holder update. The cast
     * throws ClassCastException when the value has the wrong type.
     */
    @Override
    public void _persistence_set(String propertyName, Object value) {
        if (propertyName == "storagePeriod") {
            this.storagePeriod = (Integer) value;
            return;
        }
        if (propertyName == "docKind") {
            this.docKind = (String) value;
            return;
        }
        if (propertyName == "year") {
            this.year = (Integer) value;
            return;
        }
        if (propertyName == "index") {
            this.index = (String) value;
            return;
        }
        if (propertyName == "parentNomenclature") {
            this.parentNomenclature = (OfficeFileNomenclature) value;
            return;
        }
        if (propertyName == "organization") {
            this.organization = (Organization) value;
            return;
        }
        if (propertyName == "name") {
            this.name = (String) value;
            return;
        }
        if (propertyName == "comment") {
            this.comment = (String) value;
            return;
        }
        if (propertyName == "ecMark") {
            this.ecMark = (Boolean) value;
            return;
        }
        if (propertyName == "substitutedCreator") {
            this.substitutedCreator = (User) value;
            return;
        }
        if (propertyName == "articlesList") {
            this.articlesList = (String) value;
            return;
        }
        // Expects the Integer id, not the DocOfficeCategory enum.
        if (propertyName == "category") {
            this.category = (Integer) value;
            return;
        }
        if (propertyName == "department") {
            this.department = (Department) value;
            return;
        }
        // Unmatched names are handed to the superclass.
        super._persistence_set(propertyName, value);
    }

    /**
     * Every basic-attribute getter below follows this shape: fetch check for that one attribute,
     * then return the field.
     */
    protected Integer _persistence_get_storagePeriod() {
        _persistence_checkFetched("storagePeriod");
        return storagePeriod;
    }

    /**
     * Order matters in each basic setter: the fetch check runs first, the change is reported while
     * this.storagePeriod still holds the old value, and only then is the field overwritten.
     */
    protected void _persistence_set_storagePeriod(Integer storagePeriod) {
        _persistence_checkFetchedForSet("storagePeriod");
        _persistence_propertyChange("storagePeriod", this.storagePeriod, storagePeriod);
        this.storagePeriod = storagePeriod;
    }

    protected String _persistence_get_docKind() {
        _persistence_checkFetched("docKind");
        return docKind;
    }

    protected void _persistence_set_docKind(String docKind) {
        _persistence_checkFetchedForSet("docKind");
        _persistence_propertyChange("docKind", this.docKind, docKind);
        this.docKind = docKind;
    }

    protected Integer _persistence_get_year() {
        _persistence_checkFetched("year");
        return year;
    }

    protected void _persistence_set_year(Integer year) {
        _persistence_checkFetchedForSet("year");
        _persistence_propertyChange("year", this.year, year);
        this.year = year;
    }

    protected String _persistence_get_index() {
        _persistence_checkFetched("index");
        return index;
    }

    protected void _persistence_set_index(String index) {
        _persistence_checkFetchedForSet("index");
        _persistence_propertyChange("index", this.index, index);
        this.index = index;
    }

    /**
     * Creates the holder lazily, wrapping whatever the field holds at that moment, and flags it as
     * newly created so _persistence_get_parentNomenclature_vh resynchronises it on first request.
     */
    protected void _persistence_initialize_parentNomenclature_vh() {
        if (_persistence_parentNomenclature_vh == null) {
            _persistence_parentNomenclature_vh = new ValueHolder(parentNomenclature);
            _persistence_parentNomenclature_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Before handing out the holder, a coordinated or newly created holder is reconciled with the
     * property: the current value is read and, if it is a different object from the holder's
     * value, written back through the tracking setter.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_parentNomenclature_vh() {
        _persistence_initialize_parentNomenclature_vh();
        if (_persistence_parentNomenclature_vh.isCoordinatedWithProperty() || _persistence_parentNomenclature_vh.isNewlyWeavedValueHolder()) {
            OfficeFileNomenclature newParentNomenclature = _persistence_get_parentNomenclature();
            // Comparison is by object identity, so an equal but distinct instance still triggers
            // the set.
            if (newParentNomenclature != _persistence_parentNomenclature_vh.getValue()) {
                _persistence_set_parentNomenclature(newParentNomenclature);
            }
        }
        return _persistence_parentNomenclature_vh;
    }

    /**
     * Installs a holder supplied from outside, replacing the current one.
     */
    protected void _persistence_set_parentNomenclature_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_parentNomenclature_vh = valueHolder;
        // An instantiated holder already has its value, so the field is updated through the
        // tracking setter only when it points at a different object.
        if (valueHolder.isInstantiated()) {
            OfficeFileNomenclature currentParentNomenclature = _persistence_get_parentNomenclature();
            Object newParentNomenclature = valueHolder.getValue();
            if (currentParentNomenclature != newParentNomenclature) {
                _persistence_set_parentNomenclature((OfficeFileNomenclature) newParentNomenclature);
            }
        } else {
            // An uninstantiated holder has nothing loaded yet; clearing the field keeps a stale
            // object from being returned before the holder is read.
            this.parentNomenclature = null;
        }
    }

    /**
     * The holder is the source of truth: its value is copied into the field on each read, so a
     * value placed in the holder since the last read becomes visible here.
     */
    protected OfficeFileNomenclature _persistence_get_parentNomenclature() {
        _persistence_checkFetched("parentNomenclature");
        _persistence_initialize_parentNomenclature_vh();
        this.parentNomenclature = (OfficeFileNomenclature) _persistence_parentNomenclature_vh.getValue();
        return parentNomenclature;
    }

    /**
     * Unlike the basic setters, the old value is first refreshed from the holder, so the change
     * event reports the real previous parent even if the field was cleared or stale.
     */
    protected void _persistence_set_parentNomenclature(OfficeFileNomenclature parentNomenclature) {
        _persistence_checkFetchedForSet("parentNomenclature");
        _persistence_initialize_parentNomenclature_vh();
        this.parentNomenclature = (OfficeFileNomenclature) _persistence_parentNomenclature_vh.getValue();
        
        _persistence_propertyChange("parentNomenclature", this.parentNomenclature, parentNomenclature);
        this.parentNomenclature = parentNomenclature;
        // Field and holder are both updated so later reads through either path agree.
        _persistence_parentNomenclature_vh.setValue(parentNomenclature);
    }

    /**
     * Same lazy holder creation as for parentNomenclature, wrapping the current organization
     * field.
     */
    protected void _persistence_initialize_organization_vh() {
        if (_persistence_organization_vh == null) {
            _persistence_organization_vh = new ValueHolder(organization);
            _persistence_organization_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Reconciles a coordinated or newly created holder with the organization property before
     * returning it, using identity comparison.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_organization_vh() {
        _persistence_initialize_organization_vh();
        if (_persistence_organization_vh.isCoordinatedWithProperty() || _persistence_organization_vh.isNewlyWeavedValueHolder()) {
            Organization newOrganization = _persistence_get_organization();
            if (newOrganization != _persistence_organization_vh.getValue()) {
                _persistence_set_organization(newOrganization);
            }
        }
        return _persistence_organization_vh;
    }

    /**
     * Instantiated holders are synced into the field through the tracking setter; uninstantiated
     * ones leave the field null until first read.
     */
    protected void _persistence_set_organization_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_organization_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Organization currentOrganization = _persistence_get_organization();
            Object newOrganization = valueHolder.getValue();
            if (currentOrganization != newOrganization) {
                _persistence_set_organization((Organization) newOrganization);
            }
        } else {
            this.organization = null;
        }
    }

    /**
     * Copies the holder's value into the field on each read, after the fetch check.
     */
    protected Organization _persistence_get_organization() {
        _persistence_checkFetched("organization");
        _persistence_initialize_organization_vh();
        this.organization = (Organization) _persistence_organization_vh.getValue();
        return organization;
    }

    /**
     * Refreshes the old value from the holder before reporting the change, then updates both field
     * and holder.
     */
    protected void _persistence_set_organization(Organization organization) {
        _persistence_checkFetchedForSet("organization");
        _persistence_initialize_organization_vh();
        this.organization = (Organization) _persistence_organization_vh.getValue();
        
        _persistence_propertyChange("organization", this.organization, organization);
        this.organization = organization;
        _persistence_organization_vh.setValue(organization);
    }

    /**
     * Basic attribute: fetch check, then the field; the name is also read by getDisplayedYearName.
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

    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return comment;
    }

    /**
     * The Lob comment follows the same check, report, assign order as the other basic setters.
     */
    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
    }

    protected Boolean _persistence_get_ecMark() {
        _persistence_checkFetched("ecMark");
        return ecMark;
    }

    /**
     * Null passes through unchanged, replacing the false default.
     */
    protected void _persistence_set_ecMark(Boolean ecMark) {
        _persistence_checkFetchedForSet("ecMark");
        _persistence_propertyChange("ecMark", this.ecMark, ecMark);
        this.ecMark = ecMark;
    }

    /**
     * Lazy holder for the user reference, flagged as newly created so the next holder request
     * resynchronises it.
     */
    protected void _persistence_initialize_substitutedCreator_vh() {
        if (_persistence_substitutedCreator_vh == null) {
            _persistence_substitutedCreator_vh = new ValueHolder(substitutedCreator);
            _persistence_substitutedCreator_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same reconciliation as the other holders: a differing current user is pushed back through
     * the tracking setter before the holder is returned.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_substitutedCreator_vh() {
        _persistence_initialize_substitutedCreator_vh();
        if (_persistence_substitutedCreator_vh.isCoordinatedWithProperty() || _persistence_substitutedCreator_vh.isNewlyWeavedValueHolder()) {
            User newSubstitutedCreator = _persistence_get_substitutedCreator();
            if (newSubstitutedCreator != _persistence_substitutedCreator_vh.getValue()) {
                _persistence_set_substitutedCreator(newSubstitutedCreator);
            }
        }
        return _persistence_substitutedCreator_vh;
    }

    /**
     * An uninstantiated holder clears the field; an instantiated one updates it only when the
     * object differs.
     */
    protected void _persistence_set_substitutedCreator_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_substitutedCreator_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            User currentSubstitutedCreator = _persistence_get_substitutedCreator();
            Object newSubstitutedCreator = valueHolder.getValue();
            if (currentSubstitutedCreator != newSubstitutedCreator) {
                _persistence_set_substitutedCreator((User) newSubstitutedCreator);
            }
        } else {
            this.substitutedCreator = null;
        }
    }

    /**
     * Reads always go through the holder, overwriting the field with its value.
     */
    protected User _persistence_get_substitutedCreator() {
        _persistence_checkFetched("substitutedCreator");
        _persistence_initialize_substitutedCreator_vh();
        this.substitutedCreator = (User) _persistence_substitutedCreator_vh.getValue();
        return substitutedCreator;
    }

    /**
     * The previous user is taken from the holder before the change event, then field and holder
     * both receive the new user.
     */
    protected void _persistence_set_substitutedCreator(User substitutedCreator) {
        _persistence_checkFetchedForSet("substitutedCreator");
        _persistence_initialize_substitutedCreator_vh();
        this.substitutedCreator = (User) _persistence_substitutedCreator_vh.getValue();
        
        _persistence_propertyChange("substitutedCreator", this.substitutedCreator, substitutedCreator);
        this.substitutedCreator = substitutedCreator;
        _persistence_substitutedCreator_vh.setValue(substitutedCreator);
    }

    /**
     * The articles list is a plain String column; no parsing happens here.
     */
    protected String _persistence_get_articlesList() {
        _persistence_checkFetched("articlesList");
        return articlesList;
    }

    protected void _persistence_set_articlesList(String articlesList) {
        _persistence_checkFetchedForSet("articlesList");
        _persistence_propertyChange("articlesList", this.articlesList, articlesList);
        this.articlesList = articlesList;
    }

    protected Integer _persistence_get_category() {
        _persistence_checkFetched("category");
        return category;
    }

    /**
     * Stores the raw id; callers normally reach this through setCategory, which converts the enum.
     */
    protected void _persistence_set_category(Integer category) {
        _persistence_checkFetchedForSet("category");
        _persistence_propertyChange("category", this.category, category);
        this.category = category;
    }

    /**
     * Lazy holder for the department reference, wrapping the field's current value.
     */
    protected void _persistence_initialize_department_vh() {
        if (_persistence_department_vh == null) {
            _persistence_department_vh = new ValueHolder(department);
            _persistence_department_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Reconciles the department holder with the property by identity before returning it.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_department_vh() {
        _persistence_initialize_department_vh();
        if (_persistence_department_vh.isCoordinatedWithProperty() || _persistence_department_vh.isNewlyWeavedValueHolder()) {
            Department newDepartment = _persistence_get_department();
            if (newDepartment != _persistence_department_vh.getValue()) {
                _persistence_set_department(newDepartment);
            }
        }
        return _persistence_department_vh;
    }

    /**
     * Syncs an instantiated holder into the field through the tracking setter, or clears the field
     * while the holder is not yet instantiated.
     */
    protected void _persistence_set_department_vh(WeavedAttributeValueHolderInterface valueHolder) {
        this._persistence_department_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Department currentDepartment = _persistence_get_department();
            Object newDepartment = valueHolder.getValue();
            if (currentDepartment != newDepartment) {
                _persistence_set_department((Department) newDepartment);
            }
        } else {
            this.department = null;
        }
    }

    /**
     * Copies the holder's department into the field on every read.
     */
    protected Department _persistence_get_department() {
        _persistence_checkFetched("department");
        _persistence_initialize_department_vh();
        this.department = (Department) _persistence_department_vh.getValue();
        return department;
    }

    /**
     * Refreshes the old department from the holder so the change event is accurate, then writes
     * the new value to both field and holder.
     */
    protected void _persistence_set_department(Department department) {
        _persistence_checkFetchedForSet("department");
        _persistence_initialize_department_vh();
        this.department = (Department) _persistence_department_vh.getValue();
        
        _persistence_propertyChange("department", this.department, department);
        this.department = department;
        _persistence_department_vh.setValue(department);
    }
}
