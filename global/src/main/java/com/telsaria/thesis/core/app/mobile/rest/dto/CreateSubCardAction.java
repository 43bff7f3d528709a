/*
 * Extends the process action with a list of card type UUIDs. The list starts empty rather than
 * null and is replaced whole by the setter.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

public class CreateSubCardAction extends CardProcessAction {

    protected List<UUID> cardTypes = Lists.newArrayList();

    public List<UUID> getCardTypes() {
        return cardTypes;
    }

    public void setCardTypes(List<UUID> cardTypes) {
        this.cardTypes = cardTypes;
    }

}
