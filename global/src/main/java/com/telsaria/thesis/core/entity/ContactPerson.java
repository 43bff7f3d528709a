/*
 * Persists a company's contact person in DF_CONTACT_PERSON: a stored name; first, middle and last
 * name parts; an email; a sex code; and the initialsFirst flag. The link to the company is lazy,
 * and the person is deleted when the company is. Sex is kept as the SexEnum id string and
 * converted on each get and set. getFirstValidName picks the first non-blank of the name fields,
 * as a fallback when the stored name is empty.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.thesis.core.enums.SexEnum;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;

/**
 * A person at a company the organization corresponds with. The display name is built from the
 * name parts, initials first or last as initialsFirst says.
 */
@Entity(name = "df$ContactPerson")
@Table(name = "DF_CONTACT_PERSON")
@NamePattern("%s|name")
@EnableRestore
@TrackEditScreenHistory
public class ContactPerson extends StandardEntity {

    private static final long serialVersionUID = -6059219394416447036L;

    /**
     * Deleting the Company removes this person. This matches the cascade that Company declares on
     * its contactPersons side.
     */
    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COMPANY_ID")
    protected Company company;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "FIRST_NAME", length = 100)
    protected String firstName;

    @Column(name = "MIDDLE_NAME", length = 100)
    protected String middleName;

    @Column(name = "LAST_NAME", length = 100)
    protected String lastName;

    @Column(name = "EMAIL", length = 100)
    protected String email;

    /**
     * Stores the SexEnum id.
     */
    @Column(name = "SEX", length = 1)
    protected String sex;

    /**
     * True when the name is built as initials followed by the last name.
     */
    @Column(name = "INITIALS_FIRST")
    protected Boolean initialsFirst;

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Converts the stored id on every call. What comes back for a null or unknown id is decided by
     * SexEnum.fromId.
     */
    public SexEnum getSex() {
        return SexEnum.fromId(sex);
    }

    public void setSex(SexEnum sex) {
        // A null enum clears the column instead of failing on getId.
        this.sex = sex == null ? null : sex.getId();
    }

    public Boolean getInitialsFirst() {
        return initialsFirst;
    }

    public void setInitialsFirst(Boolean initialsFirst) {
        this.initialsFirst = initialsFirst;
    }

    /**
     * Returns the first non-blank value in the order name, firstName, lastName, middleName, as
     * Individual does; an empty string when all are blank.
     */
    public String getFirstValidName() {
        // isNotBlank skips null, empty and whitespace-only values, so a name of "  " falls through
        // to firstName. The value returned is the getter's own, untrimmed. Example: with name
        // blank, firstName null and lastName "Doe", the method skips name and firstName and
        // returns "Doe".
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
        // Returns an empty string rather than null, so callers can use the result without a null
        // check.
        return StringUtils.EMPTY;
    }
}
