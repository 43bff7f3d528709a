/*
 * Decides, for a workflow card, whether the current user may change process participants and which
 * card roles a reassignment touches. getReassignInfo gates everything: it checks that the card's
 * process allows participant changes, then picks global reassignment (initiator, process starter
 * or administrator) or reassignment limited to the user's own roles. Card roles of the current
 * states are matched to their assignments lazily, once, into a map that later checks for
 * unfinished roles, sort orders and validation read. The activities graph, process roles,
 * reassignment info and required role codes are also loaded on first use and kept in fields for
 * this card.
 */
package com.telsaria.thesis.gui.app.reassignment;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.app.ReassignmentService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.TsCardRole;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.thesis.core.global.ThesisReassignInfo;
import com.telsaria.thesis.gui.app.cardroles.CardRolesValidator;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.gui.app.base.CardRolesFrame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * init must run after injection and before any other call, because it sets currentUser, which most
 * of the checks below compare against.
 */
public class BasicReassignmentStrategy<T extends Card> implements ReassignmentStrategy<T> {

    public static final String NAME = "ts_basicReassignmentStrategy";

    protected static Log log = LogFactory.getLog(BasicReassignmentStrategy.class);

    @Inject
    protected ProcessInfoService processInfoService;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Configuration configuration;

    @Inject
    protected DataManager dataManager;

    @Inject
    protected ReassignmentService reassignmentService;

    @Inject
    protected Messages messages;

    @Inject
    protected WfService wfService;

    @Inject
    protected CardRolesValidator cardRolesValidator;

    protected T card;

    protected User currentUser;

    /**
     * Starts as an empty map, so it stays usable when the card has no process or loading the
     * variables fails in init.
     */
    protected Map<String, Object> processVariables = Maps.newHashMap();

    protected ActivitiesGraph activitiesGraph;

    protected ThesisReassignInfo reassignmentInfo;

    protected List<ProcRole> processRoles;

    /**
     * Guards the one-time build of cardRoleAssignmentMap and currentStateUnfinishedCardRoles;
     * nothing resets it, so later changes to the card's state are not picked up by this instance.
     */
    protected boolean cardRolesInitializationDone = false;

    /**
     * Card roles of the current states whose matched assignment exists and has no finish time.
     */
    protected List<CardRole> currentStateUnfinishedCardRoles;

    /**
     * Null until initCardRolesForReassignment runs; keys are card roles of the current states, and
     * values may be null when a role got no assignment.
     */
    protected Map<CardRole, Assignment> cardRoleAssignmentMap;

    protected Set<String> requiredCardRoleCodes;

    /**
     * State for which requiredCardRoleCodes was computed, used as the key of that one-entry cache.
     */
    protected String requiredCardRoleCodesState;

    public BasicReassignmentStrategy(T card) {
        this.card = card;
    }

    @PostConstruct
    public void init() {
        // Uses the substituted user when one is active, so all "current user" checks act for the
        // person being substituted.
        currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        // Without a process id there are no process variables to fetch, and processVariables keeps
        // its empty default.
        if (card.getJbpmProcessId() != null) {
            try {
                processVariables = wfService.getProcessVariables(card);
            } catch (Exception e) {
                // A failure is only logged at debug level; processVariables keeps whatever it held
                // before, which is the empty map on first call.
                log.debug("Exception during process variables retrieving: " + e.getMessage());
            }
        }
    }

    protected void initCardRolesForReassignment() {
        if (!cardRolesInitializationDone) {
            log.debug("Initializing card role <-> assignment relations");
            cardRoleAssignmentMap = buildCardRoleAssignmentMap();
            // Keeps only roles whose assignment is still open; roles mapped to null or to a
            // finished assignment are dropped.
            currentStateUnfinishedCardRoles = cardRoleAssignmentMap.keySet().stream().filter(input -> {
                Assignment assignment = cardRoleAssignmentMap.get(input);
                return assignment != null && assignment.getFinished() == null;
            }).collect(Collectors.toList());
            log.debug("Current state unfinished card roles: " + currentStateUnfinishedCardRoles);
        }
        // Set after the block, not inside it, so that the flag is true after the first call
        // whichever branch ran.
        cardRolesInitializationDone = true;
    }

    @Override
    public ThesisReassignInfo getReassignInfo() {
        // BooleanUtils.isFalse is true only for an explicit FALSE, so a null participants-change
        // flag still counts as enabled.
        if (card.getJbpmProcessId() == null
                || card.getProc() == null
                || BooleanUtils.isFalse(((TsProc) card.getProc()).getParticipantsChangeEnabled())
                ) {
            return null;
        }

        log.debug("Checking for reassignment possibility for current user");
        // Only a non-null result is cached; when the method returns null the checks run again on
        // the next call.
        if (reassignmentInfo == null) {
            List<String> currentStateAllCardRoleCodes = getCurrentStateAllCardRoleCodes();
            if (CollectionUtils.isEmpty(currentStateAllCardRoleCodes)) {
                return null;
            }
            // Takes the first role code of the first current state that has any; for state "A,B"
            // with codes [x] and [y, z] the role is x.
            String role = currentStateAllCardRoleCodes.get(0);
            boolean globalReassign = false;
            List<String> visibleRoles = getAllProcessRolesCodes();
            // Initiators, the user who started the process and administrators get global
            // reassignment without the per-role check below.
            if (isGlobalReassignByCurrentUserEnabled() || isCurrentUserAdministrator()) {
                globalReassign = true;
            } else {
                // Users who are neither global reassigners nor holders of an open role in the
                // current states get no reassignment info at all.
                if (!isReassignByCurrentUserEnabled()) {
                    log.debug("Current user not permitted to make process reassignments");
                    return null;
                }
            }
            reassignmentInfo = createReassignInfo(role, visibleRoles, globalReassign);
        }
        return reassignmentInfo;
    }

    protected ThesisReassignInfo createReassignInfo(String role, List<String> visibleRoles, boolean globalReassign) {
        // The two true flags are passed as fixed values for every card; subclasses can override
        // this to build the info differently.
        return new ThesisReassignInfo(card, role, visibleRoles, true, true, globalReassign);
    }

    protected boolean isCurrentUserAdministrator() {
        return userSessionTools.isCurrentUserAdministrator();
    }

    @Override
    public boolean isReassignButtonVisibleForCurrentUser() {
        if (getReassignInfo() == null) {
            return false;
        } else {
            // With lazy checking on, the button shows whenever reassign info exists, and the more
            // costly role-by-role checks below are skipped.
            boolean lazy = configuration.getConfig(ThesisConfig.class).getLazyCheckReassignPossibility();
            if (lazy) {
                return true;
            } else {
                boolean reassignPossible;
                // Non-global users need an open role they can change or extend; global users need
                // any visible process role they can change or extend.
                if (!isGlobalReassignEnabled()) {
                    reassignPossible = isSingleCardRoleReassignPossible();
                } else {
                    reassignPossible = isGlobalReassignPossible();
                }

                return reassignPossible;
            }
        }
    }

    @Override
    public List<String> getPossibleInitiatorRoleCodes() {
        // Two fixed role codes are treated as initiator roles, both for global reassignment rights
        // and for picking the notification user.
        return Lists.newArrayList("Initiator", "Инициатор");
    }

    @Override
    public Set<CardRole> collectRolesForReassignment(Card cardBeforeReassign, String state, CardRolesFrame.CardProcRolesDatasource temporaryDataSource) {
        // Result is a hash set, so a role found both among new items and among existing items is
        // added once.
        Set<CardRole> rolesToReassign = Sets.newHashSet();
        List<CardRole> oldCardRoles = cardBeforeReassign.getRoles();
        Collection<CardRole> rolesToDelete = temporaryDataSource.getItemsToDelete();

        log.debug("Collecting reassignment roles for state: " + state);
        // A state with no role codes in the activities graph has nothing to reassign, so an empty
        // set is returned.
        if (CollectionUtils.isEmpty(getRoleCodesForCardState(state))) {
            return rolesToReassign;
        }

        // Newly created roles count only when their code belongs to the state and their sort order
        // equals the current one; for current sort order 2 a new role with order 3 is left for a
        // later stage.
        Iterables.addAll(rolesToReassign, temporaryDataSource.getItemsToCreate().stream()
                .filter(input -> getRoleCodesForCardState(state).contains(input.getCode())
                                && input.getSortOrder() == getCurrentSortOrderByCardRoleCode(input.getCode()))
                .collect(Collectors.toList())
        );

        for (CardRole cr : temporaryDataSource.getItems()) {
            if (!getRoleCodesForCardState(state).contains(cr.getCode())) {
                continue;
            }
            // Rebuilt on every loop pass; it narrows the open roles of all current states to the
            // ones whose code belongs to the given state.
            List<CardRole> unfinishedCardRolesForState = getCurrentStateUnfinishedCardRoles().stream()
                    .filter(input -> getRoleCodesForCardState(state).contains(input.getCode()))
                    .collect(Collectors.toList());
            // An existing role is skipped when it is marked for deletion, or when it is not open
            // for this state and is either unchanged or placed at a sort order other than the
            // current one; so open roles are always kept unless deleted.
            if ((
                        !unfinishedCardRolesForState.contains(cr) && (
                                    !isCardRoleChanged(cr, oldCardRoles)
                                                || !cr.getSortOrder().equals(
                                                        getCurrentSortOrderByCardRoleCode(cr.getCode()))
                            )

                    )
                    || rolesToDelete.contains(cr)) {
                continue;
            }
            log.debug("Role " + cr.getId() + "has been changed. Adding it to reassign roles list");
            rolesToReassign.add(cr);
        }

        // Deletions are reported only when nothing else was collected; each deleted role is copied
        // with its user cleared, and deleted roles of any state are included.
        if (rolesToReassign.isEmpty() && !rolesToDelete.isEmpty()) {
            for (CardRole cardRole : rolesToDelete) {
                log.debug("Role " + cardRole.getId() + "has been deleted. Adding it to reassign roles list");
                rolesToReassign.add(cloneRemovedCardRole(cardRole));
            }
        }
        return rolesToReassign;
    }

    @Override
    public boolean isGlobalReassignEnabled() {
        // Calls getReassignInfo, which returns null when reassignment is not available, so callers
        // must check that first.
        return getReassignInfo().isGlobalReassign();
    }

    @Override
    public List<CardRole> getCurrentUserCardRoles() {
        // Open roles of the current states that hold the current user and whose code belongs to a
        // current state.
        return getCurrentStateUnfinishedCardRoles().stream()
            .filter(this::isCurrentUserInCardRole)
            .collect(Collectors.toList())
            ;
    }

    @Override
    public boolean isRoleReassignEnabled(CardRole cardRole) {
        // The signer role taken from the process variables can never be reassigned here, whatever
        // the user's rights.
        if (isRoleRestrictedToEditAndRemove(cardRole)) {
            return false;
        }

        // Empty roles, the user's own open roles and any role for an administrator pass straight
        // through to true.
        if (!(cardRole.getUser() == null
                || getCurrentUserCardRoles().contains(cardRole)
                || isCurrentUserAdministrator()))
        {
            // Reads the reassignmentInfo field directly, so getReassignInfo must have returned
            // non-null before. Because && binds tighter than ||, global reassigners pass outright;
            // others need to hold the role in a current state at the current sort order or with no
            // sort order.
            return  reassignmentInfo.isGlobalReassign() ||
                    isCurrentUserInCardRole(cardRole)
                    && getCurrentStateAllCardRoleCodes().contains(cardRole.getCode())
                    && (
                            cardRole.getSortOrder() == null
                            || cardRole.getSortOrder() == getCurrentSortOrderByCardRoleCode(cardRole.getCode())
                    );
        }

        return true;
    }

    @Override
    public List<CardRole> getCurrentStateUnfinishedCardRoles() {
        // Triggers the one-time build of the role to assignment map before returning the cached
        // list.
        initCardRolesForReassignment();
        return currentStateUnfinishedCardRoles;
    }

    @Override
    public int getCurrentSortOrderByCardRoleCode(String code) {
        initCardRolesForReassignment();
        if (!Iterables.isEmpty(currentStateUnfinishedCardRoles)) {
            // The first open role with that code decides the result; no open role with that code,
            // or a null sort order, gives 1, as does an empty list.
            CardRole role = Iterables.tryFind(currentStateUnfinishedCardRoles, input -> input.getCode().equals(code)).orNull();
            return  role != null && role.getSortOrder() != null ? role.getSortOrder() : 1;
        }
        return 1;
    }

    @Override
    public boolean isCardRoleRemoveEnabled(CardRole cardRole, Collection<CardRole> allRoles) {
        // Removal needs global reassignment; allRoles is not consulted.
        return isGlobalReassignEnabled() && !isRoleRestrictedToEditAndRemove(cardRole);
    }

    @Override
    public void validateCardRolesForReassign(String state, CardRolesFrame.CardProcRolesDatasource temporaryDataSource) throws ValidationException {
        log.debug("Validating card roles before reassignment");
        // States with no role codes in the graph skip all validation.
        if (CollectionUtils.isEmpty(getRoleCodesForCardState(state))) {
            return;
        }
        Collection<CardRole> rolesToDelete = temporaryDataSource.getItemsToDelete();
        // True when at least one role of this state is left in the edited roles after deletions.
        boolean isCurrentStateCardRoleRemains = temporaryDataSource.getItems().stream()
                .anyMatch(input -> getRoleCodesForCardState(state).contains(input.getCode())
                        && !rolesToDelete.contains(input));

        if (!isCurrentStateCardRoleRemains) {
            log.debug("No role for state " + state + "remained.");
            // Reads cardRoleAssignmentMap, so the role to assignment map must have been built
            // before this method runs; leaving a state without participants is accepted only if
            // that state already has a finished assignment.
            Collection<CardRole> currentStateCardRoles = getCardRolesByState(getCurrentProcessCardRoles(), state);
            boolean hasFinishedAssignmentForCurrentState = currentStateCardRoles.stream().anyMatch(
                    input -> {
                        Assignment assignment = cardRoleAssignmentMap.get(input);
                        return assignment != null && assignment.getFinished() != null;
                    }
            );
            if (!hasFinishedAssignmentForCurrentState) {
                throw new ValidationException(
                        messages.getMainMessage("ReassignmentStrategy.noCurrentProcessParticipant")
                );
            }
            log.debug("State " + state + "has already finished assignments for this iterations so it's valid.");
        }

        log.debug("Checking process for required roles");
        // getRequiredCardRoleCodes returns its cached set, so removeAll changes that cached set
        // itself; the loop below therefore sees the required codes minus this state's own codes,
        // and so do later calls for the same state.
        Set<String> requiredRoleCodes = getRequiredCardRoleCodes(state);
        requiredRoleCodes.removeAll(getRoleCodesForCardState(state));

        log.debug("Required roles are: " + requiredRoleCodes);
        for (String code : getRequiredCardRoleCodes(state)) {
            boolean rolePresent = temporaryDataSource.getItems().stream()
                    .anyMatch(input -> code.equals(input.getCode()) && !rolesToDelete.contains(input));
            // A required role that is absent but was never in the deletion list does not fail
            // validation; only removing an existing required role does.
            if (!rolePresent) {
                boolean roleWasRemoved = rolesToDelete.stream()
                    .anyMatch(input -> code.equals(input.getCode()))
                ;
                if (roleWasRemoved) {
                    log.warn("Attempt to remove required role with code " + code);
                    // The message names the process role when one with that code is loaded,
                    // otherwise it shows the raw code.
                    ProcRole procRole = Iterables.tryFind(getProcessRoles(), input -> input.getCode().equals(code)).orNull();
                    throw new ValidationException(
                            messages.formatMainMessage(
                                    "ReassignmentStrategy.requiredRoleMissing",
                                    procRole != null ? procRole.getName() : code)
                    );
                }
            }
        }

        log.debug("Checking process for duplicate roles");
        validateDuplicateRoles(temporaryDataSource);
    }

    protected void validateDuplicateRoles(CardRolesFrame.CardProcRolesDatasource temporaryDataSource) throws ValidationException {
        cardRolesValidator.validateCardRoles(temporaryDataSource.getItems());
    }

    @Override
    public List<String> getRoleCodesForCardState(String state) {
        List<String> rolesByActivityName = getActivitiesGraph().getRolesByActivityName(state);
        // Missing activities give an empty list instead of null, so callers can call contains
        // without a null check.
        return rolesByActivityName == null ? Lists.newArrayList() : rolesByActivityName;
    }

    @Override
    public List<String> getCurrentStateAllCardRoleCodes() {
        // Collects the codes of every parallel state in state order; a code used by two states
        // appears twice.
        List<String> states = getAllCurrentParallelCardStates();
        List<String> codes = Lists.newArrayList();
        for (String state : states) {
            List<String> codesForCardState = getRoleCodesForCardState(state);
            if (CollectionUtils.isNotEmpty(codesForCardState)) {
                codes.addAll(codesForCardState);
            }
        }
        return codes;
    }

    @Override
    public List<String> getAllCurrentParallelCardStates() {
        // The card state holds comma-separated parallel states; ",Approval,Signing," yields
        // [Approval, Signing], since empty parts are dropped.
        return Splitter.on(",").omitEmptyStrings().splitToList(card.getState());
    }

    protected Collection<CardRole> getCurrentProcessCardRoles() {
        ArrayList<CardRole> result = Lists.newArrayList();
        if (card.getProc() == null) {
            return result;
        }
        for (CardRole cardRole : card.getRoles()) {
            ProcRole procRole = cardRole.getProcRole();
            // Keeps only card roles whose process role belongs to the card's current process,
            // excluding roles left from other processes on the same card.
            if (procRole != null && card.getProc().equals(procRole.getProc())) {
                result.add(cardRole);
            }
        }
        return result;
    }

    @Override
    public User getParticipantsChangesNotificationUser() {
        log.debug("Calculating user for reassignment notification");
        // The first current-process role with an initiator code wins; its user may itself be null.
        CardRole initiatorCardRole = Iterables.tryFind(getCurrentProcessCardRoles(),
                input -> getPossibleInitiatorRoleCodes().contains(input.getCode())).orNull();
        if (initiatorCardRole != null) {
            log.debug("Initiator found, notification will be sent to him");
            return initiatorCardRole.getUser();
        } else {
            log.debug("No initiator for current process has been found, notification will be sent to user " +
                    "who have started process");
            return getProcessStartedBy();
        }
    }

    protected Set<String> getRequiredCardRoleCodes(String state) {
        // The set is computed for the state passed and reused until a different state is passed.
        if (requiredCardRoleCodes == null || !StringUtils.equals(state, requiredCardRoleCodesState)) {
            // The traversal helper is a prototype bean built from the graph and the node of the
            // given state, and it works out the required role codes from there.
            ActivitiesGraph activitiesGraph = getActivitiesGraph();
            ActivitiesGraphTraversalHelper helper
                    = (ActivitiesGraphTraversalHelper) AppBeans.getPrototype(
                    "ts_activitiesGraphTraversalHelper", activitiesGraph, activitiesGraph.getNodeByName(state));

            requiredCardRoleCodes = helper.getRequiredCardRoleCodes();
            requiredCardRoleCodesState = state;
        }
        return requiredCardRoleCodes;
    }

    protected ActivitiesGraph getActivitiesGraph() {
        if (activitiesGraph == null) {
            activitiesGraph = processInfoService.getActivitiesGraph(card.getProc());
            // The graph is initialised once on first load and reused for every later lookup on
            // this card.
            activitiesGraph.init();
        }
        return activitiesGraph;
    }

    protected List<String> getAllProcessRolesCodes() {
        List<String> codes = Lists.newArrayList();
        for (ProcRole procRole : getProcessRoles()) {
            // Invisible process roles and hidden ones are left out of the visible role codes put
            // into the reassign info.
            if (!procRole.getInvisible() && !isProcRoleHidden(procRole)) {
                codes.add(procRole.getCode());
            }
        }
        return codes;
    }

    protected boolean isProcRoleHidden(ProcRole procRole) {
        // Fetches the process variables again through wfService instead of reading
        // processVariables; the curator role stays visible only when sendToEdm is exactly TRUE.
        return isProcRoleEdmCuratorInEndorsement(procRole)
                && !Boolean.TRUE.equals(wfService.getProcessVariables(card).get("sendToEdm"));
    }

    protected boolean isProcRoleEdmCuratorInEndorsement(ProcRole procRole) {
        return "Endorsement".equals(card.getProc().getCode()) && "EdmCurator".equals(procRole.getCode());
    }


    protected boolean isReassignByCurrentUserEnabled() {
        // All three must hold: the user is in a process role of a current state, open roles exist,
        // and one of the open roles is held by the user.
        return isCurrentUserInAnyProcessRole(getCurrentStateAllCardRoleCodes())
                && CollectionUtils.isNotEmpty(getCurrentStateUnfinishedCardRoles())
                &&  getCurrentStateUnfinishedCardRoles().stream()
                        .anyMatch(input -> currentUser.equals(input.getUser()));
    }

    protected boolean isGlobalReassignByCurrentUserEnabled() {
        boolean currentUserInInitiatorRole = isCurrentUserInAnyProcessRole(getPossibleInitiatorRoleCodes());
        // getProcessStartedBy may return null, and equals then gives false.
        return currentUserInInitiatorRole || currentUser.equals(getProcessStartedBy());
    }

    protected boolean isCurrentUserInAnyProcessRole(List<String> processRoleCodes) {
        return processRoleCodes.stream()
                .anyMatch(code -> userSessionTools.isCurrentUserInProcRole(
                                card, card.getProc().getCode(), code));
    }

    protected boolean isSingleCardRoleReassignPossible() {
        // Passes when some open role's process role allows several users, or the role is the
        // user's own and can be edited.
        return getCurrentStateUnfinishedCardRoles().stream()
                .anyMatch(input -> addCardRoleEnabled(input)
                         || currentUser.equals(input.getUser()) && changeCardRoleUserEnabled(input));
    }

    protected boolean isGlobalReassignPossible() {
        // Scans every current-process card role, not only open ones, but only codes listed as
        // visible in the reassign info count.
        return getCurrentProcessCardRoles().stream()
                .anyMatch(input -> getReassignInfo().getVisibleRoles().contains(input.getCode())
                        && (addCardRoleEnabled(input)
                            || changeCardRoleUserEnabled(input)));
    }

    protected boolean addCardRoleEnabled(CardRole cardRole) {
        return cardRole.getProcRole().getMultiUser();
    }

    protected boolean changeCardRoleUserEnabled(CardRole cardRole) {
        // The cast requires every card role here to be a TsCardRole, and a readonly flag blocks
        // the change.
        return !((TsCardRole)cardRole).getReadonly() && !isRoleRestrictedToEditAndRemove(cardRole);
    }

    protected boolean isRoleRestrictedToEditAndRemove(CardRole cardRole) {
        return cardRole.getCode().equals(getCurrentProcessEdmSignerRoleCode());
    }

    protected String getCurrentProcessEdmSignerRoleCode() {
        // An empty string is returned when there are no variables or sendToEdm is explicitly
        // FALSE; otherwise the signerRole variable is returned as is, which may be null.
        if (processVariables == null || Boolean.FALSE.equals(processVariables.get("sendToEdm"))) {
            return "";
        }
        return (String) processVariables.get("signerRole");
    }

    protected Collection<ProcRole> getProcessRoles() {
        // Loaded once and kept; a card without a process caches an empty list, so no query runs
        // again.
        if (processRoles == null) {
            processRoles = Lists.newArrayList();
            if (card != null && card.getProc() != null) {
                LoadContext<ProcRole> loadContext = new LoadContext<>(ProcRole.class).setView("_local");
                loadContext.setQueryString("select pr from wf$ProcRole pr where pr.proc.id = :processId")
                        .setParameter("processId", card.getProc().getId());

                processRoles = dataManager.loadList(loadContext);
            }
        }
        return processRoles;
    }

    protected boolean isCardRoleChanged(CardRole cardRole, Collection<CardRole> oldRoles) {
        // Matches by id, so a role with no match in the old roles counts as changed, as does a
        // differing sort order or user.
        CardRole oldCardRole = Iterables.tryFind(oldRoles, input -> cardRole.getId().equals(input.getId())).orNull();
        return oldCardRole == null
                || !cardRole.getSortOrder().equals(oldCardRole.getSortOrder())
                || !Objects.equals(cardRole.getUser(), oldCardRole.getUser())  ;
    }

    protected CardRole cloneRemovedCardRole(CardRole cardRole) {
        // The copy keeps the deleted role's code and sort order while its user is cleared.
        CardRole cr = (CardRole) InstanceUtils.copy(cardRole);
        cr.setUser(null);
        return cr;
    }

    protected boolean isCurrentUserInCardRole(CardRole cardRole) {
        return currentUser.equals(cardRole.getUser())
                && getCurrentStateAllCardRoleCodes().contains(cardRole.getCode());
    }

    protected Map<CardRole, Assignment> buildCardRoleAssignmentMap() {
        Map<CardRole, Assignment> cardRoleAssignmentMap = Maps.newHashMap();
        log.debug("Building [CardRole:Assignment] map for card state: " + card.getState());
        // Per-state maps are merged in state order, so a card role matched in two states keeps the
        // later state's assignment.
        for (String state : getAllCurrentParallelCardStates()) {
            cardRoleAssignmentMap.putAll(buildCardRoleAssignmentMap(state));
        }
        return cardRoleAssignmentMap;
    }

    protected Map<CardRole, Assignment> buildCardRoleAssignmentMap(String state) {
        Iterable<Assignment> currentStateAssignments = getCardStateAssignments(state);
        Map<CardRole, Assignment> cardRoleAssignmentMap = Maps.newHashMap();
        // With no assignments for the state, or a blank card state, no roles are matched and an
        // empty map is returned.
        if (Iterables.isEmpty(currentStateAssignments) || StringUtils.isBlank(card.getState())) {
            return Maps.newHashMap();
        }

        Collection<CardRole> currentStateCardRoles = getCardRolesByState(getCurrentProcessCardRoles(), state);
        // The first open assignment that has a master decides which group of parallel assignments
        // counts as the current iteration.
        Assignment lastIterationAssignmentWithMaster = Iterables.tryFind(currentStateAssignments,
                input -> input.getMasterAssignment() != null && input.getFinished() == null
        ).orNull();

        Assignment masterAssignment = lastIterationAssignmentWithMaster == null ?
                null : lastIterationAssignmentWithMaster.getMasterAssignment();
        if (masterAssignment != null) {
            log.debug("Found master assignment for state "
                    + state + ". Filtering assignments with taking it into account.");
            // Only assignments sharing that master are kept, so assignments of earlier iterations
            // drop out.
            currentStateAssignments =
                    StreamSupport.stream(currentStateAssignments.spliterator(), false)
                            .filter(input -> masterAssignment.equals(input.getMasterAssignment()))
                            .collect(Collectors.toList());

            // Assignments are grouped by user, and each user's card roles for the state are paired
            // only with that user's own assignments.
            Multimap<User, Assignment> assignmentsByUser = Multimaps.index(currentStateAssignments,
                    Assignment::getUser);
            for (User user : assignmentsByUser.keySet()) {
                List<CardRole> userCardRoles = currentStateCardRoles.stream()
                        .filter(input -> user.equals(input.getUser()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(userCardRoles)) {
                    fillCardRoleAssignmentsMap(cardRoleAssignmentMap, assignmentsByUser.get(user), userCardRoles);
                }
            }
        } else {
            log.debug("No master assignment for state "
                    + state + ". Setting unfinished assignment to corresponded card role");
            // Without a master the first card role of the state gets the greatest assignment; if
            // currentStateCardRoles is empty the key is null.
            cardRoleAssignmentMap.put(
                    Iterables.getFirst(currentStateCardRoles, null),
                    getAssignmentsOrdering().max(currentStateAssignments));
        }
        return cardRoleAssignmentMap;
    }

    protected Collection<CardRole> getCardRolesByState(Collection<CardRole> roles, String state) {
        List<String> roleCodes = getActivitiesGraph().getRolesByActivityName(state);
        // A state with no role codes yields an empty, immutable list.
        if (CollectionUtils.isEmpty(roleCodes)) {
            return Collections.emptyList();
        }
        return Lists.newArrayList(roles.stream()
                .filter(input -> roleCodes.contains(input.getCode()))
                .collect(Collectors.toList()));
    }

    protected void fillCardRoleAssignmentsMap(
            Map<CardRole, Assignment> cardRoleAssignmentMap,
            Collection<Assignment> assignments,
            Collection<CardRole> cardRoles) {

        Iterator<Assignment> assignmentIterator = sortAssignments(assignments).iterator();
        for (CardRole cardRole : sortCardRoles(cardRoles)) {
            // Pairs roles in ascending sort order with assignments in assignment order; with roles
            // of order 1, 2, 3 and two assignments, the role of order 3 maps to null.
            Assignment assignment = assignmentIterator.hasNext() ? assignmentIterator.next() : null;
            cardRoleAssignmentMap.put(cardRole, assignment);
        }
    }

    protected Ordering<Assignment> getAssignmentsOrdering() {
        return new Ordering<Assignment>() {
                    @Override
                    public int compare(Assignment left, Assignment right) {
                        // Finished assignments sort before open ones; finished ones sort by finish
                        // time and open ones by creation time, so max picks the newest open
                        // assignment, or the latest finished when none is open.
                        if (left.getFinished() == null) {
                            if (right.getFinished() == null) {
                                return left.getCreateTs().compareTo(right.getCreateTs());
                            }
                            return 1;
                        }
                        if (right.getFinished() == null) {
                            return -1;
                        }
                        return left.getFinished().compareTo(right.getFinished());
                    }
                };
    }

    protected List<Assignment> sortAssignments(Collection<Assignment> assignments) {
        // sortedCopy leaves the input collection untouched and returns a new list.
        return  getAssignmentsOrdering().sortedCopy(assignments);
    }

    protected List<CardRole> sortCardRoles(Iterable<CardRole> roles) {
        return new Ordering<CardRole>() {
            @Override
            public int compare(CardRole left, CardRole right) {
                // Sort orders are compared directly, so every role passed in must have a non-null
                // sort order.
                return left.getSortOrder().compareTo(right.getSortOrder());
            }
        }.sortedCopy(roles);
    }

    protected User getProcessStartedBy() {
        LoadContext<Assignment> ctx = new LoadContext<>(Assignment.class).setView("bpmn-history-creation");
        // The subquery picks the latest finish time among 'Started' assignments of this card and
        // process, so only the most recent start is loaded.
        ctx.setQueryString("select a from wf$Assignment a where a.card.id = :cardId "
                + "and a.proc.code = :procCode "
                + "and a.name = 'Started' "
                + "and a.finished >= (select max(a1.finished) from wf$Assignment a1 "
                + "   where a1.card.id = :cardId "
                + "   and a1.proc.code = :procCode "
                + "   and a1.name = 'Started')")
                .setParameter("cardId", card)
                .setParameter("procCode", card.getProc().getCode());
        Assignment startProcessAssignment = AppBeans.get(DataService.class).load(ctx);
        // The user who finished the start assignment counts as the starter; null when no such
        // assignment is found.
        return startProcessAssignment != null ? startProcessAssignment.getFinishedByUser() : null;
    }

    protected Collection<Assignment> getCardStateAssignments(String state) {
        return reassignmentService.getCardStateAssignments(card, state);
    }

    @Override
    public String getReassignButtonCaption() {
        return messages.getMainMessage("REASSIGN_ACTION");
    }

    @Override
    public Map<CardRole, Assignment> getCardRoleAssignmentMap() {
        // Returns null until one of the methods that build the role to assignment map has run.
        return cardRoleAssignmentMap;
    }
}
