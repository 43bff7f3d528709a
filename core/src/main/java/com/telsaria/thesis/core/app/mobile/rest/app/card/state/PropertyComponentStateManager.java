/*
 * Assembles the property states for one card's mobile UI. getPropertiesState runs every
 * CardPropertyComponentStateBuilder bean whose isApplicableTo accepts the card's meta class, and
 * all of them write into one shared list. It then applies the access manager's disabled properties
 * to that list. A card that matches several builders gets states from each of them.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.state;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(PropertyComponentStateManager.NAME)
public class PropertyComponentStateManager {

    public static final String NAME = "thesis_PropertyComponentStateManager";

    @Inject
    protected CardDisabledPropertiesComponentStateBuilder disabledPropertiesComponentStateBuilder;

    /**
     * Returns states of component properties for UI of particular card
     *
     * @param card - the card
     * @param accessManager - the access manager of the card
     * @return component properties for UI of particular card
     */
    public List<PropertyComponentState> getPropertiesState(Card card, CardAccessManager accessManager) {
        List<PropertyComponentState> states = Lists.newArrayList();

        // Builders are looked up as beans on each call rather than injected, so a new builder
        // component is picked up with no change here.
        Map<String, CardPropertyComponentStateBuilder> stateBuilders =
                AppBeans.getAll(CardPropertyComponentStateBuilder.class);

        for (CardPropertyComponentStateBuilder stateBuilder : stateBuilders.values()) {
            if (stateBuilder.isApplicableTo(card.getMetaClass())) {
                stateBuilder.fillStates(card, states, accessManager);
            }
        }

        // Runs after all builders, so its changes are applied on top of the states they wrote.
        disabledPropertiesComponentStateBuilder.fillDisabledPropertiesStates(card, states, accessManager);

        return states;
    }
}
