/*
 * Extends the base reassign form for document cards. It passes a card-role delegate and
 * reassignment info into the roles frame, and runs the frame's role validation before the base
 * checks. On commit it reassigns the roles the frame selects. Before that, if any role in
 * tmpCardRolesDs was created, updated or deleted, it grants card access to former role holders who
 * would otherwise lose it, may record a roles-changed assignment, and notifies the process
 * initiator. The commit action closes with "commit" only when the current user's own role went to
 * someone else.
 */
package com.telsaria.thesis.web.ui.forms;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.CardSecurityService;
import com.telsaria.thesis.core.app.ReassignmentService;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.global.DocReassignInfo;
import com.telsaria.thesis.web.app.cardroles.CardRoleAssignmentsDelegate;
import com.telsaria.thesis.web.ui.common.reassigncardroles.ReassignCardRolesFrame;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.gui.app.base.ReassignForm;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;

public class DocReassignForm extends ReassignForm {

    @Inject
    protected CardSecurityService cardSecurityService;
    @Inject
    protected UserSession userSession;
    @Inject
    protected ReassignmentService reassignmentService;

    /**
     * Security items of the card, loaded lazily by getSecurityItems and then reused for the form's
     * lifetime without being reloaded.
     */
    protected List<SecurityItem> securityItems;

    /**
     * Set only from the "delegate" init parameter. It is handed to the roles frame and read by
     * retainUnfinished, which needs it to be non-null.
     */
    protected CardRoleAssignmentsDelegate delegate;

    @Override
    public void init(Map<String, Object> params) {
        // Read before super.init so the field is already set when the base initialization runs.
        if (params.containsKey("delegate")) {
            delegate = (CardRoleAssignmentsDelegate) params.get("delegate");
        }
        super.init(params);
    }

    @Override
    protected void initCardRolesFrame() {
        // Info and delegate are pushed into the frame before the base frame setup runs. Info of
        // another type is not passed, while the delegate is set even when it is null.
        if (reassignmentInfo instanceof DocReassignInfo) {
            ((ReassignCardRolesFrame) cardRolesFrame).setReassignmentInfo((DocReassignInfo) reassignmentInfo);
        }
        ((ReassignCardRolesFrame) cardRolesFrame).setDelegate(delegate);
        super.initCardRolesFrame();
    }

    @Override
    protected void initFormActions() {
        super.initFormActions();

        ClientConfig clientConfig = configuration.getConfig(ClientConfig.class);

        // Adds an OK action under the windowCommit id with the client's commit shortcut. Nothing
        // closes when commit() returns false, and the close action id tells the caller whether the
        // current user gave up their own role.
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

    protected boolean isCurrentUserReassigned() {
        // The frame's role is looked up again in tmpCardRolesDs by id, so the check sees the
        // edited user rather than the one the frame first held. A null at either step gives false.
        CardRole currentUserCardRole = ((ReassignCardRolesFrame) cardRolesFrame).getCurrentUserCardRole();
        if (currentUserCardRole != null) {
            currentUserCardRole = tmpCardRolesDs.getItem(currentUserCardRole.getId());
        }
        return currentUserCardRole != null &&
                !userSession.getCurrentOrSubstitutedUser().equals(currentUserCardRole.getUser());
    }

    protected List<CardRole> getCardRoles(Card cardBeforeCommit) {
        return Lists.newArrayList(((ReassignCardRolesFrame) cardRolesFrame).getRolesToReassign(cardBeforeCommit));
    }

    @Override
    protected boolean __validate() {
        // Frame validation runs first, and because of the short-circuit the base validation runs
        // only when the roles pass.
        return ((ReassignCardRolesFrame) cardRolesFrame).validateCardRolesForReassign() &&
                super.__validate();
    }

    protected void doReassign(Card cardBeforeCommit) {
        // Called first, while cardBeforeCommit still holds the pre-commit roles. The engine call
        // is skipped when the frame returns no roles to reassign.
        beforeReassign(cardBeforeCommit);
        List<CardRole> rolesToReassign = getCardRoles(cardBeforeCommit);
        if (CollectionUtils.isNotEmpty(rolesToReassign)) {
            assignmentEngine.reassign(card, reassignmentInfo.getState(),
                    rolesToReassign, cardBeforeCommit.getRoles(), getComment());
        }
    }

    protected void beforeReassign(Card cardBeforeCommit) {
        // check card roles are changed
        Collection<CardRole> changedRoles = Lists.newArrayList();
        changedRoles.addAll(tmpCardRolesDs.getItemsToUpdate());
        changedRoles.addAll(tmpCardRolesDs.getItemsToDelete());
        changedRoles.addAll(tmpCardRolesDs.getItemsToCreate());
        if (CollectionUtils.isNotEmpty(changedRoles)) {
            // card roles as they were before commit
            Collection<CardRole> oldCardRoles = Lists.newArrayList(cardBeforeCommit.getRoles());
            // permitChangedUsers narrows oldCardRoles in place to those also among the changed
            // roles. That narrowed list is what createCardRolesChangedAssignment receives, so this
            // order matters.
            permitChangedUsers(changedRoles, oldCardRoles);
            createCardRolesChangedAssignment(changedRoles, oldCardRoles);
            sendInitiatorNotification();
        }
    }

    protected void sendInitiatorNotification() {
        reassignmentService.sendProcessInitiatorParticipantsChangedNotification(card, Lists.newArrayList(tmpCardRolesDs.getItems()));
    }

    /**
     * For each old version of a changed role, grants card access to its previous user unless that
     * user still holds some role in tmpCardRolesDs or already has a security item. Mutates the
     * oldCardRoles argument.
     */
    protected void permitChangedUsers(Collection<CardRole> changedRoles, Collection<CardRole> oldCardRoles) {
        oldCardRoles.retainAll(changedRoles);
        for (CardRole role : oldCardRoles) {
            User user = role.getUser();
            if (!isUserHasCardRole(user) && !isUserPermitted(user)) {
                cardSecurityService.permitSecurityAccess(card, user);
            }
        }
    }

    protected boolean isUserHasCardRole(final User user) {
        return user != null && Iterables.any(tmpCardRolesDs.getItems(), new Predicate<CardRole>() {
            @Override
            public boolean apply(CardRole input) {
                return user.equals(input.getUser());
            }
        });
    }

    protected boolean isUserPermitted(final User user) {
        return user != null && Iterables.any(getSecurityItems(), new Predicate<SecurityItem>() {
            @Override
            public boolean apply(SecurityItem input) {
                return user.equals(input.getUser());
            }
        });
    }

    protected Collection<SecurityItem> getSecurityItems() {
        if (securityItems == null) {
            securityItems = cardSecurityService.getSecurityItems(card);
        }
        return securityItems;
    }

    protected void createCardRolesChangedAssignment(Collection<CardRole> changedCardRoles,
                                                    Collection<CardRole> oldCardRoles) {
        if (isAnyCardRoleUserChanged(oldCardRoles, changedCardRoles)
                || CollectionUtils.isNotEmpty(tmpCardRolesDs.getItemsToDelete())) {
            // The comment is passed only when isCommentNeeded returns true; otherwise an empty
            // string is sent.
            reassignmentService.createCardRolesChangedAssignment(card, isCommentNeeded() ? getComment() : "");
        }
    }

    /**
     * Example: one role added and nothing updated or deleted gives true. If any updated or deleted
     * role is still unfinished in the current state, the result is false regardless of additions.
     */
    protected boolean isCommentNeeded() {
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
        // Copies the input so the datasource's own collection is left untouched, then keeps only
        // the roles found in the delegate's current-state unfinished list.
        List<CardRole> unfinished = Lists.newArrayList();
        unfinished.addAll(cardRoles);
        Iterables.retainAll(unfinished, Lists.newArrayList(delegate.getCurrentStateUnfinishedCardRoles()));
        return unfinished;
    }

    /**
     * A changed role counts as a user change when no old role shares its id (such as a newly
     * created role), when the old role had no user and it has one, or when the old user differs
     * from the new one. For example, old null and new null is no change, while old user A and new
     * null is a change.
     */
    protected boolean isAnyCardRoleUserChanged(Collection<CardRole> oldCardRoles, Collection<CardRole> changedCardRoles) {
        for (final CardRole cr : changedCardRoles) {
            CardRole oldCr = Iterables.tryFind(oldCardRoles, new Predicate<CardRole>() {
                @Override
                public boolean apply(CardRole input) {
                    return input.getId().equals(cr.getId());
                }
            }).orNull();
            if (oldCr == null || (oldCr.getUser() == null && cr.getUser() != null) ||
                    (oldCr.getUser() != null && !oldCr.getUser().equals(cr.getUser()))) {
                return true;
            }
        }
        return false;
    }
}
