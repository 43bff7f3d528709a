/*
 * Describes a card originator who is a user, for the client: the user id, avatar id, position and
 * display value, each held as set with no checks. getType answers the constant "person", which
 * tells this kind apart from the text-only StringCardOriginatorInfo.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.cardinfo;

import java.util.UUID;

/**
 * Originator of a card who is a user: the user, his mobile avatar, position and name.
 */
public class PersonCardOriginatorInfo implements CardOriginatorInfo {

    private static final long serialVersionUID = 2148236617440815063L;

    public static final String TYPE = "person";

    protected UUID userId;

    protected String avatarId;

    protected String position;

    protected String value;

    /**
     * Taken from the class constant rather than from a field, so it needs no setter and cannot
     * disagree with the class.
     */
    public String getType() {
        return TYPE;
    }

    public UUID getUserId() {
        return userId;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
