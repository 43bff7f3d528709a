/*
 * Persistent bank record mapped to DF_BANK, holding naming, bik and account columns, an optional
 * region, an upload flag and an optional parent bank of the same type. Joined inheritance means
 * subclasses keep their own columns in separate tables linked to this one, and the TYPE column
 * tells rows apart, with "SB" marking plain Bank rows. Accessors are plain field reads and writes
 * with no checks.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The name pattern joins name and bik, so name "Alpha" with bik "123456789" is shown as "Alpha
 * (123456789)".
 */
@Entity(name = "df$Bank")
@Table(name = "DF_BANK")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING, length = 2)
@DiscriminatorValue("SB")
@NamePattern("%s (%s)|name,bik")
@TrackEditScreenHistory
@EnableRestore
public class Bank extends StandardEntity
{
    private static final long serialVersionUID = -9162350025207441194L;

    @Column(name = "NAME", length = 200)
    protected String name;

    @Column(name = "SHORT_NAME", length = 200)
    protected String shortName;

    /**
     * Column lengths such as 9 here are schema limits only; setBik and the other setters store a
     * string of any length.
     */
    @Column(name = "BIK", length = 9)
    protected String bik;

    @Column(name = "COR_ACCOUNT", length = 20)
    protected String corAccount;

    /**
     * Lazy fetch: the region is loaded on first access rather than together with the bank.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BANK_REGION_ID")
    protected BankRegion bankRegion;

    @Column(name = "ADDRESS", length = 300)
    protected String address;

    /**
     * Starts false for new instances, but as a Boolean it can still hold null if set or loaded
     * that way.
     */
    @Column(name = "UPLOAD_FROM_CBR")
    protected Boolean uploadFromCbr = false;

    /**
     * Self-reference through PARENT_BANK_ID lets banks form a chain of parents; like the region,
     * it is loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_BANK_ID")
    protected Bank parentBank;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getBik() {
        return bik;
    }

    public void setBik(String bik) {
        this.bik = bik;
    }

    public String getCorAccount() {
        return corAccount;
    }

    public void setCorAccount(String corAccount) {
        this.corAccount = corAccount;
    }

    public BankRegion getBankRegion() {
        return bankRegion;
    }

    public void setBankRegion(BankRegion bankRegion) {
        this.bankRegion = bankRegion;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Boolean getUploadFromCbr() {
        return uploadFromCbr;
    }

    public void setUploadFromCbr(Boolean uploadFromCbr) {
        this.uploadFromCbr = uploadFromCbr;
    }

    public Bank getParentBank() {
        return parentBank;
    }

    public void setParentBank(Bank parentBank) {
        this.parentBank = parentBank;
    }
}
