/*
 * Delegates reassignment work to commands taken from the commandsRegistrationsImpl bean and keeps
 * workflow processes consistent afterwards. Counting and loading ask every registered command,
 * while ownership change, cancellation and reload go to one command, chosen by the group's command
 * id or by a fixed name for templates. The other methods work on workflow entities directly: they
 * read card role log entries near an assignment, record a finished ParticipantsChanged assignment,
 * notify a process initiator, and signal the jBPM execution of a state with the outcome of its
 * latest finished assignment. Several transactional methods log and swallow failures, while
 * createCardRolesChangedAssignment rethrows them wrapped.
 */
package com.telsaria.thesis.core.app.workflow.reassignment;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ReassignmentService;
import com.telsaria.thesis.core.app.reassignment.CommandsRegistrationsImpl;
import com.telsaria.thesis.core.app.reassignment.commands.AbstractReassignmentCommand;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.ReassignmentGroup;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.workflow.core.app.WfEngine;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.springframework.stereotype.Service;

@Service("docflow_ReassignmentService")
public class ReassignmentServiceBean implements ReassignmentService {

    @Inject
    protected Persistence persistence;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected WfEngine wfEngine;
    @Inject
    protected ReassignmentNotificationTools reassignmentNotificationTools;

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected Log log = LogFactory.getLog(getClass());

    @Override
    public boolean reassignmentUserAvailable(User selectUser) {
        Integer count = 0;
        // Each registered command reports how many items the user holds; the user qualifies only
        // when active and holding at least one.
        CommandsRegistrationsImpl registrations = (CommandsRegistrationsImpl) AppBeans.get("commandsRegistrationsImpl");
        List<AbstractReassignmentCommand> reassignmentCommands = registrations.getRegisteredCommand();
        for (AbstractReassignmentCommand command : reassignmentCommands) {
            count += command.getCount(selectUser);
        }
        // The counts of all commands are summed first; e.g. 0, 3 and 0 give 3, and an active user
        // yields true, while no commands at all leave 0 and yield false.
        return selectUser.getActive() && count != 0;
    }

    @Override
    public List<ReassignmentGroup> getReassignmentGroups(User user, Integer firstResult) {
        List<ReassignmentGroup> resultList = new ArrayList<>();
        CommandsRegistrationsImpl registrations = (CommandsRegistrationsImpl) AppBeans.get("commandsRegistrationsImpl");
        List<AbstractReassignmentCommand> reassignmentCommands = registrations.getRegisteredCommand();
        for (AbstractReassignmentCommand command : reassignmentCommands) {
            // One group per command, in the list's order; the same firstResult goes to each
            // command.
            resultList.add(command.loadData(user, firstResult));
        }
        return resultList;
    }

    @Override
    public void changeSetEntityOwner(ReassignmentEntityInfo info, User userEntity, User oldUser) {
        // No transaction is opened here; the chosen command does the whole change.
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

    /**
     * Template documents, task patterns and template task groups always use the template command,
     * whatever their group says. Returns null when no command has the name, so callers then fail
     * with a NullPointerException.
     */
    protected AbstractReassignmentCommand getCommand(ReassignmentEntityInfo info) {
        String commandName;
        if (cardIsPattern(info)) {
            commandName = "template_reassignment_command";
        } else {
            // Needs a group on the info; a null group throws NullPointerException here.
            commandName = info.getReassignmentGroup().getCommandId();
        }
        CommandsRegistrationsImpl registrations = (CommandsRegistrationsImpl) AppBeans.get("commandsRegistrationsImpl");
        for (AbstractReassignmentCommand cmd : registrations.getRegisteredCommand()) {
            // Written as commandName.equals, so a command with a null name is just skipped.
            if (commandName.equals(cmd.getName())) {
                return cmd;
            }
        }
        log.error("Not found a registered handler for command: " + commandName);
        return null;
    }

    @Override
    public boolean cardIsPattern(ReassignmentEntityInfo info) {
        // Unchecked cast: getEntity must give an Entity, or this throws ClassCastException.
        Entity entity = (Entity) info.getEntity();
        // && binds tighter than ||, so the template flag is only read for Doc and TaskGroup
        // entities.
        return entity instanceof Doc && ((Doc) entity).getTemplate() ||
                entity instanceof TaskPattern ||
                entity instanceof TaskGroup && ((TaskGroup) entity).getTemplate();
    }

    @Override
    public void deactivateUser(User user) {
        // The merge is committed only when nothing throws; tx.end in finally runs either way, and
        // no exception is caught.
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Changed on the passed object first, so the caller sees active false even if the
            // merge or the commit then fails.
            user.setActive(false);
            em.merge(user);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void sendProcessInitiatorParticipantsChangedNotification(Card card, User initiator) {
        // Nothing to notify, and no transaction is opened.
        if (initiator == null) {
            return;
        }
        Transaction tx = persistence.getTransaction();
        try {
            reassignmentNotificationTools.sendParticipantsChangedNotification(card, initiator);
            tx.commit();
        } catch (Exception e) {
            // Logged and swallowed, so a failed notification never reaches the caller.
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
    }

    @Override
    public Map<CardRole, EntityLogItem> getCardRolesChangeLog(Assignment assignment) {
        // Guava throws NullPointerException with this message before any transaction opens.
        Preconditions.checkNotNull(assignment, "Assignment mustn't be null");

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Turned off so deleted card roles still match their log entries; it is switched back
            // on only on the success path.
            em.setSoftDeletion(false);
            // Pairs each role of the assignment's card, with its process role fetched, with the
            // log entries for that role within 7 seconds on either side of the assignment's
            // creation; e.g. an assignment created at 10:00:00 matches entries from 09:59:53 to
            // 10:00:07 inclusive.
            List<Object[]> resultList = em.createQuery("select cr, el from wf$CardRole cr join fetch cr.procRole, " +
                    "sec$EntityLog el " +
                    "   where el.entityRef.entityId = cr.id " +
                    "   and cr.card.id = ?1 " +
                    "   and el.eventTs between ?2 and ?3 ", Object[].class)
                    .setParameter(1, assignment.getCard().getId())
                    .setParameter(2, DateUtils.addSeconds(assignment.getCreateTs(), -7))
                    .setParameter(3, DateUtils.addSeconds(assignment.getCreateTs(), 7))
                    .getResultList();

            // Returns a new empty map without a commit; tx.end in finally still runs.
            if (CollectionUtils.isEmpty(resultList)) {
                return Maps.newHashMap();
            }

            Map<CardRole, EntityLogItem> cardRoleLogMap = Maps.newHashMap();
            for (Object[] objects : resultList) {
                CardRole cr = (CardRole) objects[0];
                EntityLogItem logItem = (EntityLogItem) objects[1];

                // A role with several matching log entries keeps only the last one returned.
                cardRoleLogMap.put(cr, logItem);
            }
            em.setSoftDeletion(true);
            tx.commit();
            return cardRoleLogMap;
        } catch (Exception e) {
            // Any failure, the query included, yields an empty map, so callers cannot tell an
            // error from a card with no role changes.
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
            // Built and persisted in one transaction.
            em.persist(createCardRolesChangedAssignmentWithoutPersist(card, comment));
            tx.commit();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            // Unlike the other methods, this rethrows the failure wrapped after logging it, so the
            // caller sees it.
            throw new RuntimeException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * Returns an unsaved assignment that is already finished at the current time. Its
     * ParticipantsChanged outcome is one that getExcludedAssignmentOutcomes lists, so state
     * queries later leave it out.
     */
    protected Assignment createCardRolesChangedAssignmentWithoutPersist(Card card, String comment) {
        Assignment assignment = metadata.create(Assignment.class);
        assignment.setCard(card);
        // Copies the card's current process; a card without one leaves proc null.
        assignment.setProc(card.getProc());
        // Owner is the substituted user when one is active, while the real session user is
        // recorded as the finisher.
        assignment.setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        assignment.setFinishedByUser(userSessionSource.getUserSession().getUser());
        assignment.setOutcome("ParticipantsChanged");
        assignment.setComment(comment);
        assignment.setFinished(timeSource.currentTimestamp());
        return assignment;
    }

    @Override
    public Collection<Assignment> getCardStateAssignments(Card card, String state) {
        // The casts are raw because the callable is untyped. The query selects the card's
        // assignments of its current process code whose name is the state and whose outcome is
        // either null or outside the excluded list. Null is tested separately because NOT IN is
        // never true for a null outcome.
        return (Collection) persistence.getTransaction().execute((Transaction.Callable) em -> {
                    return em.createQuery("select a from wf$Assignment a " +
                                    "   where a.card.id = :cardId " +
                                    "   and a.proc.code = :procCode " +
                                    "   and (a.outcome is null " +
                                    "       or a.outcome not in :exclOutcomes) " +
                                    "   and a.name = :currentState",
                            Assignment.class)
                            .setViewName("bpmn-history-creation")
                            .setParameter("cardId", card)
                            .setParameter("procCode", card.getProc().getCode())
                            .setParameter("exclOutcomes", getExcludedAssignmentOutcomes())
                            .setParameter("currentState", state)
                            .getResultList();
                }
        );
    }

    /**
     * Outcomes produced by reassignment and saving, which are not real process decisions.
     */
    protected Collection<String> getExcludedAssignmentOutcomes() {
        // A new list on each call, so callers may change it.
        return Lists.newArrayList("REASSIGN_ACTION",
                "ParticipantsChanged",
                "Saved");
    }

    @Override
    public void signalProcessAfterReassignment(Card card, String state) {
        // A null card or a blank state such as "  " skips both the query and the signal.
        if (card == null || StringUtils.isBlank(state)) {
            log.debug("A process signal is not needed");
            return;
        }

        log.debug("Sending signal to process after the reassignment");

        Collection<Assignment> assignments = getCardStateAssignments(card, state);

        // A still-open assignment with a user means the state is not complete, so the process must
        // not move on.
        boolean hasUnfinished = assignments.stream()
                .anyMatch(input -> input.getUser() != null && input.getFinished() == null);
        if (hasUnfinished) {
            log.debug("The process has unfinished assignments, the signal won't be sent");
            return;
        }

        // Reached only when every assignment of the state is finished or has no user.
        Assignment lastIterationFinishedAssignment = getLastIterationFinishedAssignment(assignments);
        if (lastIterationFinishedAssignment != null) {
            sendSignal(card, state, lastIterationFinishedAssignment);
        } else {
            log.debug("A current process iteration assignment hasn't been found");
        }
    }

    protected void sendSignal(Card card, String state, Assignment lastIterationFinishedAssignment) {
        // Uses createTransaction here, while the other methods use getTransaction; errors inside
        // are logged and not thrown.
        Transaction tx = persistence.createTransaction();
        try {
            log.debug("Searching for any of the current process iteration assignments");

            EntityManager em = persistence.getEntityManager();
            // Reloaded in this transaction so the latest outcome is used as the transition name.
            Assignment reloadedAssignment = em.reload(lastIterationFinishedAssignment);

            // A blank outcome gives no transition name, so nothing is signalled, yet the
            // transaction still commits.
            if (reloadedAssignment != null && StringUtils.isNotBlank(reloadedAssignment.getOutcome())) {
                String resultTransition = reloadedAssignment.getOutcome();
                log.debug(String.format("Sending signal %s to the card %s ", resultTransition, card.getId()));

                ExecutionService executionService = wfEngine.getProcessEngine().getExecutionService();
                // If findExecutionById returns null, the next line throws NullPointerException,
                // which the catch below logs.
                Execution rootExecution = executionService.findExecutionById(card.getJbpmProcessId());
                // Signals only when the process still has an active execution in that state and
                // the card still exists.
                Execution stateExecution = rootExecution.findActiveExecutionIn(state);
                // card now points at the reloaded copy, and that copy is what the signal gets.
                card = em.reload(card);

                if (stateExecution != null && card != null) {
                    // The outcome text is the transition name, e.g. outcome "Approve" takes
                    // transition "Approve" out of the state; the reloaded assignment goes along
                    // under the key "assignment".
                    wfEngine.signalExecution(stateExecution.getId(), resultTransition, card, ImmutableMap.of("assignment", reloadedAssignment));
                }

                // Logged even when the execution or the card was missing and no signal was sent.
                log.debug("The signal has been successfully sent");
            }
            tx.commit();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
    }

    /**
     * Considers only finished child assignments and picks the latest finish time. Items with equal
     * finish times count as one in the sorted set, so one of them is dropped.
     */
    protected Assignment getLastIterationFinishedAssignment(Collection<Assignment> assignments) {
        // Filtering comes before sorting, so the comparator never meets a null finish time; e.g.
        // finished children at 09:00 and 11:00 plus an unfinished one give the 11:00 assignment,
        // and none finished gives null.
        SortedSet<Assignment> sortedAssignmentsSet = FluentIterable.from(assignments)
                .filter(input -> input.getMasterAssignment() != null && input.getFinished() != null)
                .toSortedSet((Comparator.comparing(Assignment::getFinished)));
        // last() is the latest finish time, since the comparator sorts in ascending order.
        return sortedAssignmentsSet.isEmpty() ? null : sortedAssignmentsSet.last();
    }

    /**
     * Only Endorsement and Acquaintance processes notify their initiator (the "Initiator" role among the roles);
     * changes the initiator made, also while substituting, are not notified.
     */
    @Override
    public void sendProcessInitiatorParticipantsChangedNotification(Card card, Collection<CardRole> roles) {
        // Null or empty roles, a card without a process, or any process code other than these two
        // end here; with non-empty roles, a null card throws NullPointerException.
        if (CollectionUtils.isEmpty(roles) || card.getProc() == null
                || !Lists.newArrayList("Endorsement", "Acquaintance").contains(card.getProc().getCode())) {
            return;
        }
        // The first role with the code Initiator wins when several match.
        CardRole initiatorRole = roles.stream().filter(r -> "Initiator".equals(r.getCode())).findFirst().orElse(null);
        if (initiatorRole == null || initiatorRole.getUser() == null
                || userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(initiatorRole.getUser())) {
            return;
        }
        // The overload sends the notification in its own transaction and swallows failures.
        sendProcessInitiatorParticipantsChangedNotification(card, initiatorRole.getUser());
    }
}
