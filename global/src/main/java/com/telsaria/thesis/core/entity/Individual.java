package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * Joined subtype of Contractor: the CONTRACTOR_ID primary key of DF_INDIVIDUAL refers to the
 * parent's ID column, and rows of this subtype carry discriminator value I. The instance name is
 * formatted from the inherited name property.
 */
@Entity(name = "df$Individual")
@Table(name = "DF_INDIVIDUAL")
@PrimaryKeyJoinColumn(name = "CONTRACTOR_ID", referencedColumnName = "ID")
@DiscriminatorValue("I")
@NamePattern("%s|name")
@EnableRestore
@TrackEditScreenHistory
public class Individual
        extends Contractor
        implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups,
        PersistenceWeavedChangeTracking, CubaEnhanced
{
    /**
     * The three name parts are each capped at 100 characters by their columns, and
     * getFirstValidName falls back on them in the order first, last, middle.
     */
    @Column(name = "FIRST_NAME", length = 100)
    protected String firstName;

    @Column(name = "LAST_NAME", length = 100)
    protected String lastName;

    @Column(name = "MIDDLE_NAME", length = 100)
    protected String middleName;

    /**
     * TemporalType.DATE keeps only the calendar date in the column, so any time of day set here is
     * not kept.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "BIRTH_DATE")
    protected Date birthDate;

    /**
     * Passport number and series are capped at 20 characters each by their columns.
     */
    @Column(name = "PASSPORT_NO", length = 20)
    protected String passportNo;

    @Column(name = "PASSPORT_SERIES", length = 20)
    protected String passportSeries;

    /**
     * Up to 200 characters, wider than the other passport fields.
     */
    @Column(name = "PASSPORT_GIVEN_BY", length = 200)
    protected String passportGivenBy;

    /**
     * Date only, like birthDate, so any time of day is not stored.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "PASSPORT_GIVEN_WHEN")
    protected Date passportGivenWhen;

    /**
     * Capped at 15 characters by the column.
     */
    @Column(name = "EGRIP", length = 15)
    protected String egrip;

    /**
     * Reads through the helper rather than the field, so the fetch check runs on every read.
     */
    public String getFirstName() {
        return _persistence_get_firstName();
    }

    /**
     * The old value is read through the getter, so the read fetch check runs before the write.
     * After storing, the value is read back and compared with InstanceUtils.propertyValueEquals:
     * setting "Ann" over "Ann" fires nothing, while setting null over "Ann" fires propertyChanged
     * with prev "Ann" and curr null.
     */
    public void setFirstName(String firstName) {
        String prev = getFirstName();
        _persistence_set_firstName(firstName);
        String curr = getFirstName();
        if ((!InstanceUtils.propertyValueEquals(prev, curr)))   propertyChanged("firstName", prev, curr);
    }

    public String getLastName() {
        return _persistence_get_lastName();
    }

    public void setLastName(String lastName) {
        String prev = getLastName();
        _persistence_set_lastName(lastName);
        String curr = getLastName();
        if ((!InstanceUtils.propertyValueEquals(prev, curr)))   propertyChanged("lastName", prev, curr);
    }

    public String getMiddleName() {
        return _persistence_get_middleName();
    }

    public void setMiddleName(String middleName) {
        String prev = getMiddleName();
        _persistence_set_middleName(middleName);
        String curr = getMiddleName();
        if ((!InstanceUtils.propertyValueEquals(prev, curr)))   propertyChanged("middleName", prev, curr);
    }

    public Date getBirthDate() {
        return _persistence_get_birthDate();
    }

    /**
     * Same read, store, read-back and compare steps as setFirstName, applied to the date field.
     */
    public void setBirthDate(Date birthDate) {
        Date prev = getBirthDate();
        _persistence_set_birthDate(birthDate);
        Date curr = getBirthDate();
        if ((!InstanceUtils.propertyValueEquals(prev, curr)))   propertyChanged("birthDate", prev, curr);
    }

    public String getPassportNo() {
        return _persistence_get_passportNo();
    }

    /**
     * Same pattern as setFirstName; the property name passed to propertyChanged must match the
     * field name used by the helpers.
     */
    public void setPassportNo(String passportNo) {
        String prev = getPassportNo();
        _persistence_set_passportNo(passportNo);
        String curr = getPassportNo();
        if ((!InstanceUtils.propertyValueEquals(prev, curr)))   propertyChanged("passportNo", prev, curr);
    }

    public String getPassportSeries() {
        return _persistence_get_passportSeries();
    }

    public void setPassportSeries(String passportSeries) {
        String prev = getPassportSeries();
        _persistence_set_passportSeries(passportSeries);
        String curr = getPassportSeries();
        if ((!InstanceUtils.propertyValueEquals(prev, curr)))   propertyChanged("passportSeries", prev, curr);
    }

    public String getPassportGivenBy() {
        return _persistence_get_passportGivenBy();
    }

    public void setPassportGivenBy(String passportGivenBy) {
        String prev = getPassportGivenBy();
        _persistence_set_passportGivenBy(passportGivenBy);
        String curr = getPassportGivenBy();
        if ((!InstanceUtils.propertyValueEquals(prev, curr)))   propertyChanged("passportGivenBy", prev, curr);
    }

    public Date getPassportGivenWhen() {
        return _persistence_get_passportGivenWhen();
    }

    /**
     * Same pattern as setFirstName for the passport issue date.
     */
    public void setPassportGivenWhen(Date passportGivenWhen) {
        Date prev = getPassportGivenWhen();
        _persistence_set_passportGivenWhen(passportGivenWhen);
        Date curr = getPassportGivenWhen();
        if ((!InstanceUtils.propertyValueEquals(prev, curr)))   propertyChanged("passportGivenWhen", prev, curr);
    }

    public String getEgrip() {
        return _persistence_get_egrip();
    }

    /**
     * Same pattern as setFirstName for the egrip field.
     */
    public void setEgrip(String egrip) {
        String prev = getEgrip();
        _persistence_set_egrip(egrip);
        String curr = getEgrip();
        if ((!InstanceUtils.propertyValueEquals(prev, curr)))   propertyChanged("egrip", prev, curr);
    }

    /**
     * Returns the first non-blank value among the inherited name, firstName, lastName and
     * middleName, in that order; null, empty and whitespace-only strings all count as blank.
     * Example: name "  ", firstName null, lastName "Doe" gives "Doe". When all four are blank the
     * result is an empty string, never null.
     */
    public String getFirstValidName() {
        if (StringUtils.isNotBlank(getName())) {
            return getName();
        }
        if (StringUtils.isNotBlank(getFirstName())) {
            return getFirstName();
        }
        if (StringUtils.isNotBlank(getLastName())) {
            return getLastName();
        }
        if (StringUtils.isNotBlank(getMiddleName())) {
            return getMiddleName();
        }
        return StringUtils.EMPTY;
    }

    /**
     * After the parent's clone handling, clears the listener, fetch group, session and primary key
     * references, so the copy carries none of them from the source object. Returns this copy
     * itself.
     */
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        _persistence_listener = (null);
        _persistence_fetchGroup = (null);
        _persistence_session = (null);
        _persistence_primaryKey = (null);
        return this;
    }

    /**
     * Always builds a fresh, empty Individual; the original argument is not read, so no field
     * values are carried over here.
     */
    public Object _persistence_new(PersistenceObject original) {
        return new Individual();
    }

    /**
     * Matches names by reference identity, not equals, so only the same String instance, such as
     * the literal, selects a field here. Any name not matched goes to Contractor. Reads the field
     * directly, skipping the fetch check the public getters perform.
     */
    public Object _persistence_get(String fieldName) {
        if (fieldName == "passportNo") {
            return passportNo;
        }
        if (fieldName == "firstName") {
            return firstName;
        }
        if (fieldName == "lastName") {
            return lastName;
        }
        if (fieldName == "passportGivenWhen") {
            return passportGivenWhen;
        }
        if (fieldName == "egrip") {
            return egrip;
        }
        if (fieldName == "middleName") {
            return middleName;
        }
        if (fieldName == "passportGivenBy") {
            return passportGivenBy;
        }
        if (fieldName == "birthDate") {
            return birthDate;
        }
        if (fieldName == "passportSeries") {
            return passportSeries;
        }
        return super._persistence_get(fieldName);
    }

    /**
     * Casts the value to the field's type, so a value of the wrong type throws ClassCastException.
     * Names are matched by reference like _persistence_get, and unmatched names go to Contractor.
     * Writes the field directly, with no fetch check, no change notification and no
     * propertyChanged.
     */
    public void _persistence_set(String fieldName, Object value) {
        if (fieldName == "passportNo") {
            this.passportNo = ((String) value);
            return;
        }
        if (fieldName == "firstName") {
            this.firstName = ((String) value);
            return;
        }
        if (fieldName == "lastName") {
            this.lastName = ((String) value);
            return;
        }
        if (fieldName == "passportGivenWhen") {
            this.passportGivenWhen = ((Date) value);
            return;
        }
        if (fieldName == "egrip") {
            this.egrip = ((String) value);
            return;
        }
        if (fieldName == "middleName") {
            this.middleName = ((String) value);
            return;
        }
        if (fieldName == "passportGivenBy") {
            this.passportGivenBy = ((String) value);
            return;
        }
        if (fieldName == "birthDate") {
            this.birthDate = ((Date) value);
            return;
        }
        if (fieldName == "passportSeries") {
            this.passportSeries = ((String) value);
            return;
        }
        super._persistence_set(fieldName, value);
    }

    /**
     * Fetch check for passportNo runs before the field is read; the other read helpers below
     * follow the same two steps.
     */
    protected String _persistence_get_passportNo() {
        _persistence_checkFetched("passportNo");
        return this.passportNo;
    }

    /**
     * The fetch check for writes and the change notice both run before the field is assigned, so
     * _persistence_propertyChange still sees the old value in the field. The notice is passed on
     * whether or not the value differs.
     */
    protected void _persistence_set_passportNo(String value) {
        _persistence_checkFetchedForSet("passportNo");
        _persistence_propertyChange("passportNo", this.passportNo, value);
        this.passportNo = value;
    }

    protected String _persistence_get_firstName() {
        _persistence_checkFetched("firstName");
        return this.firstName;
    }

    /**
     * Same order as the passportNo helper: check, notify with the old field value, then assign.
     */
    protected void _persistence_set_firstName(String value) {
        _persistence_checkFetchedForSet("firstName");
        _persistence_propertyChange("firstName", this.firstName, value);
        this.firstName = value;
    }

    protected String _persistence_get_lastName() {
        _persistence_checkFetched("lastName");
        return this.lastName;
    }

    protected void _persistence_set_lastName(String value) {
        _persistence_checkFetchedForSet("lastName");
        _persistence_propertyChange("lastName", this.lastName, value);
        this.lastName = value;
    }

    protected Date _persistence_get_passportGivenWhen() {
        _persistence_checkFetched("passportGivenWhen");
        return this.passportGivenWhen;
    }

    /**
     * Date fields follow the same check, notify, assign order as the string fields.
     */
    protected void _persistence_set_passportGivenWhen(Date value) {
        _persistence_checkFetchedForSet("passportGivenWhen");
        _persistence_propertyChange("passportGivenWhen", this.passportGivenWhen, value);
        this.passportGivenWhen = value;
    }

    protected String _persistence_get_egrip() {
        _persistence_checkFetched("egrip");
        return this.egrip;
    }

    protected void _persistence_set_egrip(String value) {
        _persistence_checkFetchedForSet("egrip");
        _persistence_propertyChange("egrip", this.egrip, value);
        this.egrip = value;
    }

    protected String _persistence_get_middleName() {
        _persistence_checkFetched("middleName");
        return this.middleName;
    }

    protected void _persistence_set_middleName(String value) {
        _persistence_checkFetchedForSet("middleName");
        _persistence_propertyChange("middleName", this.middleName, value);
        this.middleName = value;
    }

    protected String _persistence_get_passportGivenBy() {
        _persistence_checkFetched("passportGivenBy");
        return this.passportGivenBy;
    }

    protected void _persistence_set_passportGivenBy(String value) {
        _persistence_checkFetchedForSet("passportGivenBy");
        _persistence_propertyChange("passportGivenBy", this.passportGivenBy, value);
        this.passportGivenBy = value;
    }

    /**
     * Fetch check for birthDate before the read, as in the other read helpers.
     */
    protected Date _persistence_get_birthDate() {
        _persistence_checkFetched("birthDate");
        return this.birthDate;
    }

    protected void _persistence_set_birthDate(Date value) {
        _persistence_checkFetchedForSet("birthDate");
        _persistence_propertyChange("birthDate", this.birthDate, value);
        this.birthDate = value;
    }

    protected String _persistence_get_passportSeries() {
        _persistence_checkFetched("passportSeries");
        return this.passportSeries;
    }

    /**
     * Last of the write helpers, same check, notify, assign order as the rest.
     */
    protected void _persistence_set_passportSeries(String value) {
        _persistence_checkFetchedForSet("passportSeries");
        _persistence_propertyChange("passportSeries", this.passportSeries, value);
        this.passportSeries = value;
    }

    /**
     * Fixed serialization id; serialized instances of this class only deserialize while the value
     * stays the same.
     */
    private static final long serialVersionUID = 8312333916125504724L;
}
