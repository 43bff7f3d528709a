/*
 * Pairs a found card with hit details: the entity name of the hits and a map from string keys to
 * string values. The map has no setter, so it is filled through the reference that getHits
 * returns.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CardSearchResult implements Serializable {

    protected CardPayload card;

    protected CardSearchHitInfo hits;

    public CardPayload getCard() {
        return card;
    }

    public void setCard(CardPayload card) {
        this.card = card;
    }

    public CardSearchHitInfo getHits() {
        return hits;
    }

    public void setHits(CardSearchHitInfo hits) {
        this.hits = hits;
    }

    public static class CardSearchHitInfo implements Serializable {
        protected String entityName;

        /**
         * Created per instance, so no two hit infos share a map and getHits never returns null.
         */
        protected Map<String, String> hits = new HashMap<>();

        public String getEntityName() {
            return entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public Map<String, String> getHits() {
            return hits;
        }
    }

}
