/*
 * Builds the mobile client's card payloads: each card is reloaded with the payload view, the
 * current user's active assignments and the card comments are loaded, and every card becomes a
 * CardPayload with its actions, startable processes, comments, cancel flag and tab, property and
 * attachment permissions. convertToCardPayload drives all of this inside one transaction. It first
 * builds per-card multimaps (assignments, then the process actions derived from them, then
 * comments) and afterwards walks the cards once, reading those maps. Card info provider bean names
 * are registered through registerCardInfoProvider into a shared map and read back for each card in
 * setCardInfoProperties.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.TaskWorker;
import com.telsaria.thesis.core.app.dbms.BatchQuerySupplier;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.app.mobile.rest.app.card.actions.ActionFormParamCreator;
import com.telsaria.thesis.core.app.mobile.rest.app.card.actions.CardProcActionsHandler;
import com.telsaria.thesis.core.app.mobile.rest.app.card.info.MobileClientCardInfoProvider;
import com.telsaria.thesis.core.app.mobile.rest.app.card.state.PropertyComponentStateManager;
import com.telsaria.thesis.core.app.mobile.rest.app.cardcomment.CardCommentPayloadManager;
import com.telsaria.thesis.core.app.mobile.rest.app.cardcomment.MobileClientCardCommentsManager;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.app.process.MobileClientCardProcessesManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProcessAction;
import com.telsaria.thesis.core.app.mobile.rest.dto.permissions.CardPermissions;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.AttachmentState;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.ComponentState;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;
import com.telsaria.thesis.core.entity.CardUserInfo;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.HasDetailedDescription;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManager;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManagerFactory;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManagerFactory;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.app.WfWorkerBean;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardComment;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(CardPayloadManager.NAME)
public class CardPayloadManager {

    public static final String NAME = "thesis_CardPayloadManager";

    /**
     * Tab names sent to the client in ComponentState; getCardPermissions always emits the tabs in
     * the order Details, Attachments, Discussion.
     */
    protected static final String DETAILS_TAB_NAME = "Details";
    protected static final String ATTACHMENTS_TAB_NAME = "Attachments";
    protected static final String DISCUSSION_TAB_NAME = "Discussion";

    @Inject
    protected CardPayloadPropertiesBuilder cardPayloadPropertiesBuilder;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected WfWorkerBean wfWorkerBean;

    @Inject
    protected TaskWorker taskWorker;

    @Inject
    protected CardProcessActionsManagerFactory wfActionsManagerFactory;

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    @Inject
    protected CardCommentPayloadManager cardCommentPayloadManager;

    @Inject
    protected MobileClientCardCommentsManager mobileClientCardCommentsManager;

    @Inject
    protected CardPayloadViewManager cardPayloadViewManager;

    @Inject
    protected CardAccessManagerFactory cardAccessManagerFactory;

    @Inject
    protected CardCreatorManager cardCreatorManager;

    @Inject
    protected PropertyComponentStateManager propertyComponentStateManager;

    @Inject
    protected MobileClientCardProcessesManager cardProcessesManager;

    @Inject
    protected ViewRepository viewRepository;

    protected Log log = LogFactory.getLog(CardPayloadManager.class);

    /**
     * Maps a meta class name to the bean name of its MobileClientCardInfoProvider; a name with no
     * entry falls back to the default provider in setCardInfoProperties.
     */
    protected Map<String, String> cardInfoProviders = Maps.newHashMap();

    /**
     * Returns one payload per card that still exists, in the order of the reloaded cards. New
     * cards are kept, and persisted cards no longer in the database are dropped. Any exception is
     * logged and the payloads built before it are returned, so a caller can receive a shorter list
     * instead of an exception.
     */
    public List<CardPayload> convertToCardPayload(Collection<Card> cards, boolean loadCardUserInfos) {

        List<CardPayload> payloads = Lists.newArrayList();

        // Everything below, including the reload and the lazy reads on the reloaded cards, runs
        // inside this transaction; tx.end in finally closes it whether or not commit was reached.
        Transaction tx = persistence.getTransaction();
        try {
            // check that cards are refreshed
            cards = fetchCardsForPayload(cards);

            // An empty or fully vanished input skips all loading and yields an empty list after
            // commit.
            if (CollectionUtils.isNotEmpty(cards)) {

                // Assignments must be loaded first: the process actions are derived from them, and
                // the access manager below needs to know whether each card has any.
                Multimap<Card, Assignment> assignmentsByCard = getCardAssignmentsMap(cards);
                Multimap<Card, CardProcessAction> processActionsByCard = loadCardProcessActionsMap(cards, assignmentsByCard);
                Multimap<Card, TsCardComment> cardCommentsByCard = loadCardCommentsMap(cards);

                // Keyed by entity name, so the lookup below uses the current-or-original meta
                // class name. A card type with no metadata gets null, which createCardPayload and
                // getDetailsTabState both accept.
                Map<String, CardMobileClientMetadata> entityNameMetadataMap = getCardMobileClientMetadataMap();

                // Map used to avoid unnecessary database calls
                Map<MetaClass, List<TsProc>> availableProcessesForClass = new HashMap<>();

                // Attaches the current or substituted user's CardUserInfo to every card before the
                // payloads are built, null where there is none.
                if (loadCardUserInfos) {
                    loadCardUserInfos(userSessionSource.getUserSession().getCurrentOrSubstitutedUser(), cards);
                }

                for (Card card : cards) {
                    CardMobileClientMetadata cardMobileClientMetadata = entityNameMetadataMap.get(ExtendedEntitiesUtils.getCurrentOrOriginal(metadata.getClassNN(card.getClass())) .getName());
                    CardPayload cardPayload = createCardPayload(card, cardMobileClientMetadata);

                    // True when the current user has at least one unfinished assignment on this
                    // card or on a card whose process family card is this card.
                    CardAccessManager cardAccessManager = getCardAccessManager(card, !assignmentsByCard.get(card).isEmpty());

                    List<CardProcessAction> actions = getCardActions(card, cardAccessManager, processActionsByCard);
                    if (CollectionUtils.isNotEmpty(actions)) {
                        cardPayload.setActions(actions);
                    }

                    // The process list is cached per meta class. For example, three saved cards of
                    // one class without a running process cause a single load, which is then
                    // filtered per card.
                    if (calculateAvailableProcessesToStart(card)) {
                        List<TsProc> availableProcesses = availableProcessesForClass.get(card.getMetaClass());
                        if (availableProcesses == null) {
                            availableProcesses = cardProcessesManager.loadProcessesAvailableForCardMetaClass(card.getMetaClass());
                            availableProcessesForClass.put(card.getMetaClass(), availableProcesses);
                        }
                        cardPayload.setProcessIdsAvailableToStart(cardProcessesManager.getProcessIdsAvailableToStart(card, availableProcesses));
                    }

                    // Comments arrive already ordered by createTs, and a card without comments
                    // gets an empty list.
                    cardPayload.setCardComments(cardCommentPayloadManager.convertToCardCommentPayload(Lists.newArrayList(cardCommentsByCard.get(card))));
                    cardPayload.setCancelProcessEnabled(isCancelProcessEnabled(card));

                    cardPayload.setPermissions(getCardPermissions(card, cardMobileClientMetadata, cardAccessManager));

                    payloads.add(cardPayload);
                }
            }

            tx.commit();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }

        return payloads;
    }

    /**
     * The factory receives the assignment flag as the "hasActiveAssignment" entry of a parameter
     * map, not as a separate argument.
     */
    protected CardAccessManager getCardAccessManager(Card card, boolean hasActiveAssignment) {
        HashMap<String, Object> params = Maps.newHashMap();
        params.put("hasActiveAssignment", hasActiveAssignment);

        return cardAccessManagerFactory.getCardAccessManager(card, params);
    }

    /**
     * Only saved cards that have no running process (null jbpm process id) are offered processes
     * to start.
     */
    protected boolean calculateAvailableProcessesToStart(Card card) {
        return !PersistenceHelper.isNew(card) && card.getJbpmProcessId() == null;
    }

    /**
     * New cards are rejected before the actions manager is asked, so the manager is never
     * consulted for an unsaved card.
     */
    protected boolean isCancelProcessEnabled(Card card) {
        return !PersistenceHelper.isNew(card) &&
                wfActionsManagerFactory.getCardProcessActionsManager(card).isCancelProcessEnabled(card);
    }

    /**
     * Starts from a copy of the precomputed actions. If the card has a running process and a
     * process set, a bean named "thesis_procActionsHandler_" plus the process code, e.g.
     * "thesis_procActionsHandler_Endorsement", may replace the whole list with its own result.
     */
    protected List<CardProcessAction> getCardActions(Card card, CardAccessManager cardAccessManager, Multimap<Card, CardProcessAction> processActionsByCard) {
        if (PersistenceHelper.isNew(card))
            return Lists.newArrayList();

        List<CardProcessAction> actions = Lists.newArrayList(processActionsByCard.get(card));
        if (card.getJbpmProcessId() != null && card.getProc() != null) {
            String beanName = "thesis_procActionsHandler_" + card.getProc().getCode();
            if (AppBeans.containsBean(beanName)) {
                CardProcActionsHandler cardProcActionsHandler = AppBeans.get(beanName, CardProcActionsHandler.class);
                if (cardProcActionsHandler != null) {
                    return cardProcActionsHandler.getProcActions(card, cardAccessManager, actions);
                }
            }
        }
        return actions;
    }

    /**
     * New cards pass through unchanged and keep their position; persisted cards are replaced by
     * fresh instances loaded with the payload view.
     */
    protected Collection<Card> fetchCardsForPayload(Collection<Card> cards) {
        Collection<Card> fetchedCards = Lists.newArrayList();
        EntityManager em = persistence.getEntityManager();
        for (Card card : cards) {
            if (PersistenceHelper.isNew(card)) {
                fetchedCards.add(card);
                continue;
            }

            MetaClass cardMetaClass = card.getMetaClass();

            // Reloads each persisted card with the payload view so every attribute read below is
            // fetched; a card missing from the database is left out of the result list.
            Card cardFromDb = em.find(cardMetaClass.getJavaClass(), card.getId(),
                    cardPayloadViewManager.getCardPayloadView(cardMetaClass));

            if (cardFromDb != null) {
                fetchedCards.add(cardFromDb);
            }
        }

        return fetchedCards;
    }

    /**
     * Every card must be a TsCard because of the cast for the important flag, and a Doc must have
     * a doc kind (see getCardKindId). The process id is an empty string, not null, when no process
     * is set.
     */
    protected CardPayload createCardPayload(Card card, CardMobileClientMetadata metadata) {
        CardPayload payload = new CardPayload()
                .setId(card.getId())
                .setCreateTs(card.getCreateTs())
                .setTypeId(metadata != null ? metadata.getId() : null)
                .setKindId(getCardKindId(card))
                .setDescription(getDetailedDescription(card))
                .setState(WfUtils.trimState(card))
                .setLocState(card.getLocState())
                .setProcessId(card.getProc() != null ? card.getProc().getId().toString() : "")
                .setProperties(cardPayloadPropertiesBuilder.createCardProperties(card, metadata))
                .setAttachments(card.getAttachments())
                .setCreatorId(card.getSubstitutedCreator() != null ? card.getSubstitutedCreator().getId() : null)
                .setImportant(((TsCard) card).getImportant());

        // Must run after the fields above; it only adds the three info fields and leaves the rest
        // of the payload untouched.
        setCardInfoProperties(card, payload);

        Set<Assignment> assignments = card.getAssignments();
        // Without assignments, setAssignments is not called at all, so the payload keeps whatever
        // default CardPayload has.
        if (CollectionUtils.isNotEmpty(assignments)) {
            payload.setAssignments(filterAndSortAssignments(assignments));
        }

        payload.setRoles(card.getRoles());

        return payload;
    }

    /**
     * New cards get no info fields. Others use the provider registered for their
     * current-or-original meta class name, or the "thesis_defaultMobileClientCardInfoProvider"
     * bean.
     */
    protected void setCardInfoProperties(Card card, CardPayload payload) {
        if (PersistenceHelper.isNew(card)) {
            return;
        }

        MetaClass cardMetaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(card.getMetaClass());
        String infoProviderBeanName = cardInfoProviders.get(cardMetaClass.getName());
        if (infoProviderBeanName == null) {
            infoProviderBeanName = "thesis_defaultMobileClientCardInfoProvider";
        }

        MobileClientCardInfoProvider<Card> infoProvider = AppBeans.get(infoProviderBeanName);
        payload.setCardOriginatorInfo(infoProvider.getCardOriginatorInfo(card));
        payload.setListItemInfo(infoProvider.getListItemInfo(card));
        payload.setAdditionalHeaderInfo(infoProvider.getAdditionalHeaderInfo(card));
    }

    /**
     * Drops assignments with no user or with an excluded outcome, then orders newest first with
     * missing createTs last. For example, 10:00, null and 12:00 come out as 12:00, 10:00, null.
     */
    protected List<Assignment> filterAndSortAssignments(Set<Assignment> assignments) {
        return assignments.stream()
                .filter(input -> input.getUser() != null && !getExcludedAssignmentOutcomes().contains(input.getOutcome()))
                .sorted((o1, o2) -> {
                    if (o1.getCreateTs() == null)
                        return o2.getCreateTs() != null ? 1 : 0;
                    if (o2.getCreateTs() == null)
                        return -1;

                    return -o1.getCreateTs().compareTo(o2.getCreateTs());
                })
                .collect(Collectors.toList());
    }

    /**
     * Outcomes whose assignments are hidden from the payload; subclasses can override this list.
     */
    protected Collection<String> getExcludedAssignmentOutcomes() {
        return Lists.newArrayList(
                "REASSIGN_ACTION",
                "ParticipantsChanged",
                "Saved");
    }

    /**
     * Loaded in its own transaction callback. If two metadata records share an entity name, the
     * one loaded later overwrites the earlier one.
     */
    protected Map<String, CardMobileClientMetadata> getCardMobileClientMetadataMap() {
        return persistence.getTransaction().execute(em -> {
            Map<String, CardMobileClientMetadata> metadataMap = Maps.newHashMap();
            List<CardMobileClientMetadata> metadataList = mobileClientMetadataManager.loadAllCardMobileClientMetadata();
            for (CardMobileClientMetadata metadata : metadataList) {
                metadataMap.put(metadata.getEntityName(), metadata);
            }

            return metadataMap;
        });
    }

    /**
     * Doc kind ids come straight from getDocKind, so a Doc without a kind fails here; a Task
     * without a type yields null, and other card types always yield null.
     */
    protected UUID getCardKindId(Card card) {
        if (card instanceof Doc) {
            return ((Doc) card).getDocKind().getId();
        }
        if (card instanceof Task) {
            TaskType taskType = ((Task) card).getTaskType();
            return taskType != null ? taskType.getId() : null;
        }
        return null;
    }

    /**
     * Cards with a detailed description are rendered in the session locale, and the two false
     * flags are passed as given; other cards use the plain description.
     */
    protected String getDetailedDescription(Card card) {
        if (card instanceof HasDetailedDescription) {
            return ((HasDetailedDescription) card).getDetailedDescription(userSessionSource.getLocale(), false, false);
        }
        return card.getDescription();
    }

    /**
     * Saved cards with no assignments still go through createCardProcessActions with an empty
     * collection, because the multimap returns an empty collection, so actions not tied to an
     * assignment can still appear.
     */
    protected Multimap<Card, CardProcessAction> loadCardProcessActionsMap(Collection<Card> cards,
                                                                          Multimap<Card, Assignment> assignmentsByCard) {
        Multimap<Card, CardProcessAction> result = ArrayListMultimap.create();

        for (Card card : cards) {
            if (PersistenceHelper.isNew(card))
                continue;

            Collection<Assignment> cardAssignments = assignmentsByCard.get(card);

            for (CardProcessAction cardProcessAction : createCardProcessActions(card, cardAssignments)) {
                result.put(card, cardProcessAction);
            }
        }

        return result;
    }

    /**
     * Only saved cards are queried. The nested loop compares every assignment with every requested
     * card, so one assignment is recorded under both its own card and its family card when both
     * were requested.
     */
    protected Multimap<Card, Assignment> getCardAssignmentsMap(Collection<Card> cards) {
        List<UUID> cardIds = getCardIdsToLoadInfo(cards);

        List<Assignment> assignments = getCurrentUserActiveAssignments(cardIds);

        Multimap<Card, Assignment> assignmentsByCard = ArrayListMultimap.create();

        if (CollectionUtils.isNotEmpty(assignments)) {
            // Grouped under each requested card that is the assignment's own card or the card
            // of its process family.
            for (Assignment assignment : assignments) {
                Card assignmentCard = assignment.getCard();
                for (Card card : cards) {
                    if (card.equals(assignmentCard)
                            || (assignmentCard.getProcFamily() != null
                            && card.equals(assignmentCard.getProcFamily().getCard()))) {
                        assignmentsByCard.put(card, assignment);
                    }
                }
            }
        }

        return assignmentsByCard;
    }

    /**
     * Runs in a transaction of its own. Multimaps.index builds an immutable multimap that rejects
     * null keys, so every loaded comment must reference a card.
     */
    protected Multimap<Card, TsCardComment> loadCardCommentsMap(Collection<Card> cards) {
        Multimap<Card, TsCardComment> result = ArrayListMultimap.create();

        Transaction tx = persistence.createTransaction();
        try {
            List<UUID> cardIds = getCardIdsToLoadInfo(cards);

            List<TsCardComment> cardComments = getCardComments(cardIds);

            if (CollectionUtils.isNotEmpty(cardComments)) {
                result.putAll(Multimaps.index(cardComments, CardComment::getCard));
            }

            tx.commit();
        } finally {
            tx.end();
        }

        return result;
    }

    /**
     * Returns early on an empty id list, so the in clause never receives an empty list. Only
     * comments of the types the comments manager reports are loaded, with the BROWSE view allowing
     * partial entities.
     */
    protected List<TsCardComment> getCardComments(List<UUID> cardIds) {
        if (CollectionUtils.isEmpty(cardIds)) {
            return Lists.newArrayList();
        }

        View view = viewRepository.getView(TsCardComment.class, View.BROWSE);
        view.setLoadPartialEntities(true);

        return ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(
                persistence.getEntityManager(),
                em -> em.createQuery(
                        "select cc from ts$CardComment cc " +
                                "   where cc.card.id in :cardIds " +
                                "   and cc.commentType in :types " +
                                "order by cc.createTs", TsCardComment.class)
                        .setParameter("cardIds", cardIds)
                        .setParameter("types", mobileClientCardCommentsManager.getCommentTypesIds())
                        .setView(view),
                "cardIds",
                cardIds);
    }

    /**
     * An assignment is active when finished is null. It belongs to the current or substituted user
     * and sits on a requested card or on a card whose process family card is requested.
     */
    protected List<Assignment> getCurrentUserActiveAssignments(List<UUID> cardIds) {
        if (CollectionUtils.isEmpty(cardIds)) {
            return Lists.newArrayList();
        }

        return ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(
                persistence.getEntityManager(),
                em -> em.createQuery(
                        "select a from wf$Assignment a " +
                                "   where a.user.id = :currentUserId " +
                                "   and a.finished is null " +
                                "   and (a.card.id in :cardIds " +
                                "       or a.card.procFamily.card.id in :cardIds)", Assignment.class)
                        .setParameter("currentUserId", userSessionSource.currentOrSubstitutedUserId())
                        .setParameter("cardIds", cardIds),
                "cardIds",
                cardIds);
    }

    /**
     * Returns {@link CardProcessAction} list corresponding to potential
     * actions on whole assignment list.
     *
     * @param card           card to get actions for
     * @param cardAssignments list of assignments for current user
     * @return list of {@link CardProcessAction}
     */
    protected List<CardProcessAction> createCardProcessActions(Card card, @Nullable Collection<Assignment> cardAssignments) {
        if (PersistenceHelper.isNew(card)) {
            return Lists.newArrayList();
        }

        // Collects one info per assignment, skipping any for which the worker bean returns null;
        // getAssignmentIdByActionName searches this list later.
        List<AssignmentInfo> assignmentInfoList = Lists.newArrayList();

        // get assignment info list for current user
        if (CollectionUtils.isNotEmpty(cardAssignments)) {
            for (Assignment assignment : cardAssignments) {
                AssignmentInfo info = wfWorkerBean.getAssignmentInfo(assignment, card.getJbpmProcessId(), card);
                if (info != null) {
                    assignmentInfoList.add(info);
                }
            }
        }

        // retrieve process action manager for current card
        CardProcessActionsManager<Card> wfActionsManager = wfActionsManagerFactory.getCardProcessActionsManager(card);
        // select actions that should be visible
        List<String> visibleActions = wfActionsManager.getVisibleActions(card, assignmentInfoList);

        List<CardProcessAction> cardProcessActions = Lists.newArrayList();

        if (CollectionUtils.isEmpty(visibleActions)) {
            return cardProcessActions;
        }

        Collection<String> excludedActions = Lists.newArrayList(
                "SAVE_ACTION",
                "SAVE_AND_CLOSE_ACTION",
                "START_PROCESS_ACTION",
                "CANCEL_PROCESS_ACTION",
                "REASSIGN_ACTION");

        // Removes save, start, cancel and reassign from the manager's list; the payload reports
        // starting and cancelling separately, through setProcessIdsAvailableToStart and
        // setCancelProcessEnabled.
        visibleActions.removeAll(excludedActions);

        for (String actionId : visibleActions) {
            cardProcessActions.add(createProcAction(card, actionId, assignmentInfoList));
        }

        return cardProcessActions;
    }

    /**
     * Form params stay null unless a bean named "thesis_formParams_" plus process code, a dot and
     * the action id exists. For example, code "Endorsement" and action "Approve" give
     * "thesis_formParams_Endorsement.Approve".
     */
    protected CardProcessAction createProcAction(Card card, String actionId, List<AssignmentInfo> assignmentInfoList) {
        List<Map<String, Object>> actionFormParams = null;
        if (card.getProc() != null) {
            String beanName = "thesis_formParams_" + card.getProc().getCode() + "." + actionId;
            if (AppBeans.containsBean(beanName)) {
                ActionFormParamCreator actionFormParamCreator = AppBeans.get(beanName, ActionFormParamCreator.class);
                if (actionFormParamCreator != null) {
                    actionFormParams = actionFormParamCreator.getActionFormParams(card, actionId);
                }
            }
        }

        return new CardProcessAction()
                .setName(actionId)
                .setAssignmentId(getAssignmentIdByActionName(actionId, assignmentInfoList))
                .setFormParams(actionFormParams);
    }

    /**
     * From passed {@code assignmentInfoList} finds first one what action list
     * contains passed action name and returns it id. Returns null if no assignment
     * info found.
     *
     * @param actionName id of an action that should present in assignment info
     * @param assignmentInfoList list with assignment infos
     * @return assignment id
     */
    protected UUID getAssignmentIdByActionName(String actionName, List<AssignmentInfo> assignmentInfoList) {
        // Scans in list order, so when two assignments both offer the action, the earlier
        // assignment's id is returned.
        for (AssignmentInfo assignmentInfo : assignmentInfoList) {
            List<String> actions = assignmentInfo.getActions();
            if (CollectionUtils.isNotEmpty(actions)) {
                boolean actionFound = Iterables.tryFind(actions, actionName::equals).isPresent();
                if (actionFound) {
                    return assignmentInfo.getAssignmentId();
                }
            }
        }
        return null;
    }

    /**
     * Runs in its own transaction. Every card in the collection gets setCardUserInfo called, with
     * null for new cards and for cards without a record, and every card must be a TsCard.
     * Duplicate records for one card leave the last one.
     */
    protected void loadCardUserInfos(User user, Collection<Card> cards) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            List<UUID> cardIds = getCardIdsToLoadInfo(cards);

            // An empty id list skips the query, keeping an empty in clause out of the query.
            List<CardUserInfo> cardUserInfos = cardIds.isEmpty() ? Lists.<CardUserInfo>newArrayList() : em.createQuery(
                    "select cu from wf$CardUserInfo cu " +
                            "   where cu.user.id = :userId " +
                            "   and cu.card.id in :cardIds", CardUserInfo.class)
                    .setParameter("userId", user.getId())
                    .setParameter("cardIds", cardIds)
                    .getResultList();

            Map<Card, CardUserInfo> cardUserInfoByCard = Maps.newHashMap();

            if (CollectionUtils.isNotEmpty(cardUserInfos)) {
                for (CardUserInfo cardUserInfo : cardUserInfos) {
                    Card card = cardUserInfo.getCard();
                    if (card != null) {
                        cardUserInfoByCard.put(card, cardUserInfo);
                    }
                }
            }

            for (Card card : cards) {
                CardUserInfo cardUserInfo = cardUserInfoByCard.get(card);
                ((TsCard) card).setCardUserInfo(cardUserInfo);
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Ids of saved cards only, in input order; these ids drive the assignment, comment and user
     * info queries.
     */
    protected List<UUID> getCardIdsToLoadInfo(Collection<Card> cards) {
        return cards.stream()
                .filter(card -> !PersistenceHelper.isNew(card))
                .map(BaseUuidEntity::getId)
                .collect(Collectors.toList());
    }

    /**
     * The key must match ExtendedEntitiesUtils.getCurrentOrOriginal(...).getName() of the card's
     * meta class to be found, and registering the same name again replaces the earlier bean name.
     */
    public void registerCardInfoProvider(String cardMetaClass, String beanName) {
        cardInfoProviders.put(cardMetaClass, beanName);
    }

    /**
     * The attachments tab state is computed first because per-attachment permissions are only
     * granted when that tab is visible and editable.
     */
    protected CardPermissions getCardPermissions(Card card, CardMobileClientMetadata cardMobileClientMetadata, CardAccessManager accessManager) {
        ComponentState detailsTabState = getDetailsTabState(card, cardMobileClientMetadata, accessManager);
        ComponentState attachmentsTabState = getAttachmentsTabState(card, accessManager);
        ComponentState discussionTabState = getDiscussionTabState(card, accessManager);

        List<ComponentState> tabsState = Lists.newArrayList();
        tabsState.add(detailsTabState);
        tabsState.add(attachmentsTabState);
        tabsState.add(discussionTabState);

        CardPermissions cardPermissions = new CardPermissions();
        cardPermissions.setCardTabs(tabsState);

        cardPermissions.setProperties(getPropertiesState(card, accessManager));
        cardPermissions.setAttachments(getAttachmentsState(card, accessManager, attachmentsTabState));
        return cardPermissions;
    }

    /**
     * Editability starts from the access manager. With mobile metadata present it also needs a
     * card creator, so an editable card whose metadata has no creator gets a read-only Details
     * tab.
     */
    protected ComponentState getDetailsTabState(Card card, CardMobileClientMetadata cardMobileClientMetadata, CardAccessManager accessManager) {
        boolean editable = accessManager.isGlobalEditable();

        // an editable card also needs a card creator for its mobile metadata
        if (editable && cardMobileClientMetadata != null) {
            editable = cardCreatorManager.getCardCreator(cardMobileClientMetadata) != null;
        }

        return new ComponentState(DETAILS_TAB_NAME, editable, true);
    }

    /**
     * Passing null metadata skips the card creator check, so the result follows the access manager
     * alone.
     */
    public ComponentState getDetailsTabState(Card card, CardAccessManager accessManager) {
        return getDetailsTabState(card, null, accessManager);
    }

    public ComponentState getAttachmentsTabState(Card card, CardAccessManager accessManager) {
        return new ComponentState(ATTACHMENTS_TAB_NAME, accessManager.isCardAttachmentsEditable(), true);
    }

    /**
     * The Discussion tab is always editable and visible, whatever the access manager says.
     */
    public ComponentState getDiscussionTabState(Card card, CardAccessManager accessManager) {
        return new ComponentState(DISCUSSION_TAB_NAME, true, true);
    }

    public List<PropertyComponentState> getPropertiesState(Card card, CardAccessManager accessManager) {
        return propertyComponentStateManager.getPropertiesState(card, accessManager);
    }

    protected List<AttachmentState> getAttachmentsState(Card card, CardAccessManager accessManager, ComponentState attachmentsTabState) {
        return getAttachmentsState(card.getAttachments(), accessManager, attachmentsTabState);
    }

    /**
     * Each attachment gets edit, remove and new-version flags, all false when the tab is hidden or
     * read-only. The new-version check is made against the attachment's first version, not the
     * attachment itself.
     */
    protected List<AttachmentState> getAttachmentsState(List<CardAttachment> attachments, CardAccessManager accessManager, ComponentState attachmentsTabState) {
        List<AttachmentState> attachmentStates = Lists.newArrayList();
        if (CollectionUtils.isEmpty(attachments))
            return attachmentStates;

        boolean tabEditable = attachmentsTabState.isVisible() && attachmentsTabState.isEditable();
        for (CardAttachment attachment : attachments) {
            AttachmentState attachmentState = new AttachmentState();
            attachmentState.setId(attachment.getId());
            attachmentState.setEditEnabled(tabEditable && accessManager.isAttachmentEditable(attachment));
            attachmentState.setRemoveEnabled(tabEditable && accessManager.isRemoveAttachmentEnabled(attachment));
            attachmentState.setNewVersionEnabled(tabEditable && accessManager.isAddNewAttachmentVersionEnabled(getFirstAttachmentVersion(attachments, attachment)));

            attachmentStates.add(attachmentState);
        }

        return attachmentStates;
    }

    /**
     * Version 1 is its own first version. Otherwise the reference is versionOf, or the attachment
     * itself when versionOf is null, and the list is searched for a version-1 entry pointing to
     * that reference. For example, version 3 with versionOf A returns the version-1 attachment
     * whose versionOf is A, or version 3 itself if none is found.
     */
    protected CardAttachment getFirstAttachmentVersion(Collection<CardAttachment> attachments, CardAttachment attachment) {
        if (attachment.getVersionNum() == 1) {
            return attachment;
        }

        Attachment lastVersionAttachment = attachment.getVersionOf();
        if (lastVersionAttachment == null) {
            lastVersionAttachment = attachment;
        }

        for (CardAttachment cardAttachment : attachments) {
            if (lastVersionAttachment.equals(cardAttachment.getVersionOf()) && cardAttachment.getVersionNum() == 1) {
                return cardAttachment;
            }
        }

        return attachment;
    }
}
