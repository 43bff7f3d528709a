/*
 * Keeps meeting questions' removability in step with the solutions list when a mobile client edits
 * a meeting document card. handle reacts only to changes of the solutions property and passes them
 * to solutionsChanged. That method first collects the question ids touched by a single create,
 * remove or update event. It then marks each of those questions as removable only if no solution
 * in the new list still refers to it. The question states are written to the meetingQuestions
 * property through setCompositionPropertyItemState from the base handler.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.event.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardChangeEventHandlingResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.ChangeEventOperation;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.CompositionEntityState;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CompositionEntityValue;
import com.telsaria.thesis.core.entity.MeetingDoc;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.apache.commons.collections4.CollectionUtils;

@ManagedBean("thesis_meetingDocChangeEventHandler")
public class MeetingDocChangeEventHandler extends AbstractCardChangeEventHandler {

    /**
     * Bean name, kept equal to the value in the ManagedBean annotation above.
     */
    public static final String NAME = "thesis_meetingDocChangeEventHandler";

    protected static final String SOLUTIONS_PROPERTY = "solutions";
    protected static final String SOLUTIONS_QUESTION_PROPERTY = "question";
    protected static final String MEETING_QUESTIONS_PROPERTY = "meetingQuestions";

    @Override
    protected Class<?> getEntityClass() {
        return MeetingDoc.class;
    }

    @Override
    protected List<String> getAffectedPropertyNames() {
        // Only solutions is reported as affected, matching the only property handle acts on.
        return Lists.newArrayList(SOLUTIONS_PROPERTY);
    }

    @Override
    protected List<String> getOfflineDisabledPropertyNames() {
        return Lists.newArrayList();
    }

    @Override
    public void handle(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result) {
        String changedPropertyName = changeEvent.getChangedProperty();
        if (SOLUTIONS_PROPERTY.equals(changedPropertyName)) {
            solutionsChanged(changeEvent, result);
        }
    }

    /**
     * For CREATE the question id is read from the new list and for REMOVE from the old list, since
     * a removed item exists only in the old values; any other operation, or a null question id,
     * adds no ids and so produces no state changes.
     */
    protected void solutionsChanged(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result) {
        UUID itemId = changeEvent.getItemId();
        ChangeEventOperation operation = changeEvent.getOperation();
        // The old list comes from the event's property values and the new one from the event's new
        // value; either may be null or empty, which the later checks allow for.
        List<CompositionEntityValue> oldSolutions = (List<CompositionEntityValue>) changeEvent.getPropertyValues().get(SOLUTIONS_PROPERTY);
        List<CompositionEntityValue> newSolutions = (List<CompositionEntityValue>) changeEvent.getNewValue();

        Set<UUID> meetingQuestionIdsToCheck = Sets.newHashSet();
        if (ChangeEventOperation.CREATE == operation) {
            UUID questionId = (UUID) getItemInnerPropertyValue(newSolutions, itemId, SOLUTIONS_QUESTION_PROPERTY);
            if (questionId != null) {
                meetingQuestionIdsToCheck.add(questionId);
            }
        } else if (ChangeEventOperation.REMOVE == operation) {
            UUID questionId = (UUID) getItemInnerPropertyValue(oldSolutions, itemId, SOLUTIONS_QUESTION_PROPERTY);
            if (questionId != null) {
                meetingQuestionIdsToCheck.add(questionId);
            }
        } else if (ChangeEventOperation.UPDATE == operation) {
            // Both the old and the new question ids are checked on an update: if a solution moves
            // from question A to question B, A may have just lost its last reference and B has
            // just gained one.
            CompositionEntityValue oldSolution = findValue(oldSolutions, itemId);
            CompositionEntityValue newSolution = findValue(newSolutions, itemId);
            if (oldSolution != null && newSolution != null
                    && isInnerPropertyChanged(oldSolution, newSolution, SOLUTIONS_QUESTION_PROPERTY)) {
                UUID oldSolutionQuestionId = (UUID) getInnerPropertyValue(oldSolution, SOLUTIONS_QUESTION_PROPERTY);
                if (oldSolutionQuestionId != null) {
                    meetingQuestionIdsToCheck.add(oldSolutionQuestionId);
                }
                UUID newSolutionQuestionId = (UUID) getInnerPropertyValue(newSolution, SOLUTIONS_QUESTION_PROPERTY);
                if (newSolutionQuestionId != null) {
                    meetingQuestionIdsToCheck.add(newSolutionQuestionId);
                }
            }
        }

        // a question stays non-removable while any remaining solution still refers to it
        Set<UUID> usedQuestionsInSolutions = Sets.newHashSet();
        // Built from the whole new list, not just the changed item, so a checked question stays
        // non-removable while another solution still points to it.
        if (CollectionUtils.isNotEmpty(newSolutions)) {
            for (CompositionEntityValue solution : newSolutions) {
                UUID questionId = (UUID) getInnerPropertyValue(solution, SOLUTIONS_QUESTION_PROPERTY);
                if (questionId != null) {
                    usedQuestionsInSolutions.add(questionId);
                }
            }
        }
        // Example: solutions reference A and B, and the one on A is removed; A is checked, is
        // absent from the new list and is marked removable, while B is not touched at all.
        for (UUID questionId : meetingQuestionIdsToCheck) {
            boolean removable = !usedQuestionsInSolutions.contains(questionId);
            setCompositionPropertyItemState(changeEvent, result, MEETING_QUESTIONS_PROPERTY,
                    new CompositionEntityState(questionId, true, removable));
        }
    }
}
