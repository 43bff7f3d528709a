/*
 * Describes contract cards by reusing the document builder's output and dropping its theme row.
 */
package com.telsaria.thesis.core.notification.builders;

import com.telsaria.thesis.core.entity.Contract;

import java.util.Map;

/**
 * Builder class that build
 * HTML description of {@link com.telsaria.thesis.core.entity.Contract} instance
 *
 */
public class ContractDescriptionBuilder extends DocDescriptionBuilder<Contract> {
    @Override
    public Map<String, String> buildDescriptionPropertiesCollection(Contract card) {
        Map<String, String> properties = super.buildDescriptionPropertiesCollection(card);
        // The key has to be built with the same getLocalizedPropertyName call the parent used. If
        // it is built any other way, the remove call matches nothing and the theme row stays.
        properties.remove(getLocalizedPropertyName(card, "theme"));
        return properties;
    }
}
