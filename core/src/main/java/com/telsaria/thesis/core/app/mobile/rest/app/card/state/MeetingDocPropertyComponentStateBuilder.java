/*
 * Sets mobile UI property states for MeetingDoc cards. fillStates first writes a "solutions" state
 * whenever the meeting is not in PROTOCOL status. Only when the access manager reports the card
 * globally editable does it go on to add item states for solutions that have tasks and for
 * questions that solutions refer to. Last, if the user lacks update permission on the entity, it
 * adds a state for every unloadable property outside an ignore list. All changes go through the
 * helper's create-or-update calls on the caller's list.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.state;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.CompositionEntityState;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import com.telsaria.thesis.core.entity.MeetingTypes;
import com.telsaria.thesis.core.entity.Solution;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component(MeetingDocPropertyComponentStateBuilder.NAME)
public class MeetingDocPropertyComponentStateBuilder extends AbstractCardPropertyComponentStateBuilder {

    public static final String NAME = "thesis_MeetingDocPropertyComponentStateBuilder";

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    @Override
    public void fillStates(Card card, List<PropertyComponentState> states, CardAccessManager accessManager) {
        MeetingDoc meetingDoc = (MeetingDoc) card;

        // This runs before the editability check, so it also applies to read-only cards.
        if (MeetingTypes.PROTOCOL != meetingDoc.getStatus()) {
            propertyComponentStateHelper.createOrUpdatePropertyComponentState(states,
                    new PropertyComponentState("solutions", false, false
                    ));
        }

        // Read-only cards keep only the solutions state set above; the item states and the
        // permission-based states are skipped.
        if (!accessManager.isGlobalEditable()) {
            return;
        }

        List<Solution> solutions = meetingDoc.getSolutions();
        List<MeetingQuestion> notRemovableQuestions = Lists.newArrayList();
        // One pass marks solutions that have a task and collects the questions they reference. For
        // example, S1 with task T and question Q1 plus S2 with only question Q2 give an item state
        // for S1 and the list [Q1, Q2].
        if (CollectionUtils.isNotEmpty(solutions)) {
            for (Solution solution : solutions) {
                if (solution.getTask() != null) {
                    propertyComponentStateHelper.createOrUpdateCompositionPropertyItemState(states, "solutions",
                            new CompositionEntityState(solution.getId(), false, false));
                }
                if (solution.getQuestion() != null) {
                    notRemovableQuestions.add(solution.getQuestion());
                }
            }
        }
        List<MeetingQuestion> meetingQuestions = meetingDoc.getMeetingQuestions();
        if (CollectionUtils.isNotEmpty(meetingQuestions)) {
            for (MeetingQuestion meetingQuestion : meetingQuestions) {
                // Membership uses MeetingQuestion equality; in the example above Q1 and Q2 get
                // item states and an unreferenced Q3 gets none.
                if (notRemovableQuestions.contains(meetingQuestion)) {
                    propertyComponentStateHelper.createOrUpdateCompositionPropertyItemState(states, "meetingQuestions",
                            new CompositionEntityState(meetingQuestion.getId(), true, false));
                }
            }
        }

        addComponentStatesIfUserNotPermittedToUpdate(states);
    }

    @Override
    protected Class<?> getEntityClass() {
        return MeetingDoc.class;
    }

    /**
     * Uses the effective meta class name, so an extended entity that replaces MeetingDoc is
     * checked with its own "<name>:update" entity permission and its own property list.
     */
    protected void addComponentStatesIfUserNotPermittedToUpdate(List<PropertyComponentState> states) {
        String metaClassName = metadata.getExtendedEntities().getEffectiveMetaClass(getEntityClass()).getName();
        if (!userSessionSource.getUserSession().isPermitted(PermissionType.ENTITY_OP, metaClassName + ":update")) {
            List<CardProperty> properties = mobileClientMetadataManager.getCardPropertiesAvailableToUnload(metaClassName);
            List<String> ignoredToDisableProperties = getIgnoredToDisableProperties();
            for (CardProperty property : properties) {
                String propertyName = property.getProperty();
                // Properties on the ignore list are skipped here and keep whatever state they
                // already have.
                if (!ignoredToDisableProperties.contains(propertyName)) {
                    propertyComponentStateHelper.createOrUpdatePropertyComponentState(states,
                            new PropertyComponentState(propertyName, false, true));
                }
            }
        }
    }

    /**
     * Returns a new list on each call, so callers may change it; a subclass can override this to
     * exempt more properties.
     */
    protected List<String> getIgnoredToDisableProperties() {
        return Lists.newArrayList("meetingQuestions", "participants", "solutions");
    }
}
