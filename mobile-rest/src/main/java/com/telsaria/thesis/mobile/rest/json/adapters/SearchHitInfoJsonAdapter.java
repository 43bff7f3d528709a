/*
 * Writes the full-text hits for one card as a JSON array of {property_caption, phrase_text}
 * objects. The output is capped at MAX_SEARCH_HITS_ARRAY_SIZE entries, taken in the map's
 * iteration order. Each phrase is trimmed, and if still longer than MAX_SEARCH_PHRASE_LENGTH it is
 * shortened and ends with "...". Captions come from the full-text search service.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.fts.app.FtsService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardSearchResult;

import java.io.IOException;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * For REST
 *
 */

@ManagedBean(SearchHitInfoJsonAdapter.NAME)
public class SearchHitInfoJsonAdapter implements JacksonSerializer<CardSearchResult.CardSearchHitInfo> {

    /**
     * Bean name; it differs from the class name and is the name used for registration.
     */
    public static final String NAME = "thesis_cardSearchResultJsonAdapter";

    public static final int MAX_SEARCH_HITS_ARRAY_SIZE = 3;
    public static final int MAX_SEARCH_PHRASE_LENGTH = 100;

    @Inject
    protected FtsService ftsService;

    @Override
    public void serialize(CardSearchResult.CardSearchHitInfo hitInfo, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartArray();
        Map<String, String> hits = hitInfo.getHits();

        int idx = 0;
        for (Map.Entry<String, String> entry : hits.entrySet()) {
            // The counter is compared before it is raised: on the fourth entry idx is 3, so the
            // loop stops after three objects.
            if (idx++ == MAX_SEARCH_HITS_ARRAY_SIZE) break;
            gen.writeStartObject();
            // The hit key is a property path; the service turns it into a caption for the card's
            // entity type.
            gen.writeStringField("property_caption", ftsService.getHitPropertyCaption(hitInfo.getEntityName(), entry.getKey()));
            String value = StringUtils.trim(entry.getValue());
            if (value.length() > MAX_SEARCH_PHRASE_LENGTH) {
                value = StringUtils.substring(value, 0, MAX_SEARCH_PHRASE_LENGTH);
                // Cuts back to the last "..." within the first 100 chars, if any, and adds "...".
                // With no "..." present, substringBeforeLast keeps all 100 chars, giving 103 in
                // total.
                value = StringUtils.substringBeforeLast(value, "...") + "...";
            }
            gen.writeStringField("phrase_text", value);
            gen.writeEndObject();
        }

        gen.writeEndArray();
    }

    @Override
    public Class<CardSearchResult.CardSearchHitInfo> getType() {
        return CardSearchResult.CardSearchHitInfo.class;
    }
}
