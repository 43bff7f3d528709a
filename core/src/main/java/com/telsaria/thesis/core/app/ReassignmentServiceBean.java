/*
 * Finds and runs reassignment commands for users and records participant changes on workflow
 * cards. Each reassignment call fetches the command list from the commandsRegistrationsImpl bean.
 * getCommand picks one command by name: a fixed template command for template entities, and the
 * group's command id otherwise. The notification, change-log and assignment methods each open
 * their own transaction and end it in a finally block, so the transaction is closed whether or not
 * commit is reached.
 */
package com.telsaria.thesis.core.app;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.reassignment.CommandsRegistrationsImpl;
import com.telsaria.thesis.core.app.reassignment.commands.AbstractReassignmentCommand;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.ReassignmentGroup;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.workflow.core.app.NotificationMatrixAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("docflow_ReassignmentService")
public class ReassignmentServiceBean implements ReassignmentService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected NotificationMatrixAPI notificationMatrixAPI;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    protected Log log = LogFactory.getLog(getClass());

    @Override
    public boolean reassignmentUserAvailable(User selectUser) {
        // Counts are summed over all registered commands. A user is available only when active and
        // the total is non-zero; for example, counts 0, 2 and 0 give true for an active user.
        Integer count = 0;
        CommandsRegistrationsImpl registrations = (CommandsRegistrationsImpl) AppBeans.get("commandsRegistrationsImpl");
        List<AbstractReassignmentCommand> reassignmentCommands = registrations.getRegisteredCommand();
        for (AbstractReassignmentCommand command : reassignmentCommands) {
            count += command.getCount(selectUser);
        }
        return selectUser.getActive() && (count != 0);
    }

    @Override
    public List<ReassignmentGroup> getReassignmentGroups(User user) {
        List<ReassignmentGroup> resultList = new ArrayList<>();
        CommandsRegistrationsImpl registrations = (CommandsRegistrationsImpl) AppBeans.get("commandsRegistrationsImpl");
        List<AbstractReassignmentCommand> reassignmentCommands = registrations.getRegisteredCommand();
        for (AbstractReassignmentCommand command : reassignmentCommands) {
            // Adds one group per registered command, in the order the registrations return them.
            resultList.add(command.loadData(user));
        }
        return resultList;
    }

    @Override
    public void changeSetEntityOwner(ReassignmentEntityInfo info, User userEntity, User oldUser) {
        AbstractReassignmentCommand command = getCommand(info);
        command.execute(info, userEntity, oldUser);
    }

    @Override
    public void cancelProcess(ReassignmentEntityInfo info, User user) {
        AbstractReassignmentCommand command = getCommand(info);
        command.cancelProcess(info, user);
    }

    @Override
    public ReassignmentEntityInfo reloadInfo(ReassignmentEntityInfo info, User user) {
        AbstractReassignmentCommand command = getCommand(info);
        return command.reloadInfo(info, user);
    }

    protected AbstractReassignmentCommand getCommand(ReassignmentEntityInfo info) {
        String commandName;
        // Template entities bypass the reassignment group's command id.
        if (cardIsPattern(info)) {
            commandName = "template_reassignment_command";
        } else {
            commandName = info.getReassignmentGroup().getCommandId();
        }
        CommandsRegistrationsImpl registrations = (CommandsRegistrationsImpl) AppBeans.get("commandsRegistrationsImpl");
        // The first command whose name matches wins. When none matches, the error is logged and
        // null is returned to the caller.
        for (AbstractReassignmentCommand cmd : registrations.getRegisteredCommand()) {
            if (commandName.equals(cmd.getName()))
                return cmd;
        }
        log.error("Not found a registered handler for command: " + commandName);

        return null;
    }

    public boolean cardIsPattern(ReassignmentEntityInfo info) {
        Entity entity = (Entity) info.getEntity();
        // A Doc or TaskGroup counts only when its template flag is set, while every TaskPattern
        // counts.
        return (entity instanceof Doc && ((Doc) entity).getTemplate())
                || (entity instanceof TaskPattern)
                || (entity instanceof TaskGroup && ((TaskGroup) entity).getTemplate());
    }

    @Override
    public void deactivateUser(User user) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The flag is set on the passed object before the merge, so the caller's instance
            // shows it even if the commit does not happen.
            user.setActive(false);
            em.merge(user);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void sendProcessInitiatorParticipantsChangedNotification(Card card, Collection<CardRole> roles) {
        CardRole initiatorRole = getInitiatorCardRole(card, roles);
        // No notification is sent without an initiator role that has a user assigned.
        if (initiatorRole == null || initiatorRole.getUser() == null) {
            return;
        }
        Transaction tx = persistence.getTransaction();
        try {
            // The initiator is not notified about changes they made themselves, judged against the
            // current or substituted user.
            if (!userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(initiatorRole.getUser())) {
                // The card is reloaded through this transaction's entity manager before it goes to
                // the notification matrix.
                notificationMatrixAPI.notifyUser(persistence.getEntityManager().reload(card), "ParticipantsChanged", initiatorRole.getUser());
            }
            tx.commit();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
    }

    protected CardRole getInitiatorCardRole(Card card, Collection<CardRole> roles) {
        Collection<String> availableProcCodes = Lists.newArrayList("Endorsement", "Acquaintance");
        // An initiator role is considered only for cards whose process code is Endorsement or
        // Acquaintance. Empty roles or a card with no process also yield null.
        if (CollectionUtils.isEmpty(roles) || (card.getProc() == null) || !availableProcCodes.contains(card.getProc().getCode())) {
            return null;
        }

        final Collection<String> availableCardRoleCodes = Lists.newArrayList("Initiator", "Initiator");
        // Returns the first role, in the collection's iteration order, whose code is in the list,
        // or null when none matches.
        return Iterables.tryFind(roles, new Predicate<CardRole>() {
            @Override
            public boolean apply(CardRole input) {
                return availableCardRoleCodes.contains(input.getCode());
            }
        }).orNull();
    }

    @Override
    public Map<CardRole, EntityLogItem> getCardRolesChangeLog(Assignment assignment) {
        Preconditions.checkNotNull(assignment, "Assignment mustn't be null");

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            TypedQuery<Object[]> query = em.createQuery("select cr, el from wf$CardRole cr, sec$EntityLog el " +
                    "where el.entityId = cr.id and cr.card.id = ?1 and el.createTs between ?2 and ?3 ",
                    Object[].class);
            // Soft deletion is switched off so that card roles already marked deleted still join
            // with their log entries.
            em.setSoftDeletion(false);
            query.setParameter(1, assignment.getCard().getId());
            // Log entries are matched in a window from seven seconds before to seven seconds after
            // the assignment's creation time; creation at T gives T-7s through T+7s.
            query.setParameter(2, DateUtils.addSeconds(assignment.getCreateTs(), -7));
            query.setParameter(3, DateUtils.addSeconds(assignment.getCreateTs(), 7));
            query.addView(CardRole.class, "card-edit");
            List<Object[]> resultList = query.getResultList();
            if (CollectionUtils.isEmpty(resultList)) {
                return Maps.newHashMap();
            }
            Map<CardRole, EntityLogItem> cardRoleLogMap = Maps.newHashMap();
            for (Object[] objects : resultList) {
                CardRole cr = (CardRole) objects[0];
                EntityLogItem logItem = (EntityLogItem) objects[1];
                // If one role has several log entries in the window, the later row in the result
                // list replaces the earlier one.
                cardRoleLogMap.put(cr, logItem);
            }
            em.setSoftDeletion(true);
            tx.commit();
            return cardRoleLogMap;
        } catch (Exception e) {
            // Any failure yields an empty map instead of an exception.
            log.error(ExceptionUtils.getStackTrace(e));
            return Maps.newHashMap();
        } finally {
            tx.end();
        }
    }

    @Override
    public void createCardRolesChangedAssignment(Card card, String comment) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Assignment assignment = metadata.create(Assignment.class);
            assignment.setCard(card);
            assignment.setProc(card.getProc());
            // The assignment is attributed to the current or substituted user, while the finishing
            // user is the one actually logged in.
            assignment.setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            assignment.setFinishedByUser(userSessionSource.getUserSession().getUser());
            assignment.setOutcome("ParticipantsChanged");
            assignment.setComment(comment);
            // Outcome, comment and finish time are all set before persisting, so the stored
            // assignment carries its finished state from the start.
            assignment.setFinished(timeSource.currentTimestamp());
            em.persist(assignment);

            tx.commit();
        } catch (Exception e) {
            // Unlike the other methods here, the failure is logged and then rethrown wrapped in a
            // RuntimeException.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e);
        } finally {
            tx.end();
        }
    }
}
