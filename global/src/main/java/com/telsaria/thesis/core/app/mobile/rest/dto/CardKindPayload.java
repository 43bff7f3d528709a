/*
 * Extends the card metadata payload with the ID of a type and a flag for disabling the adding of
 * process actors; unlike some inherited setters, these setters return void and cannot be chained.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import java.util.UUID;

public class CardKindPayload extends CardMetadataPayload {
    protected UUID typeId;

    protected boolean processActorsAddingDisabled;

    public CardKindPayload() {
    }

    public UUID getTypeId() {
        return typeId;
    }

    public void setTypeId(UUID typeId) {
        this.typeId = typeId;
    }


    public boolean isProcessActorsAddingDisabled() {
        return processActorsAddingDisabled;
    }

    public void setProcessActorsAddingDisabled(boolean processActorsAddingDisabled) {
        this.processActorsAddingDisabled = processActorsAddingDisabled;
    }
}
