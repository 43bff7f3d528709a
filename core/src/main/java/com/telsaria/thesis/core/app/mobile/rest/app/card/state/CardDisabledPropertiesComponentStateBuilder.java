/*
 * Applies the access manager's disabled properties to a card's state list by marking each one
 * non-editable through the shared helper. It does not implement CardPropertyComponentStateBuilder,
 * so it is not found along with the other builders and has to be called directly.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.state;

import com.telsaria.thesis.core.app.mobile.rest.app.card.util.PropertyComponentStateHelper;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component(CardDisabledPropertiesComponentStateBuilder.NAME)
public class CardDisabledPropertiesComponentStateBuilder {

    public static final String NAME = "thesis_CardDisabledPropertiesComponentStateBuilder";

    @Inject
    protected PropertyComponentStateHelper propertyComponentStateHelper;

    public void fillDisabledPropertiesStates(Card card, List<PropertyComponentState> states, CardAccessManager accessManager) {
        Collection<String> disabledProperties = accessManager.getDisabledProperties();

        // A null or empty collection leaves the states unchanged.
        if (CollectionUtils.isEmpty(disabledProperties)) {
            return;
        }

        for (String property : disabledProperties) {
            propertyComponentStateHelper.setPropertyEditable(states, property, false);
        }
    }
}
