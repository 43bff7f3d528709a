/*
 * Holds loaded cards together with a separate list of UUIDs under notFound. Both lists start null,
 * and each setter returns the instance for chaining.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class CardsLoadResponse implements Serializable {

    protected List<CardPayload> cards;

    protected List<UUID> notFound;

    public List<CardPayload> getCards() {
        return cards;
    }

    public CardsLoadResponse setCards(List<CardPayload> cards) {
        this.cards = cards;
        return this;
    }

    public List<UUID> getNotFound() {
        return notFound;
    }

    public CardsLoadResponse setNotFound(List<UUID> notFound) {
        this.notFound = notFound;
        return this;
    }

}
