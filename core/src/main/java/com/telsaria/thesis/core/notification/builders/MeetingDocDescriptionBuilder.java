/*
 * Describes meeting documents like other documents, but replaces the comment row with the meeting
 * comment. A null or empty meeting comment becomes an empty value.
 */
package com.telsaria.thesis.core.notification.builders;

import com.telsaria.thesis.core.entity.MeetingDoc;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Builder class that build
 * HTML description of {@link com.telsaria.thesis.core.entity.MeetingDoc} instance
 *
 */
public class MeetingDocDescriptionBuilder extends DocDescriptionBuilder<MeetingDoc> {
    @Override
    public Map<String, String> buildDescriptionPropertiesCollection(MeetingDoc card) {
        Map<String, String> properties = super.buildDescriptionPropertiesCollection(card);
        // Removing and then putting places the meeting comment row at the end of the ordered map,
        // after theme, instead of in the comment row's place.
        properties.remove(getLocalizedPropertyName(card, "comment"));
        properties.put(getLocalizedPropertyName(card, "meetingComment"),
                StringUtils.defaultIfEmpty(card.getMeetingComment(), ""));

        return properties;
    }
}
