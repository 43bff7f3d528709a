/*
 * Runs the reassignment dialog for a card. It records each role's user before its first edit in
 * changesRoleUserMap and keeps that record in step with the roles datasource. On OK it validates
 * every comma-separated card state and reloads the card. It stops if the card's state, role dates
 * or assignment dates moved on in the database. Otherwise it commits the roles, grants access to
 * affected users, records a roles-changed assignment, may notify the process initiator, and then
 * reassigns roles state by state through the strategy's grouping.
 */
package com.telsaria.thesis.web.ui.forms;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.CardSecurityService;
import com.telsaria.thesis.core.app.ReassignmentService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsCardAdditionalInfo;
import com.telsaria.thesis.gui.app.reassignment.ReassignmentStrategy;
import com.telsaria.thesis.web.ui.common.reassigncardroles.ReassignmentCardRolesFrame;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.gui.app.base.ReassignForm;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class ThesisReassignForm extends ReassignForm {

    @Inject
    protected CardSecurityService cardSecurityService;
    @Inject
    protected UserSession userSession;
    @Inject
    protected ReassignmentService reassignmentService;

    /**
     * Loaded lazily by getSecurityItems on first use and reused for the rest of the form's life.
     */
    protected List<SecurityItem> securityItems;
    /**
     * Comes only from the "strategy" init parameter and is dereferenced without null checks by
     * validation, reassignment and notification code.
     */
    protected ReassignmentStrategy<Card> reassignmentStrategy;
    @Inject
    protected TimeSource timeSource;

    /**
     * Maps an edited role to the user it had before its first edit in this dialog, or to null if
     * it had none; removed roles and reverted edits drop out.
     */
    protected HashMap<CardRole, User> changesRoleUserMap = new HashMap<>();

    @Override
    public void init(Map<String, Object> params) {
        if (params.containsKey("strategy")) {
            // Stored before super.init so it is already set when the rest of the form uses it.
            reassignmentStrategy = (ReassignmentStrategy) params.get("strategy");
        }
        super.init(params);

        // Tracks only "user" changes: the first edit stores the previous user, and a later edit
        // back to that stored user deletes the entry. Example: A to B stores A, B to C keeps A, C
        // to A removes it. An entry whose stored user is null is not removed by reverting.
        cardRolesDs.addItemPropertyChangeListener(e -> {
            if (!"user".equals(e.getProperty())) {
                return;
            }
            if (!changesRoleUserMap.containsKey(e.getItem())) {
                changesRoleUserMap.put(e.getItem(), (User)e.getPrevValue());
            } else if (changesRoleUserMap.get(e.getItem()) != null &&
                    changesRoleUserMap.get(e.getItem()).equals(e.getValue())) {
                changesRoleUserMap.remove(e.getItem());
            }
        });

        // Removed rows lose their tracked change, so permitChangedUsers does not handle deleted
        // roles as user changes.
        cardRolesDs.addCollectionChangeListener(e -> {
            if (CollectionDatasource.Operation.REMOVE.equals(e.getOperation())) {
                for (CardRole cardRole : e.getItems()) {
                    changesRoleUserMap.remove(cardRole);
                }
            }
        });

        initVoiceControl();
    }

    protected void initVoiceControl() {
        VoiceCompanionsRepository.voiceCompanion(commentText).setComponentCommand(getMessage("comment"));
    }

    @Override
    protected void initCardRolesFrame() {
        ((ReassignmentCardRolesFrame) cardRolesFrame).setReassignmentStrategy(reassignmentStrategy);
        super.initCardRolesFrame();
    }

    @Override
    protected void initFormActions() {
        super.initFormActions();

        ClientConfig clientConfig = configuration.getConfig(ClientConfig.class);
        // Replaces the commit action. After a successful commit the window closes with "commit"
        // when the current user lost one of their roles, and with "close" otherwise.
        addAction(new AbstractAction("windowCommit", clientConfig.getCommitShortcut()) {
            @Override
            public void actionPerform(Component component) {
                if (commit()) {
                    if (isCurrentUserReassigned()) {
                        close("commit", true);
                    } else {
                        close("close", true);
                    }
                }
            }

            @Override
            public String getCaption() {
                return messages.getMessage(AppConfig.getMessagesPack(), "actions.Ok");
            }
        });
    }

    /**
     * Looks up each of the strategy's current-user roles by id in the edited roles. It is true if
     * any found role now holds someone other than the current or substituted user. Roles that are
     * not found do not count.
     */
    protected boolean isCurrentUserReassigned() {
        return CollectionUtils.isNotEmpty(reassignmentStrategy.getCurrentUserCardRoles()) &&
                reassignmentStrategy.getCurrentUserCardRoles().stream().anyMatch(input -> {
                    input = tmpCardRolesDs.getItem(input.getId());
                    return input != null && !userSession.getCurrentOrSubstitutedUser().equals(input.getUser());
                });
    }

    protected boolean commit() {
        if (__validate()) {
            Card reloadedCard = reloadCard(false);
            if (cardWasConcurrentlyModified(reloadedCard)) {
                // Returning true closes the window after the concurrent-modification warning,
                // without committing roles or reassigning.
                return true;
            }
            if (cardRolesFrame != null) {
                cardRolesDs.commit();
            }
            doReassign(reloadedCard);
            return true;
        }
        return false;
    }

    protected Card reloadCard(boolean forNotification) {
        // The view name depends on the use: notification data or the participants-change check.
        // The view belongs to Doc for documents and to TsCard for every other card.
        String viewString = forNotification ? "reassign-form-notification" : "participants-change-check";
        return getDsContext().getDataSupplier().reload(procContextCard,
                metadata.getViewRepository().getView(procContextCard instanceof Doc ? Doc.class : TsCard.class, viewString));
    }

    @Override
    protected boolean __validate() {
        boolean valid = false;
        try {
            // The state string is split on commas with empty pieces dropped, so "a,,b" validates
            // "a" and then "b". The first ValidationException shows its message and skips
            // super.__validate through short-circuiting.
            for (String state : Splitter.on(",").omitEmptyStrings().splitToList(card.getState())) {
                reassignmentStrategy.validateCardRolesForReassign(state, tmpCardRolesDs);
            }
            valid = true;
        } catch (ValidationException e) {
            showNotification(e.getMessage(), Frame.NotificationType.WARNING);
        }
        return valid && super.__validate();
    }

    protected void doReassign(Card cardBeforeCommit) {
        beforeReassign();

        // Groups the roles to reassign by state. A state with an empty set is skipped.
        SetMultimap<String, CardRole> reassignmentCardRolesMap = ((ReassignmentCardRolesFrame)cardRolesFrame).getReassignmentCardRolesMap(card);
        for (String state : reassignmentCardRolesMap.keySet()) {
            Set<CardRole> rolesToReassign = reassignmentCardRolesMap.get(state);
            if (CollectionUtils.isNotEmpty(rolesToReassign)) {
                executeAssignmentService(cardBeforeCommit, state, rolesToReassign);

                // The same pending-deletion list is checked for every state, so any deleted role
                // makes the process get signalled once for each processed state.
                Collection<CardRole> itemsToDelete = tmpCardRolesDs.getItemsToDelete();
                if (CollectionUtils.isNotEmpty(itemsToDelete)) {
                    reassignmentService.signalProcessAfterReassignment(card, state);
                }
            }
        }
    }

    protected void executeAssignmentService(Card cardBeforeCommit, String state, Set<CardRole> rolesToReassign) {
        // The reloaded card's roles, taken before the roles datasource was committed, go to the
        // engine together with the new role list.
        assignmentEngine.reassign(card,
                state,
                Lists.newArrayList(rolesToReassign),
                cardBeforeCommit.getRoles(),
                getComment());
    }

    /**
     * Runs three checks in order and warns only about the first that hits: state differs, roles
     * updated later, assignments updated later. The casts require the card to be a TsCard.
     */
    protected boolean cardWasConcurrentlyModified(Card cardFromDatabase) {
        if (card.getState() != null && !card.getState().equals(cardFromDatabase.getState())) {
            showNotification(
                    getMessage("Reassignment.cardStateConcurrentModificationWarning"),
                    Frame.NotificationType.HUMANIZED_HTML
            );
            return true;
        }
        if (cardRolesUserChanged((TsCard) card, (TsCard) cardFromDatabase)) {
            showNotification(
                    getMessage("Reassignment.rolesConcurrentModificationWarning"),
                    Frame.NotificationType.HUMANIZED_HTML
            );
            return true;
        }
        if (assignmentsChanged((TsCard) card, (TsCard) cardFromDatabase)) {
            showNotification(
                    getMessage("Reassignment.assignmentsConcurrentModificationWarning"),
                    Frame.NotificationType.HUMANIZED_HTML
            );
            return true;
        }
        return false;
    }

    protected boolean cardRolesUserChanged(TsCard card, TsCard reloadedCard) {
        TsCardAdditionalInfo additionalInfo = card.getCardAdditionalInfo();
        TsCardAdditionalInfo reloadedAdditionalInfo = reloadedCard.getCardAdditionalInfo();
        // True only when the reloaded card has a roles-update date and the local date is null or
        // earlier. A reloaded card with no additional info counts as unchanged.
        return reloadedAdditionalInfo != null &&
                reloadedAdditionalInfo.getLastCardRolesUpdateDate() != null &&
                (additionalInfo.getLastCardRolesUpdateDate() == null ||
                        reloadedAdditionalInfo.getLastCardRolesUpdateDate().compareTo(additionalInfo.getLastCardRolesUpdateDate()) > 0);
    }

    protected boolean assignmentsChanged(TsCard card, TsCard reloadedCard) {
        TsCardAdditionalInfo additionalInfo = card.getCardAdditionalInfo();
        TsCardAdditionalInfo reloadedAdditionalInfo = reloadedCard.getCardAdditionalInfo();
        // Uses the same rule as cardRolesUserChanged, applied to the last assignment update date.
        return reloadedAdditionalInfo != null &&
                reloadedAdditionalInfo.getLastAssignmentUpdateDate() != null &&
                (additionalInfo.getLastAssignmentUpdateDate() == null ||
                        reloadedAdditionalInfo.getLastAssignmentUpdateDate().compareTo(additionalInfo.getLastAssignmentUpdateDate()) > 0);
    }

    protected void beforeReassign() {
        Collection<CardRole> changedRoles = Lists.newArrayList();
        changedRoles.addAll(tmpCardRolesDs.getItemsToUpdate());
        changedRoles.addAll(tmpCardRolesDs.getItemsToDelete());
        changedRoles.addAll(tmpCardRolesDs.getItemsToCreate());

        // With no updated, deleted or created roles, no access grants, assignment or notification
        // happen.
        if (CollectionUtils.isNotEmpty(changedRoles)) {
            permitChangedUsers();
            createCardRolesChangedAssignment();

            // Picks the first changed role whose code is an initiator code. The initiator is
            // notified unless that role's user was edited or the role was deleted, since a changed
            // initiator role suppresses the notification.
            CardRole initiatorRole = Iterables.tryFind(changedRoles,
                    cardRole -> reassignmentStrategy.getPossibleInitiatorRoleCodes().contains(cardRole.getCode())).orNull();
            if (initiatorRole == null || !isCardRoleChanged(initiatorRole)) {
                sendProcessInitiatorNotification();
            }
        }
    }

    protected void permitChangedUsers() {
        for (CardRole role : changesRoleUserMap.keySet()) {
            // Takes the recorded previous user, or the role's current user when none was recorded.
            // The user gets access only if the role is not being deleted and they neither hold
            // another role nor already have a security item.
            User user = changesRoleUserMap.get(role) == null ? role.getUser() : changesRoleUserMap.get(role);
            if (user != null && !tmpCardRolesDs.getItemsToDelete().contains(role) &&
                    !isUserHasCardRole(user) && !isUserPermitted(user)) {
                cardSecurityService.permitSecurityAccess(card, user);
            }
        }
    }

    protected boolean isUserHasCardRole(User user) {
        return user != null && tmpCardRolesDs.getItems().stream().anyMatch(input -> user.equals(input.getUser()));
    }

    protected boolean isUserPermitted(User user) {
        return user != null && getSecurityItems().stream().anyMatch(input -> user.equals(input.getUser()));
    }

    protected Collection<SecurityItem> getSecurityItems() {
        if (securityItems == null) {
            securityItems = cardSecurityService.getSecurityItems(card);
        }
        return securityItems;
    }

    protected void createCardRolesChangedAssignment() {
        if (isAnyCardRoleUserChanged() || CollectionUtils.isNotEmpty(tmpCardRolesDs.getItemsToDelete())) {
            // The comment goes along only when isCommentNeeded allows it; otherwise an empty
            // string is passed.
            reassignmentService.createCardRolesChangedAssignment(card,
                    isCommentNeeded() ? getComment() : "");
        }
    }

    protected boolean isCommentNeeded() {
        // Any updated or deleted role still unfinished in the current state suppresses the
        // comment. After that, the comment is needed only when roles are created or deleted, so
        // pure user edits pass no comment.
        List<CardRole> changedUnfinished = retainUnfinished(tmpCardRolesDs.getItemsToUpdate());
        if (CollectionUtils.isNotEmpty(changedUnfinished)) {
            return false;
        }

        List<CardRole> removedUnfinished = retainUnfinished(tmpCardRolesDs.getItemsToDelete());
        if (CollectionUtils.isNotEmpty(removedUnfinished)) {
            return false;
        }

        return CollectionUtils.isNotEmpty(tmpCardRolesDs.getItemsToCreate()) ||
                CollectionUtils.isNotEmpty(tmpCardRolesDs.getItemsToDelete());
    }

    protected List<CardRole> retainUnfinished(Collection<CardRole> cardRoles) {
        // Works on a copy, so the caller's collection is left untouched. The result is the
        // intersection with the strategy's unfinished roles for the current state.
        List<CardRole> unfinished = Lists.newArrayList();
        unfinished.addAll(cardRoles);
        Iterables.retainAll(unfinished, Lists.newArrayList(reassignmentStrategy.getCurrentStateUnfinishedCardRoles()));
        return unfinished;
    }

    protected boolean isAnyCardRoleUserChanged() {
        return !changesRoleUserMap.isEmpty() ||
                !tmpCardRolesDs.getItemsToDelete().isEmpty();
    }

    private boolean isCardRoleChanged(CardRole cr) {
        return changesRoleUserMap.containsKey(cr) || tmpCardRolesDs.getItemsToDelete().contains(cr);
    }

    protected void sendProcessInitiatorNotification() {
        User notificationUser = reassignmentStrategy.getParticipantsChangesNotificationUser();
        if (notificationUser != null) {
            // Sends the notification with the card reloaded in the notification view. It is
            // skipped when the strategy supplies no recipient user.
            reassignmentService.sendProcessInitiatorParticipantsChangedNotification(reloadCard(true), notificationUser);
        }
    }
}
