/*
 * Creates Task cards from mobile requests. Initialization loads the task type named by the kind id
 * and fills state, priority, process, time unit and creation dates. Validation rejects a planned
 * finish time that was changed to a past moment. After creation the task always receives the next
 * number from the numeration service, and taskName is added to the required properties.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.creator;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.NumerationService;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.properties.EntityUpdateResult;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.validation.ValidationResult;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardCreationException;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(TaskCreator.NAME)
public class TaskCreator extends BaseCardCreator<Task>{
    public static final String NAME = "thesis_TaskCreator";

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected DefaultEntityConfig defaultEntityConfig;
    @Inject
    protected TaskmanService taskmanService;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected NumerationService numerationService;

    @Override
    public boolean isApplicableTo(CardMobileClientMetadata metadata) {
        return ExtendedEntitiesUtils.getCurrentOrOriginal(Task.class).getName().equals(metadata.getEntityName());
    }

    @Override
    public void initializeNewCard(Task card, UUID cardKindId) {
        super.initializeNewCard(card, cardKindId);

        TaskType cardKind = null;
        // Unlike the document creators, the type is loaded without a named view. A null id or a
        // missing type ends in a 400 error.
        if (cardKindId != null) {
            cardKind = persistence.getEntityManager().find(TaskType.class, cardKindId);
        }

        if ( cardKind == null) {
            throw new CardCreationException(
                    messages.getMessage(TaskCreator.class, "CardCreationException.cardKindNotFoundMsg"), 400);
        }

        // The state is written with surrounding commas, here holding the single state New.
        card.setState(",New,");
        card.setPriority(defaultEntityConfig.getPriorityDefault());
        card.setTaskType(cardKind);
        card.setProc(taskmanService.getDefaultProc());
        card.setTimeUnit(TimeUnit.DAY);
        // Creation date and creation time are read from two separate currentTimestamp calls.
        card.setCreateDateTime(timeSource.currentTimestamp());
        card.setCreateDate(timeSource.currentTimestamp());
    }

    @Override
    protected ValidationResult validateCard(Task card, EntityUpdateResult updateResult) {
        ValidationResult result = super.validateCard(card, updateResult);
        // Checked only when the client changed finishDateTimePlan, so a task that keeps an old
        // past plan time still validates. A null time is accepted.
        if (updateResult.getChangedProperties().contains("finishDateTimePlan")) {
            Date finishDateTimePlan = card.getFinishDateTimePlan();
            if (finishDateTimePlan != null && timeSource.currentTimestamp().after(finishDateTimePlan)) {
                result.addError(messages.getMessage(TaskCreator.class, "finishDatePlan.dateValueError"), "finishDateTimePlan");
            }
        }
        return result;
    }

    @Override
    protected void afterCreation(Task card) {
        // There is no blank check here, so any num set earlier is replaced by the service's next
        // number.
        card.setNum(numerationService.getNextNumber(card));
    }

    @Override
    protected List<String> getRequiredProperties() {
        List<String> requiredProperties = super.getRequiredProperties();
        requiredProperties.add("taskName");
        return requiredProperties;
    }

    @Override
    protected boolean isDefaultActorsCreationNeeded() {
        return true;
    }
}
