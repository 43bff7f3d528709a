/*
 * Contract for beans that turn a card and an action id into a list of form-parameter maps for that
 * action's form.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.actions;

import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;

public interface ActionFormParamCreator {
    /**
     * Bean-name prefix; the shown implementation builds its component name by appending the action
     * id to it.
     */
    static final String PREFIX = "thesis_formParams_";

    List<Map<String, Object>> getActionFormParams(Card card, String actionId);
}
