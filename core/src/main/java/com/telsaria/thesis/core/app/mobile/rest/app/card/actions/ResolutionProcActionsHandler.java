/*
 * Expands each resolution-completion action in a card's action list into up to three mobile
 * actions: create a sub card, start another process, and a copy of the original action with
 * text-resolution form values. Every other action passes through unchanged and in its original
 * position into a new list. The sub-card action lists mobile metadata ids for the Task, SimpleDoc
 * and Contract classes. The start-process action lists ids of processes the card may start,
 * excluding the Resolution process. For ResolutionProcessing.Ok on a Doc, the text action is
 * prefilled with the doc's resolution and planned finish date.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.actions;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.app.process.MobileClientCardProcessesManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProcessAction;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardStartProcessAction;
import com.telsaria.thesis.core.app.mobile.rest.dto.CreateSubCardAction;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

@ManagedBean(ResolutionProcActionsHandler.NAME)
public class ResolutionProcActionsHandler implements CardProcActionsHandler {
    public static final String NAME = PREFIX + "Resolution";

    @Inject
    protected Metadata metadata;
    @Inject
    protected MobileClientMetadataManager metadataManager;
    @Inject
    protected MobileClientCardProcessesManager cardProcessesManager;

    @Override
    public List<CardProcessAction> getProcActions(Card card, CardAccessManager cardAccessManager, List<CardProcessAction> actions) {
        // Null or empty input is returned as is, so a null list stays null rather than becoming an
        // empty list.
        if (CollectionUtils.isEmpty(actions)) {
            return actions;
        }

        List<CardProcessAction> procActions = Lists.newArrayList();

        for (CardProcessAction action : actions) {
            // Each matching action is replaced in place by the generated ones. For example, [A,
            // Resolution.Ok, B] becomes [A, createSubCard, startResolutionProcess, Resolution.Ok,
            // B] when both optional actions are available.
            if ("Resolution.Ok".equals(action.getName()) || "ResolutionProcessing.Ok".equals(action.getName())) {
                procActions.addAll(createResolutionActions(card, action));
            } else {
                procActions.add(action);
            }
        }

        return procActions;
    }

    /**
     * The order is fixed: sub card, start process, then the text action. getTextResolutionAction
     * as written never returns null, so the result has at least one entry.
     */
    protected List<CardProcessAction> createResolutionActions(Card card, CardProcessAction action) {
        List<CardProcessAction> actions = Lists.newArrayList();

        CardProcessAction createSubCardAction = getCreateSubCardAction(card, action);
        if (createSubCardAction != null) {
            actions.add(createSubCardAction);
        }
        CardProcessAction startResolutionProcessAction = getStartResolutionProcessAction(card, action);
        if (startResolutionProcessAction != null) {
            actions.add(startResolutionProcessAction);
        }
        CardProcessAction textResolutionAction = getTextResolutionAction(card, action);
        if (textResolutionAction != null) {
            actions.add(textResolutionAction);
        }

        return actions;
    }

    /**
     * The result depends only on metadata, not on the card. It is null when none of the sub-card
     * classes has a mobile metadata id.
     */
    protected CardProcessAction getCreateSubCardAction(Card card, CardProcessAction action) {
        List<UUID> subCardTypes = getSubCardTypes();
        if (CollectionUtils.isEmpty(subCardTypes)) {
            return null;
        }

        CreateSubCardAction createSubCardAction = new CreateSubCardAction();
        createSubCardAction.setName("createSubCard");
        createSubCardAction.setAssignmentId(action.getAssignmentId());
        createSubCardAction.setCardTypes(subCardTypes);

        return createSubCardAction;
    }

    protected CardProcessAction getStartResolutionProcessAction(Card card, CardProcessAction action) {
        List<UUID> processIdsAvailableToStart = getProcessIdsAvailableToStart(card);

        // With nothing to start, the start-process action is left out entirely rather than sent
        // with an empty id list.
        if (CollectionUtils.isEmpty(processIdsAvailableToStart)) {
            return null;
        }

        CardStartProcessAction startProcessAction = new CardStartProcessAction();
        startProcessAction.setName("startResolutionProcess");
        startProcessAction.setAssignmentId(action.getAssignmentId());
        startProcessAction.setProcessIdsAvailableToStart(processIdsAvailableToStart);

        return startProcessAction;
    }

    /**
     * A new action is built with only name, assignment id and form values set. Other fields of the
     * source action, such as its form params, are not carried over.
     */
    protected CardProcessAction getTextResolutionAction(Card card, CardProcessAction action) {
        return new CardProcessAction()
                .setName(action.getName())
                .setAssignmentId(action.getAssignmentId())
                .setFormValues(getTextResolutionFormValues(card, action));
    }

    protected List<Map<String, Object>> getTextResolutionFormValues(Card card, CardProcessAction action) {
        // Form values are filled only for ResolutionProcessing.Ok on a Doc. Resolution.Ok, or a
        // card that is not a Doc, gets null form values.
        if ((card instanceof Doc) && "ResolutionProcessing.Ok".equals(action.getName())) {
            List<Map<String, Object>> formValues = Lists.newArrayList();
            formValues.add(createFieldValueMap("resolution", ((Doc)card).getResolution()));
            formValues.add(createFieldValueMap("finishDatePlan", ((Doc)card).getFinishDatePlan()));
            return formValues;
        }
        return null;
    }

    protected Map<String, Object> createFieldValueMap(String name, Object value) {
        // A linked map keeps "name" ahead of "value" when the entries are iterated.
        Map<String, Object> fieldValueMap = Maps.newLinkedHashMap();
        fieldValueMap.put("name", name);
        fieldValueMap.put("value", value);
        return fieldValueMap;
    }

    protected List<UUID> getProcessIdsAvailableToStart(Card card) {
        List<TsProc> availableProcs = cardProcessesManager.loadProcessesAvailableForCardMetaClass(card.getMetaClass());
        // The filter drops null entries and any process whose code is "Resolution", so the
        // resolution process itself is never offered to start from here.
        availableProcs = Lists.newArrayList(Iterables.filter(availableProcs, new Predicate<TsProc>() {
            @Override
            public boolean apply(@Nullable TsProc proc) {
                return proc != null && !"Resolution".equals(proc.getCode());
            }
        }));
        return cardProcessesManager.getProcessIdsAvailableToStart(card, availableProcs, true);
    }

    protected List<UUID> getSubCardTypes() {
        List<UUID> typesIds = Lists.newArrayList();
        // Classes without a mobile metadata id are skipped, so the list can end up empty, which
        // suppresses the createSubCard action.
        for (MetaClass metaClass : getAvailableSubCardMetaClasses()) {
            UUID metadataId = metadataManager.getCardMobileClientMetadataId(metaClass);
            if (metadataId != null) {
                typesIds.add(metadataId);
            }
        }
        return typesIds;
    }

    protected List<MetaClass> getAvailableSubCardMetaClasses() {
        // Returns a new list on each call. Subclasses can override this to change which sub-card
        // types are offered.
        return Lists.newArrayList(metadata.getClass(Task.class),
                metadata.getClass(SimpleDoc.class),
                metadata.getClass(Contract.class));
    }
}
