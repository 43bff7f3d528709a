/*
 * Gathers what the mobile client is given about one card: identifiers, creation data, description,
 * raw and localized state, originator and display strings, properties, attachments, roles,
 * assignments, comments, available actions, permissions, startable processes and a cancel flag.
 * Every setter stores the given reference and returns this, so a payload is built by chaining, and
 * lists handed in are shared with the caller rather than copied. Several lists hold workflow
 * entities such as CardAttachment, CardRole and Assignment directly instead of payload types.
 * Equality and hash code depend on id only.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import com.telsaria.thesis.core.app.mobile.rest.dto.cardinfo.CardOriginatorInfo;
import com.telsaria.thesis.core.app.mobile.rest.dto.permissions.CardPermissions;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CardPayload implements Serializable {

    protected UUID id; //card ID

    protected UUID typeId; //card type ID

    protected UUID kindId; //card kind ID

    protected UUID creatorId; //card creator ID

    protected Date createTs; //card created

    protected String description; //card description

    protected CardOriginatorInfo cardOriginatorInfo; //card originators

    /**
     * Free-form strings kept in the order given; nothing here checks their count or content.
     */
    protected List<String> listItemInfo; //list item

    protected List<String> additionalHeaderInfo; //additional header item

    protected String state; //card state

    /**
     * Paired with state by meaning only; the two are set independently, so nothing here keeps them
     * in step.
     */
    protected String locState; //card state localized

    /**
     * Held as a String, unlike processIdsAvailableToStart, which holds UUIDs.
     */
    protected String processId; //card process

    /**
     * A Boolean object, so null is a third value next to true and false; unboxing getImportant()
     * into a boolean throws NullPointerException when it was never set.
     */
    protected Boolean important; //important

    protected List<CardProperty> properties; //card properties

    protected List<CardAttachment> attachments; //card attachments

    protected List<CardProcessAction> actions; //card actions

    protected CardPermissions permissions; //card permissions

    /**
     * Each entry is a process UUID; the list stays null until setProcessIdsAvailableToStart is
     * called.
     */
    protected List<UUID> processIdsAvailableToStart; //processIds available to start

    /**
     * List fields such as roles default to null, not to an empty list, so readers must check
     * before iterating.
     */
    protected List<CardRole> roles;

    protected List<Assignment> assignments;

    /**
     * Nested comment payloads compare by id, so removing one from this list by equals drops the
     * first entry with a matching id.
     */
    protected List<CardCommentPayload> cardComments;

    /**
     * Primitive, so it is false until setCancelProcessEnabled(true) is called; its getter is named
     * getCancelProcessEnabled rather than isCancelProcessEnabled.
     */
    protected boolean cancelProcessEnabled;

    public UUID getId() {
        return id;
    }

    public CardPayload setId(UUID id) {
        this.id = id;
        return this;
    }

    public UUID getTypeId() {
        return typeId;
    }

    public CardPayload setTypeId(UUID typeId) {
        this.typeId = typeId;
        return this;
    }

    public UUID getKindId() {
        return kindId;
    }

    public CardPayload setKindId(UUID kindId) {
        this.kindId = kindId;
        return this;
    }

    public UUID getCreatorId() {
        return creatorId;
    }

    public CardPayload setCreatorId(UUID creatorId) {
        this.creatorId = creatorId;
        return this;
    }

    public Date getCreateTs() {
        return createTs;
    }

    public CardPayload setCreateTs(Date createTs) {
        this.createTs = createTs;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CardPayload setDescription(String description) {
        this.description = description;
        return this;
    }

    public CardOriginatorInfo getCardOriginatorInfo() {
        return cardOriginatorInfo;
    }

    public CardPayload setCardOriginatorInfo(CardOriginatorInfo cardOriginatorInfo) {
        this.cardOriginatorInfo = cardOriginatorInfo;
        return this;
    }

    public List<String> getListItemInfo() {
        return listItemInfo;
    }

    public CardPayload setListItemInfo(List<String> listItemInfo) {
        this.listItemInfo = listItemInfo;
        return this;
    }

    public List<String> getAdditionalHeaderInfo() {
        return additionalHeaderInfo;
    }

    public CardPayload setAdditionalHeaderInfo(List<String> additionalHeaderInfo) {
        this.additionalHeaderInfo = additionalHeaderInfo;
        return this;
    }

    public List<CardProperty> getProperties() {
        return properties;
    }

    public CardPayload setProperties(List<CardProperty> properties) {
        this.properties = properties;
        return this;
    }

    public List<CardAttachment> getAttachments() {
        return attachments;
    }

    public CardPayload setAttachments(List<CardAttachment> attachments) {
        this.attachments = attachments;
        return this;
    }

    public List<Assignment> getAssignments() {
        return assignments;
    }

    public CardPayload setAssignments(List<Assignment> assignments) {
        this.assignments = assignments;
        return this;
    }

    public List<CardProcessAction> getActions() {
        return actions;
    }

    public CardPayload setActions(List<CardProcessAction> actions) {
        this.actions = actions;
        return this;
    }

    public CardPermissions getPermissions() {
        return permissions;
    }

    public CardPayload setPermissions(CardPermissions permissions) {
        this.permissions = permissions;
        return this;
    }

    public List<CardCommentPayload> getCardComments() {
        return cardComments;
    }

    public CardPayload setCardComments(List<CardCommentPayload> cardComments) {
        this.cardComments = cardComments;
        return this;
    }

    public List<UUID> getProcessIdsAvailableToStart() {
        return processIdsAvailableToStart;
    }

    public CardPayload setProcessIdsAvailableToStart(List<UUID> processIdsAvailableToStart) {
        this.processIdsAvailableToStart = processIdsAvailableToStart;
        return this;
    }

    public String getState() {
        return state;
    }

    public CardPayload setState(String state) {
        this.state = state;
        return this;
    }

    public String getLocState() {
        return locState;
    }

    public CardPayload setLocState(String locState) {
        this.locState = locState;
        return this;
    }

    public String getProcessId() {
        return processId;
    }

    public CardPayload setProcessId(String processId) {
        this.processId = processId;
        return this;
    }

    public Boolean getImportant() {
        return important;
    }

    public CardPayload setImportant(Boolean important) {
        this.important = important;
        return this;
    }

    /**
     * Matches only on exact class and id, so two payloads of the same card with different states
     * or properties are equal, and two with null ids are equal as well.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CardPayload that = (CardPayload) o;

        return !(getId() != null ? !getId().equals(that.getId()) : that.getId() != null);

    }

    /**
     * Returns the id's hash or 0 for a null id, matching equals; changing id while the payload
     * sits in a hash-based collection makes it unreachable there.
     */
    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }

    public List<CardRole> getRoles() {
        return roles;
    }

    public CardPayload setRoles(List<CardRole> roles) {
        this.roles = roles;
        return this;
    }

    public boolean getCancelProcessEnabled() {
        return cancelProcessEnabled;
    }

    public CardPayload setCancelProcessEnabled(boolean cancelProcessEnabled) {
        this.cancelProcessEnabled = cancelProcessEnabled;
        return this;
    }
}
