/*
 * JPA entity for the TS_ACCEPTANCE_DATA table, recording how a card was accepted: the receiving
 * date, the result, any disagreements, who accepted and that person's name, position, organization
 * and sources of authority. The two enum-typed properties are stored as id strings; their getters
 * convert the id with fromId, and their setters store getId() or null. copyFrom copies all
 * thirteen fields this class declares from another instance through these accessors. The instance
 * name comes from the acceptanceResult property through the name pattern.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.thesis.core.enums.AcceptanceResult;
import com.telsaria.thesis.core.enums.AcceptedBy;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@NamePattern("%s|acceptanceResult")
@Table(name = "TS_ACCEPTANCE_DATA")
@Entity(name = "ts$AcceptanceData")
@SystemLevel
public class AcceptanceData extends StandardEntity {
    /**
     * Keeping this value fixed keeps serialized instances compatible across builds of the class.
     */
    static final long serialVersionUID = 4990252690483297375L;

    /**
     * The link lives in this table's CARD_ID column, and the lazy fetch means the card is loaded
     * only when it is accessed, not with this entity.
     */
    @JoinColumn(name = "CARD_ID")
    @OneToOne(fetch = FetchType.LAZY)
    protected TsCard card;

    /**
     * With TemporalType.DATE only the calendar date is stored, so any time of day set on the Date
     * is not kept.
     */
    @Column(name = "RECEIVING_DATE")
    @Temporal(TemporalType.DATE)
    protected Date receivingDate;

    //  AcceptanceResult enum
    @Column(name = "ACCEPTANCE_RESULT", nullable = false)
    protected String acceptanceResult = AcceptanceResult.WITHOUT_DISAGREEMENTS.getId();

    /**
     * The column allows up to 1000 characters, the same limit as the authority and other-data
     * columns.
     */
    @Column(name = "DISAGREEMENTS", length = 1000)
    protected String disagreements;

    //  AcceptedBy enum
    @Column(name = "ACCEPTED_BY")
    @MetaProperty(mandatory = true)
    protected String acceptedBy = AcceptedBy.RECEIVER.getId();

    @Column(name = "LAST_NAME")
    protected String lastName;

    @Column(name = "NAME_")
    protected String name;

    @Column(name = "PATRONYMIC")
    protected String patronymic;

    @Column(name = "POSITION_")
    protected String position;

    @Column(name = "ORGANIZATION")
    protected String organization;

    @Column(name = "SOURCE_OF_AUTHORITY", length = 1000)
    protected String sourceOfAuthority;

    @Column(name = "ORG_SOURCE_OF_AUTHORITY", length = 1000)
    protected String organizationSourceOfAuthority;

    @Column(name = "OTHER_DATA", length = 1000)
    protected String otherData;

    public TsCard getCard() {
        return card;
    }

    public void setCard(TsCard card) {
        this.card = card;
    }

    public Date getReceivingDate() {
        return receivingDate;
    }

    public void setReceivingDate(Date receivingDate) {
        this.receivingDate = receivingDate;
    }

    public AcceptanceResult getAcceptanceResult() {
        // The stored id string is turned back into the enum on each call, so the result depends on
        // what fromId does with the current id.
        return AcceptanceResult.fromId(acceptanceResult);
    }

    public void setAcceptanceResult(AcceptanceResult acceptanceResult) {
        // A null argument clears the stored id, even though the ACCEPTANCE_RESULT column is
        // declared nullable = false.
        this.acceptanceResult = acceptanceResult == null ? null : acceptanceResult.getId();
    }

    public String getDisagreements() {
        return disagreements;
    }

    public void setDisagreements(String disagreements) {
        this.disagreements = disagreements;
    }

    public AcceptedBy getAcceptedBy() {
        // Like getAcceptanceResult, this converts the stored id on each call.
        return AcceptedBy.fromId(acceptedBy);
    }

    public void setAcceptedBy(AcceptedBy acceptedBy) {
        // A null argument clears the id, even though the property is marked mandatory in its
        // metadata.
        this.acceptedBy = acceptedBy == null ? null : acceptedBy.getId();
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPatronymic() {
        return patronymic;
    }

    public void setPatronymic(String patronymic) {
        this.patronymic = patronymic;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getSourceOfAuthority() {
        return sourceOfAuthority;
    }

    public void setSourceOfAuthority(String sourceOfAuthority) {
        this.sourceOfAuthority = sourceOfAuthority;
    }

    public String getOrganizationSourceOfAuthority() {
        return organizationSourceOfAuthority;
    }

    public void setOrganizationSourceOfAuthority(String organizationSourceOfAuthority) {
        this.organizationSourceOfAuthority = organizationSourceOfAuthority;
    }

    public String getOtherData() {
        return otherData;
    }

    public void setOtherData(String otherData) {
        this.otherData = otherData;
    }

    /**
     * The source must not be null, or the first getter call throws NullPointerException. The card
     * reference is shared, not duplicated. Enum fields go through the enum getters and setters, so
     * the id is rebuilt from the enum rather than copied as a raw string. Fields inherited from
     * StandardEntity are not touched.
     */
    public void copyFrom(AcceptanceData srcAcceptanceData) {
        this.setCard(srcAcceptanceData.getCard());
        this.setSourceOfAuthority(srcAcceptanceData.getSourceOfAuthority());
        this.setReceivingDate(srcAcceptanceData.getReceivingDate());
        this.setAcceptanceResult(srcAcceptanceData.getAcceptanceResult());
        this.setAcceptedBy(srcAcceptanceData.getAcceptedBy());
        this.setDisagreements(srcAcceptanceData.getDisagreements());
        this.setLastName(srcAcceptanceData.getLastName());
        this.setName(srcAcceptanceData.getName());
        this.setOrganization(srcAcceptanceData.getOrganization());
        this.setOrganizationSourceOfAuthority(srcAcceptanceData.getOrganizationSourceOfAuthority());
        this.setOtherData(srcAcceptanceData.getOtherData());
        this.setPatronymic(srcAcceptanceData.getPatronymic());
        this.setPosition(srcAcceptanceData.getPosition());
    }
}
