package com.telsaria.thesis.mobile.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardSearchResult;

import java.util.List;

/**
 * A page of full-text card search results together with the number of all results.
 */
public class CardsSearchResponse {

    @JsonProperty("total_results")
    protected int totalResults;

    @JsonProperty("cards")
    protected List<CardSearchResult> cards;

    public CardsSearchResponse(List<CardSearchResult> cards, int totalResults) {
        this.cards = cards;
        this.totalResults = totalResults;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public List<CardSearchResult> getCards() {
        return cards;
    }
}
