/*
 * Jackson mix-in that fixes the JSON key of each CardPayload getter, turning a card into a
 * snake_case object. Nested values such as originator info, comments, properties and permissions
 * are serialized by their own types, so their keys come from their own mappings, e.g.
 * CardCommentPayloadMixin for the comments list and PersonCardOriginatorInfoMixin for a person
 * originator wherever those are registered.
 */
package com.telsaria.thesis.mobile.rest.json.mixins;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardCommentPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProcessAction;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.cardinfo.CardOriginatorInfo;
import com.telsaria.thesis.core.app.mobile.rest.dto.permissions.CardPermissions;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public abstract class CardPayloadMixin extends CardPayload {

    @JsonProperty("id")
    public abstract UUID getId();

    @JsonProperty("type_id")
    public abstract UUID getTypeId();

    @JsonProperty("kind_id")
    public abstract UUID getKindId();

    /**
     * The key is creator, not creator_id, although the value is the creator's UUID.
     */
    @JsonProperty("creator")
    public abstract UUID getCreatorId();

    @JsonProperty("create_ts")
    public abstract Date getCreateTs();

    @JsonProperty("description")
    public abstract String getDescription();

    @JsonProperty("card_originator_info")
    public abstract CardOriginatorInfo getCardOriginatorInfo();

    @JsonProperty("list_item_info")
    public abstract List<String> getListItemInfo();

    @JsonProperty("additional_header_info")
    public abstract List<String> getAdditionalHeaderInfo();

    @JsonProperty("process_id")
    public abstract String getProcessId();

    @JsonProperty("state")
    public abstract String getState();

    @JsonProperty("loc_state")
    public abstract String getLocState();

    /**
     * Boxed Boolean, so important can be written as null, while cancel_process_enabled below is a
     * primitive and is always true or false.
     */
    @JsonProperty("important")
    public abstract Boolean getImportant();

    @JsonProperty("properties")
    public abstract List<CardProperty> getProperties();

    @JsonProperty("attachments")
    public abstract List<CardAttachment> getAttachments();

    @JsonProperty("assignments")
    public abstract List<Assignment> getAssignments();

    @JsonProperty("actions")
    public abstract List<CardProcessAction> getActions();

    @JsonProperty("permissions")
    public abstract CardPermissions getPermissions();

    @JsonProperty("process_ids_available_to_start")
    public abstract List<UUID> getProcessIdsAvailableToStart();

    @JsonProperty("cancel_process_enabled")
    public abstract boolean getCancelProcessEnabled();

    @JsonProperty("roles")
    public abstract List<CardRole> getRoles();

    /**
     * The getter is getCardComments but the key is comments; because mix-ins match by method
     * signature, renaming getCardComments in CardPayload without renaming it here loses this
     * mapping.
     */
    @JsonProperty("comments")
    public abstract List<CardCommentPayload> getCardComments();
}
