/*
 * Creates meeting document cards by adapting the generic document flow. It skips the department
 * fill and leaves the document date unset at initialization, and it requires a time unit. After
 * properties are applied, it renumbers meeting questions in the order the client sent them. During
 * validation it rejects solutions whose planned finish date was changed to a moment already past.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.creator;

import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.properties.EntityUpdateResult;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.validation.ValidationResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CompositionEntityValue;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import com.telsaria.thesis.core.entity.Solution;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

@ManagedBean(MeetingDocCreator.NAME)
public class MeetingDocCreator<T extends MeetingDoc> extends DefaultDocCreator<T> {

    public static final String NAME = "thesis_meetingDocCreator";

    @Override
    public boolean isApplicableTo(CardMobileClientMetadata metadata) {
        // Matches by exact entity name, so only this one entity is handled here.
        return ExtendedEntitiesUtils.getCurrentOrOriginal(MeetingDoc.class).getName().equals(metadata.getEntityName());
    }

    @Override
    protected boolean needToFillDepartment(T card) {
        return false;
    }

    @Override
    protected void setDateTime(T card) {
        return;
    }

    @Override
    protected ValidationResult validateCard(T card, EntityUpdateResult updateResult) {
        ValidationResult result = super.validateCard(card, updateResult);
        validateSolutions(card, updateResult, result);
        return result;
    }

    @Override
    protected List<String> getRequiredProperties() {
        // This adds to the no-argument list; the kind-based list from DefaultDocCreator is
        // separate.
        List<String> requiredProperties = super.getRequiredProperties();
        requiredProperties.add("timeUnit");
        return requiredProperties;
    }

    @Override
    protected EntityUpdateResult setCardProperties(T card, Map<String, Object> properties) {
        EntityUpdateResult updateResult = super.setCardProperties(card, properties);
        // The raw meetingQuestions value is cast unchecked to a list. When the key is absent, the
        // null list makes renumbering return at once.
        setMeetingQuestionsNumber(card, (List<CompositionEntityValue>)properties.get("meetingQuestions"));
        return updateResult;
    }

    protected void setMeetingQuestionsNumber(MeetingDoc card, List<CompositionEntityValue> entityValues) {
        if (CollectionUtils.isEmpty(entityValues)) return;
        List<MeetingQuestion> cardMeetingQuestions = card.getMeetingQuestions();
        if (CollectionUtils.isNotEmpty(cardMeetingQuestions)) {
            // Numbers follow the client's order, starting at 1, and only questions found on the
            // card take a number. Example: values for ids B, X, A, where X is not on the card,
            // give B number 1 and A number 2.
            int number = 1;
            for (CompositionEntityValue value : entityValues) {
                MeetingQuestion question = find(cardMeetingQuestions, value.getId());
                if (question != null) {
                    question.setNumber(number++);
                    // Only questions already stored are merged; new ones are only updated in
                    // memory here.
                    if (!PersistenceHelper.isNew(question)) {
                        persistence.getEntityManager().merge(question);
                    }
                }
            }
        }
    }

    protected MeetingQuestion find(List<MeetingQuestion> questions, UUID id){
        for (MeetingQuestion meetingQuestion : questions) {
            if (meetingQuestion.getId().equals(id)) {
                return meetingQuestion;
            }
        }
        return null;
    }

    protected void validateSolutions(T card, EntityUpdateResult updateResult, ValidationResult result) {
        Map<String, List<EntityUpdateResult>> compositionUpdateResultsMap = updateResult.getCompositionUpdateResultsMap();
        // Only solutions whose update result lists finishDatePlan as changed are checked, so an
        // unchanged past date does not fail validation.
        if (MapUtils.isNotEmpty(compositionUpdateResultsMap)) {
            List<EntityUpdateResult> solutionUpdateResults = compositionUpdateResultsMap.get("solutions");
            List<Solution> meetingDocSolutions = card.getSolutions();
            if (CollectionUtils.isNotEmpty(solutionUpdateResults)) {
                for (EntityUpdateResult solRes : solutionUpdateResults) {
                    java.util.Set<String> solutionChangedProperties = solRes.getChangedProperties();
                    if (CollectionUtils.isNotEmpty(solutionChangedProperties) && solutionChangedProperties.contains("finishDatePlan")) {
                        validateSolutionFinishDatePlan(meetingDocSolutions, solRes.getId(), result);
                    }
                }
            }
        }

    }

    protected void validateSolutionFinishDatePlan(List<Solution> meetingDocSolutions, UUID solutionId, ValidationResult result) {
        Solution solution = null;
        for (Solution meetingDocSolution : meetingDocSolutions) {
            if (meetingDocSolution.getId().equals(solutionId)) {
                solution = meetingDocSolution;
                break;
            }
        }
        // A solution id that is not present on the card is ignored.
        if (solution != null) {
            Date finishDatePlan = solution.getFinishDatePlan();
            // A null plan date passes. The error is tied to the solution id and the
            // solutions.finishDatePlan path, and its message is looked up for the runtime class.
            if (finishDatePlan != null && timeSource.currentTimestamp().after(finishDatePlan)) {
                result.addError(messages.getMessage(getClass(), "meetingDoc.finishDatePlan.dateValueError"),
                        solutionId, "solutions.finishDatePlan");
            }
        }
    }
}
