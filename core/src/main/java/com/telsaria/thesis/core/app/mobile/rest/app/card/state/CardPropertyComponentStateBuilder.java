/*
 * Interface for beans that add UI property states for a card; PropertyComponentStateManager calls
 * fillStates on the shared list only after isApplicableTo accepts the card's meta class.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.state;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

public interface CardPropertyComponentStateBuilder {

    boolean isApplicableTo(MetaClass metaClass);

    void fillStates(Card card, List<PropertyComponentState> states, CardAccessManager accessManager);
}
