/*
 * Contractor is a persistent correspondent subtype, stored in its own DF_CONTRACTOR table joined
 * to the parent row through CORRESPONDENT_ID and marked with discriminator value "R". Every public
 * getter and setter goes through a protected _persistence_get_/_persistence_set_ pair. That pair
 * runs the EclipseLink fetch check for the attribute and reports the change to change tracking
 * before it touches the field. After writing, each public setter reads the value back and fires
 * propertyChanged only when the old and new values differ according to
 * InstanceUtils.propertyValueEquals. The name-keyed _persistence_get and _persistence_set read and
 * write the raw fields directly, with no fetch check and no notifications.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * The instance-name pattern refers to a "name" property that this class does not declare, so it
 * must come from Correspondent or one of its ancestors.
 */
@Entity(name = "df$Contractor")
@Table(name = "DF_CONTRACTOR")
@PrimaryKeyJoinColumn(name = "CORRESPONDENT_ID", referencedColumnName = "ID")
@DiscriminatorValue("R")
@NamePattern("%s|name")
@Listeners("thesis_BelongOrganizationEntityListener")
public class Contractor extends Correspondent implements BelongOrganization, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {

    /**
     * Keep this value fixed so that serialized Contractor instances stay readable by both sides.
     */
    private static final long serialVersionUID = -7263743563380731759L;

    /**
     * The database column holds at most 12 characters of INN.
     */
    @Column(name = "INN", length = 12)
    protected String inn;

    @Column(name = "POSTAL_ADDRESS", length = 300)
    protected String postalAddress;

    @Column(name = "LEGAL_ADDRESS", length = 300)
    protected String legalAddress;

    /**
     * No length is given here, so the JPA default column length of 255 applies to phone; the same
     * holds for email.
     */
    @Column(name = "PHONE")
    protected String phone;

    @Column(name = "FAX", length = 100)
    protected String fax;

    @Column(name = "EMAIL")
    protected String email;

    /**
     * The trailing underscore keeps the column name distinct from the word COMMENT, which some
     * databases treat as a keyword.
     */
    @Column(name = "COMMENT_", length = 1000)
    protected String comment;

    @OneToMany(mappedBy = "contractor", fetch = FetchType.LAZY)
    @OnDelete(DeletePolicy.CASCADE)
    @Composition
    protected List<ContractorAccount> accounts;

    @Column(name = "WEBSITE", length = 300)
    protected String website;

    /**
     * New instances start as false rather than null, but a row with a NULL column or a
     * setNonResident(null) call can still leave null here; supplier and customer behave the same
     * way.
     */
    @Column(name = "NON_RESIDENT")
    protected Boolean nonResident = false;

    @Column(name = "SUPPLIER")
    protected Boolean supplier = false;

    @Column(name = "CUSTOMER")
    protected Boolean customer = false;

    public String getInn() {
        return _persistence_get_inn();
    }

    /**
     * The old value is read through the checked getter, the new value is written, and then it is
     * read back. propertyChanged fires only when the two differ, so calling setInn("7701") while
     * inn is already "7701" emits no event. Every setter below follows this same pattern.
     */
    public void setInn(String inn) {
        String oldValue = getInn();
        _persistence_set_inn(inn);
        String newValue = getInn();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("inn", oldValue, newValue);
        }
    }

    public String getPostalAddress() {
        return _persistence_get_postalAddress();
    }

    public void setPostalAddress(String postalAddress) {
        String oldValue = getPostalAddress();
        _persistence_set_postalAddress(postalAddress);
        String newValue = getPostalAddress();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("postalAddress", oldValue, newValue);
        }
    }

    public String getLegalAddress() {
        return _persistence_get_legalAddress();
    }

    public void setLegalAddress(String legalAddress) {
        String oldValue = getLegalAddress();
        _persistence_set_legalAddress(legalAddress);
        String newValue = getLegalAddress();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("legalAddress", oldValue, newValue);
        }
    }

    public String getPhone() {
        return _persistence_get_phone();
    }

    public void setPhone(String phone) {
        String oldValue = getPhone();
        _persistence_set_phone(phone);
        String newValue = getPhone();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("phone", oldValue, newValue);
        }
    }

    public String getFax() {
        return _persistence_get_fax();
    }

    public void setFax(String fax) {
        String oldValue = getFax();
        _persistence_set_fax(fax);
        String newValue = getFax();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("fax", oldValue, newValue);
        }
    }

    public String getEmail() {
        return _persistence_get_email();
    }

    public void setEmail(String email) {
        String oldValue = getEmail();
        _persistence_set_email(email);
        String newValue = getEmail();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("email", oldValue, newValue);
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

    public List<ContractorAccount> getAccounts() {
        return _persistence_get_accounts();
    }

    /**
     * Adding to or removing from the list returned by getAccounts does not pass through this
     * setter, so such edits fire no propertyChanged event; only replacing the whole list does.
     */
    public void setAccounts(List<ContractorAccount> accounts) {
        List<ContractorAccount> oldValue = getAccounts();
        _persistence_set_accounts(accounts);
        List<ContractorAccount> newValue = getAccounts();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("accounts", oldValue, newValue);
        }
    }

    public String getWebsite() {
        return _persistence_get_website();
    }

    public void setWebsite(String website) {
        String oldValue = getWebsite();
        _persistence_set_website(website);
        String newValue = getWebsite();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("website", oldValue, newValue);
        }
    }

    public Boolean getNonResident() {
        return _persistence_get_nonResident();
    }

    public void setNonResident(Boolean nonResident) {
        Boolean oldValue = getNonResident();
        _persistence_set_nonResident(nonResident);
        Boolean newValue = getNonResident();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("nonResident", oldValue, newValue);
        }
    }

    public Boolean getSupplier() {
        return _persistence_get_supplier();
    }

    public void setSupplier(Boolean supplier) {
        Boolean oldValue = getSupplier();
        _persistence_set_supplier(supplier);
        Boolean newValue = getSupplier();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("supplier", oldValue, newValue);
        }
    }

    public Boolean getCustomer() {
        return _persistence_get_customer();
    }

    /**
     * The comparison here is on the Boolean objects themselves, so null and false count as
     * different only if propertyValueEquals treats them so.
     */
    public void setCustomer(Boolean customer) {
        Boolean oldValue = getCustomer();
        _persistence_set_customer(customer);
        Boolean newValue = getCustomer();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("customer", oldValue, newValue);
        }
    }

    /**
     * The superclass runs first. Then the listener, fetch group, session and primary key are
     * cleared, so the clone shares no change tracking, session binding or identity with the
     * original instance.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * The argument is ignored and a fresh, empty Contractor is returned each time.
     */
    @Override
    public Object _persistence_new(PersistenceObject object) {
        return new Contractor();
    }

    // attribute names are interned by the persistence layer, so they are compared by reference
    @Override
    public Object _persistence_get(String s) {
        // The field is returned as stored, with no fetch check, which is unlike the public
        // getters.
        if (s == "website") {
            return website;
        }
        if (s == "postalAddress") {
            return postalAddress;
        }
        if (s == "nonResident") {
            return nonResident;
        }
        if (s == "phone") {
            return phone;
        }
        if (s == "supplier") {
            return supplier;
        }
        if (s == "inn") {
            return inn;
        }
        if (s == "comment") {
            return comment;
        }
        if (s == "accounts") {
            return accounts;
        }
        if (s == "fax") {
            return fax;
        }
        if (s == "legalAddress") {
            return legalAddress;
        }
        if (s == "email") {
            return email;
        }
        if (s == "customer") {
            return customer;
        }
        // Any name not matched above, including one built at run time that is equal but not the
        // same reference, falls through to the Correspondent fields.
        return super._persistence_get(s);
    }

    @Override
    public void _persistence_set(String s, Object o) {
        // The field is assigned directly, with no fetch check and no change notification. A value
        // of the wrong type makes the cast throw ClassCastException.
        if (s == "website") {
            website = (String) o;
            return;
        }
        if (s == "postalAddress") {
            postalAddress = (String) o;
            return;
        }
        if (s == "nonResident") {
            nonResident = (Boolean) o;
            return;
        }
        if (s == "phone") {
            phone = (String) o;
            return;
        }
        if (s == "supplier") {
            supplier = (Boolean) o;
            return;
        }
        if (s == "inn") {
            inn = (String) o;
            return;
        }
        if (s == "comment") {
            comment = (String) o;
            return;
        }
        if (s == "accounts") {
            // This is an unchecked cast of a raw List, so the element types are not verified here.
            accounts = (List) o;
            return;
        }
        if (s == "fax") {
            fax = (String) o;
            return;
        }
        if (s == "legalAddress") {
            legalAddress = (String) o;
            return;
        }
        if (s == "email") {
            email = (String) o;
            return;
        }
        if (s == "customer") {
            customer = (Boolean) o;
            return;
        }
        // Names not handled here are passed on to the superclass.
        super._persistence_set(s, o);
    }

    /**
     * The fetch check for the attribute runs before the field is read. This is the path every
     * public getter takes.
     */
    protected String _persistence_get_website() {
        _persistence_checkFetched("website");
        return website;
    }

    /**
     * The order matters. The fetch check for a write comes first. Then _persistence_propertyChange
     * receives the old value while this.website still holds it, and only then is the field
     * assigned; assigning first would report the new value as the old one.
     */
    protected void _persistence_set_website(String website) {
        _persistence_checkFetchedForSet("website");
        _persistence_propertyChange("website", this.website, website);
        this.website = website;
    }

    protected String _persistence_get_postalAddress() {
        _persistence_checkFetched("postalAddress");
        return postalAddress;
    }

    protected void _persistence_set_postalAddress(String postalAddress) {
        _persistence_checkFetchedForSet("postalAddress");
        _persistence_propertyChange("postalAddress", this.postalAddress, postalAddress);
        this.postalAddress = postalAddress;
    }

    protected Boolean _persistence_get_nonResident() {
        _persistence_checkFetched("nonResident");
        return nonResident;
    }

    protected void _persistence_set_nonResident(Boolean nonResident) {
        _persistence_checkFetchedForSet("nonResident");
        _persistence_propertyChange("nonResident", this.nonResident, nonResident);
        this.nonResident = nonResident;
    }

    protected String _persistence_get_phone() {
        _persistence_checkFetched("phone");
        return phone;
    }

    protected void _persistence_set_phone(String phone) {
        _persistence_checkFetchedForSet("phone");
        _persistence_propertyChange("phone", this.phone, phone);
        this.phone = phone;
    }

    protected Boolean _persistence_get_supplier() {
        _persistence_checkFetched("supplier");
        return supplier;
    }

    protected void _persistence_set_supplier(Boolean supplier) {
        _persistence_checkFetchedForSet("supplier");
        _persistence_propertyChange("supplier", this.supplier, supplier);
        this.supplier = supplier;
    }

    protected String _persistence_get_inn() {
        _persistence_checkFetched("inn");
        return inn;
    }

    protected void _persistence_set_inn(String inn) {
        _persistence_checkFetchedForSet("inn");
        _persistence_propertyChange("inn", this.inn, inn);
        this.inn = inn;
    }

    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return comment;
    }

    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
    }

    /**
     * This method uses a raw List, while the public getAccounts exposes List<ContractorAccount>.
     */
    protected List _persistence_get_accounts() {
        _persistence_checkFetched("accounts");
        return accounts;
    }

    /**
     * The same order holds here: check, then report the change with the still-current list, then
     * assign.
     */
    protected void _persistence_set_accounts(List accounts) {
        _persistence_checkFetchedForSet("accounts");
        _persistence_propertyChange("accounts", this.accounts, accounts);
        this.accounts = accounts;
    }

    protected String _persistence_get_fax() {
        _persistence_checkFetched("fax");
        return fax;
    }

    protected void _persistence_set_fax(String fax) {
        _persistence_checkFetchedForSet("fax");
        _persistence_propertyChange("fax", this.fax, fax);
        this.fax = fax;
    }

    protected String _persistence_get_legalAddress() {
        _persistence_checkFetched("legalAddress");
        return legalAddress;
    }

    protected void _persistence_set_legalAddress(String legalAddress) {
        _persistence_checkFetchedForSet("legalAddress");
        _persistence_propertyChange("legalAddress", this.legalAddress, legalAddress);
        this.legalAddress = legalAddress;
    }

    protected String _persistence_get_email() {
        _persistence_checkFetched("email");
        return email;
    }

    protected void _persistence_set_email(String email) {
        _persistence_checkFetchedForSet("email");
        _persistence_propertyChange("email", this.email, email);
        this.email = email;
    }

    protected Boolean _persistence_get_customer() {
        _persistence_checkFetched("customer");
        return customer;
    }

    /**
     * This is the last of the checked setter pairs, and it uses the same check, report and assign
     * order.
     */
    protected void _persistence_set_customer(Boolean customer) {
        _persistence_checkFetchedForSet("customer");
        _persistence_propertyChange("customer", this.customer, customer);
        this.customer = customer;
    }
}
