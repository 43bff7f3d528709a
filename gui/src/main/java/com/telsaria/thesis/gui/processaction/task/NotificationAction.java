/*
 * Sends a "Saved" notification after a save or save-and-close of a card that has a process, when
 * the current user is its initiator and it has current actors. The current user's entity-log items
 * for the card are compared with those last notified for it, held in a static cache shared by all
 * instances; a match suppresses a repeat. Notifying records a finished "Saved" assignment, calls
 * the notification matrix and caches the items. call always returns null.
 */
package com.telsaria.thesis.gui.processaction.task;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.app.ThesisEntityLogService;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.global.ChangeActionMessageGenerator;
import com.telsaria.workflow.core.app.NotificationMatrixService;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;

public class NotificationAction implements Callable {
    protected static String SAVED_STATE = "Saved";
    protected static String LOCALIZED_CHANGES_SCRIPT_PATH = "scripts/LocalizedChangesScript.groovy";
    /**
     * Entries expire one minute after being written, so an identical set of changes is notified
     * again once that minute has passed.
     */
    protected static Cache<Card, List<EntityLogItem>> cardChangesMessagesCache =
            CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();

    protected Map<String, Object> params;

    public NotificationAction(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public Boolean call() {
        Card card = (Card) params.get("card");
        if (card == null)
            return null;

        if (isSaveActivity() && isNotificationNeeded(card)) {
            List<EntityLogItem> logItems = getLog(card);
            // With no logged changes in the window there is nothing to compare or send.
            if (logItems.isEmpty())
                return null;
            List<EntityLogItem> presentLogItems = cardChangesMessagesCache.getIfPresent(card);
            // isEqualCollection ignores order but counts duplicates, so the same items in another
            // order count as already notified; a missing cache entry always leads to a
            // notification.
            if (presentLogItems == null || !CollectionUtils.isEqualCollection(logItems, presentLogItems)) {
                notify(card, logItems);
            }
        }

        return null;
    }

    protected boolean isNotificationNeeded(Card card) {
        // A card with no process id has no process roles or actors to check.
        if (card.getJbpmProcessId() == null)
            return false;

        CardService cardService = AppBeans.get("docflow_CardService");
        List<User> currentUsers = cardService.getCurrentActors(card);
        // Both conditions must hold: the current user has the initiator role and at least one user
        // is a current actor.
        return isCurrentUserProcessInitiator(card) && !currentUsers.isEmpty();
    }

    protected void notify(Card card, List<EntityLogItem> logItems) {
        NotificationMatrixService notificationMatrix = AppBeans.get("workflow_NotificationMatrixService");

        // If committing the assignment or the matrix call throws, the cache put below is skipped,
        // so the same changes can still trigger a notification later.
        createAssignment(card, SAVED_STATE);
        notificationMatrix.notify(card, SAVED_STATE, Collections.emptyList(), new ChangeActionMessageGenerator(getChangesMessageScriptPath()));

        cardChangesMessagesCache.put(card, logItems);
    }

    protected String getChangesMessageScriptPath() {
        return LOCALIZED_CHANGES_SCRIPT_PATH;
    }

    protected Assignment createAssignment(Card card, String comment) {
        UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.class);
        TimeSource timeSource = AppBeans.get(TimeSource.class);
        DataService dataService = AppBeans.get(DataService.class);
        Metadata metadata = AppBeans.get(Metadata.class);

        Assignment assignment = metadata.create(Assignment.class);
        assignment.setCard(card);
        assignment.setProc(card.getProc());
        // The assignee is the current or substituted user while finishedByUser is the logged-in
        // user, so under substitution the two differ.
        assignment.setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        assignment.setFinishedByUser(userSessionSource.getUserSession().getUser());
        assignment.setOutcome(comment);
        assignment.setFinished(timeSource.currentTimestamp());

        CommitContext commitContext = new CommitContext(Collections.singleton(assignment));
        // return the committed instance of the new assignment
        for (Object committed : dataService.commit(commitContext)) {
            if (committed.equals(assignment))
                return (Assignment) committed;
        }
        // Reached only when no committed object equals the new assignment.
        return null;
    }

    protected List<EntityLogItem> getLog(Card card) {
        UserSessionSource userSessionSource = AppBeans.get("cuba_UserSessionSource");
        ThesisEntityLogService entityLogService = AppBeans.get("thesis_EntityLogService");
        Date ts = AppBeans.get(TimeSource.class).currentTimestamp();
        // The window runs from 7 seconds before now to 7 seconds after, 14 seconds in all, and
        // covers only the logged-in user's entries.
        return entityLogService.loadItems(card, userSessionSource.getUserSession().getUser(), DateUtils.addSeconds(ts, -7), DateUtils.addSeconds(ts, 7));
    }

    protected boolean isSaveActivity() {
        String activity = (String) params.get("activity");
        // Any other activity, including a missing one, gives false.
        return Lists.newArrayList("SAVE_AND_CLOSE_ACTION", "SAVE_ACTION").contains(activity);
    }

    protected boolean isCurrentUserProcessInitiator(Card card) {
        WfService wfService = AppBeans.get("workflow_WfService");
        // Task cards are checked against the role code "10-Initiator", every other card against
        // "Initiator".
        String role = card instanceof Task ? "10-Initiator" : "Initiator";
        return wfService.isCurrentUserInProcRole(card, role);
    }

}
