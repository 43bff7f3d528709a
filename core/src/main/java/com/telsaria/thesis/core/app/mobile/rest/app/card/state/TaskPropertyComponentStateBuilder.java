/*
 * Sets the mobile UI state of the finishDateTimePlan property for Task cards.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.state;

import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import org.springframework.stereotype.Component;

@Component(TaskPropertyComponentStateBuilder.NAME)
public class TaskPropertyComponentStateBuilder extends AbstractCardPropertyComponentStateBuilder {

    public static final String NAME = "thesis_TaskPropertyComponentStateBuilder";

    @Override
    protected Class<?> getEntityClass() {
        return Task.class;
    }

    @Override
    public void fillStates(Card card, List<PropertyComponentState> states, CardAccessManager accessManager) {
        Task task = (Task) card;
        // The state is added only when the access manager reports the card globally editable, the
        // task has a primary task and no jBPM process id is set; in any other case the list is
        // left unchanged.
        if (accessManager.isGlobalEditable() && task.getPrimaryTask() != null && task.getJbpmProcessId() == null) {
            propertyComponentStateHelper.createOrUpdatePropertyComponentState(states,
                    new PropertyComponentState("finishDateTimePlan", false, true));
        }
    }
}
