/*
 * Records that subtasks were created by writing an already finished Assignment on the card, with a
 * localized name and comment built from the executors and task numbers involved. formAssignment
 * builds the entity without persisting it, and createAssignment wraps it in its own transaction.
 * updateAssignment rebuilds the name and comment for a Task: it queries the tasks sharing a live
 * task group with it and those tasks' executors, then feeds both into createAssignmentName. That
 * method returns a map whose "name" entry is cut to the Assignment.name column length.
 */
package com.telsaria.thesis.core.app.subcard;

import com.google.common.collect.Sets;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.persistence.Column;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(CreateSubCardWorker.NAME)
public class CreateSubCardWorkerBean implements CreateSubCardWorker {

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Messages messages;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    private Log log = LogFactory.getLog(CreateSubCardWorkerBean.class);

    @Override
    public Assignment createAssignment(Card card, String name, String comment) {
        // The transaction is opened before the entity manager is fetched, so the persist runs
        // inside it; end() in finally closes it even when formAssignment or persist throws.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Assignment assignment = formAssignment(card, name, comment);
            em.persist(assignment);
            tx.commit();
            return assignment;
        } finally {
            tx.end();
        }
    }

    @Override
    public void updateAssignment(Card parent, Card card, Assignment assignment) {
        // Only Task cards are handled; for any other card the assignment is left untouched.
        if (card instanceof Task) {
            Task task = (Task) card;
            Set<Task> createdTasks = findCreatedTasks(task);
            // The queried executors come back in a mutable HashSet, so the task's own executors
            // can be merged in and duplicates collapse.
            Set<User> executors = findTaskExecutors(createdTasks);
            executors.addAll(task.getExecutors());
            // The parent card is passed as oldCard, so a "resolution" marker in the parent's
            // description becomes a prefix in the comment.
            Map<String, String> map = createAssignmentName(task, parent, executors, createdTasks);
            String assignmentName = map.get("name");
            String comment = map.get("comment");
            assignment.setComment(comment);
            assignment.setName(assignmentName);
        }
    }

    /**
     * Returns the distinct users who are the executor of any of the given tasks, matched by their
     * UUIDs.
     */
    protected Set<User> findTaskExecutors(Collection<Task> tasks) {
        TypedQuery<User> query = persistence
                .getEntityManager()
                .createQuery("select distinct u from tm$User u " +
                        "   where u.id in (select t.executor.id from tm$Task t " +
                        "       where t.id in :tasks)", User.class)
                .setParameter("tasks", getUUIDs(tasks));
        return Sets.newHashSet(query.getResultList());
    }

    /**
     * Collects every task that shares a task group with the given task, considering only groups
     * whose deleteTs is null. The task itself is then added, so it is included even when it
     * belongs to no group.
     */
    protected Set<Task> findCreatedTasks(Task task) {
        TypedQuery<Task> query = persistence
                .getEntityManager()
                .createQuery("select t from tm$Task t " +
                        "   where t.id in (select distinct tgt.task.id from tm$TaskGroupTask tgt " +
                        "       where tgt.taskGroup.deleteTs is null " +
                        "       and tgt.taskGroup.id in (select e.taskGroup.id from tm$TaskGroupTask e " +
                        "           where e.task.id = :task))", Task.class)
                .setParameter("task", task);
        Set<Task> tasks = Sets.newHashSet(query.getResultList());
        tasks.add(task);
        return tasks;
    }

    /**
     * Each entity's id must be a UUID; any other id type makes the cast throw ClassCastException.
     */
    protected List<UUID> getUUIDs(Collection<? extends Entity> entities) {
        List<UUID> uuids = new ArrayList<>(entities.size());
        for (Entity entity : entities) {
            uuids.add((UUID) entity.getId());
        }
        return uuids;
    }

    @Override
    public Assignment formAssignment(Card card, String name, String comment) {
        Assignment assignment = metadata.create(Assignment.class);
        assignment.setCard(card);
        assignment.setProc(card.getProc());
        assignment.setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        assignment.setName(name);
        assignment.setComment(comment);
        assignment.setFinished(timeSource.currentTimestamp());
        assignment.setFinishedByUser(userSessionSource.getUserSession().getUser());
        return assignment;
    }

    @Override
    public Map<String, String> createAssignmentName(Card card, Card oldCard,
                                                    Collection<User> executors, Collection<Task> tasks) {
        String assignmentName = messages.getMessage(CreateSubCardWorker.class, "Subtask.Create");
        String comment = "";
        StringBuilder sb = new StringBuilder();

        // With one executor the singular phrase is extended. With several, the base text is
        // replaced by the plural message and the names are joined. Null or empty executors leave
        // only the base message.
        if (executors != null && !executors.isEmpty()) {
            if (executors.size() == 1) {
                User executor = executors.iterator().next();
                assignmentName += messages.formatMessage(CreateSubCardWorker.class, "Subtask.Create.Executor",
                        StringUtils.isNotEmpty(executor.getName()) ? executor.getName() : executor.getInstanceName());
            } else {
                assignmentName = messages.getMessage(CreateSubCardWorker.class, "Subtask.Creates");
                for (User executor : executors) {
                    sb.append(StringUtils.isNotEmpty(executor.getName()) ? executor.getName() : executor.getInstanceName()).
                            append(", ");
                }
                // Removes the trailing ", " left by the loop. For users A and B, "A, B, " becomes
                // "A, B".
                sb.delete(sb.length() - 2, sb.length());

                assignmentName += messages.formatMessage(CreateSubCardWorker.class, "Subtask.Create.Executors",
                        sb.toString());
            }
        }
        // A non-empty task list requires a non-null oldCard and a card that is a Task, because
        // both are dereferenced and cast below. With no tasks, the comment stays "".
        if (tasks != null && !tasks.isEmpty()) {
            sb = new StringBuilder();
            if (oldCard.getDescription() != null &&
                    oldCard.getDescription().contains(messages.getMessage(CreateSubCardWorker.class, "resolution"))) {
                sb.append(messages.getMessage(CreateSubCardWorker.class, "resolution")).append(": ");
            }

            if (tasks.size() > 1)
                sb.append(messages.getMessage(CreateSubCardWorker.class, "createdTasks")).append(" ");
            sb.append(((Task) card).getTaskName()).append(" [");
            for (Task task : tasks) {
                // Builds the bracketed number list; a task without a number adds an empty entry.
                // For tasks 12 and 13 the comment ends "TaskName [12, 13]".
                sb.append(task.getNum() != null ? task.getNum() : "").append(", ");
            }
            sb.delete(sb.length() - 2, sb.length());
            sb.append("]");
            comment = sb.toString();
        }

        Map<String, String> result = new HashMap<>();

        try {
            // The limit is read from the length of the @Column annotation on Assignment.name. If
            // the column length were 10, a 14-character name would become its first 7 characters
            // plus "...", exactly 10.
            int length = Assignment.class.getDeclaredField("name").getAnnotation(Column.class).length();
            result.put("name", assignmentName.length() > length ?
                    assignmentName.substring(0, (length - 3)) + "..." : assignmentName);
        } catch (Exception e) {
            log.error(e.getMessage());
            result.put("name", assignmentName);
        }
        result.put("comment", comment);

        return result;
    }

}
