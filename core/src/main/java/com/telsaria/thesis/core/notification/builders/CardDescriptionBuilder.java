package com.telsaria.thesis.core.notification.builders;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.TsCard;

import java.util.Map;

/**
 * Builds card HTML description of passed {@link com.telsaria.thesis.core.entity.TsCard} instance
 */
public interface CardDescriptionBuilder<T extends TsCard> {

    String build(T card, User u);

    /**
     * Build {@link com.telsaria.thesis.core.entity.TsCard} caption
     *
     * @param card {@link com.telsaria.thesis.core.entity.TsCard} instance
     * @return caption for passed {@link com.telsaria.thesis.core.entity.TsCard}  instance
     */
    String buildCaption(T card);

    /**
     * Build {@link com.telsaria.thesis.core.entity.TsCard} Map of descriptions and values represented attributes of passed {@link com.telsaria.thesis.core.entity.TsCard} instance.
     *
     * @param card {@link com.telsaria.thesis.core.entity.TsCard} instance
     * @return <code>LinkedHashMap</code> containing to <code>String[key, value]</code> pairs
     */
    Map<String, String> buildDescriptionPropertiesCollection(T card);

}
