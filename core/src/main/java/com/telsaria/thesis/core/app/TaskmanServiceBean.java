/*
 * Exposes task-management operations as a Spring service. Most methods hand their arguments
 * straight to the injected TaskWorker, MeetingDocWorker or CardWorker, while the query methods run
 * their own JPQL inside a transaction begun and ended within the same method. The two reassign
 * methods finish the current workflow assignment through the workflow engine. Unless the
 * notification policy limits the previous user to action notices, they then build a subject and
 * body by running a Groovy script from the process's messages pack and mail them. An import path
 * reads MPP project files with the MPXJ library, turning leaf tasks into unsaved TaskGroupTask
 * entries of a new TaskGroup. The bean holds no mutable state of its own beyond its injected
 * collaborators and a logger.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.core.entity.Priority;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.thesis.core.enums.TaskState;
import com.telsaria.thesis.core.listener.CreateCommentByAssignmentEntityListener;
import com.telsaria.workflow.core.WfHelper;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.core.global.TimeUnit;

import groovy.lang.Binding;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import net.sf.mpxj.Duration;
import net.sf.mpxj.MPXJException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.mpp.MPPReader;
import net.sf.mpxj.reader.ProjectReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * Registered under the service name taskman_TaskmanService. Callers reach it through the
 * TaskmanService interface, so any new public operation must also be declared there.
 */
@Service("taskman_TaskmanService")
public class TaskmanServiceBean
       implements TaskmanService
{

    /**
     * Receives most calls unchanged: cloning, pattern creation, actor lookup, task creation,
     * observer handling and starting task-group processes are all delegated here.
     */
    @Inject
    protected TaskWorker taskWorker;
    @Inject
    protected MeetingDocWorker meetingDocWorker;
    /**
     * Supplies the single active assignment of a card, and the ids of all its active assignments,
     * to the reassign methods.
     */
    @Inject
    protected CardWorker cardWorker;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected ThesisMailWorker thesisMailWorker;
    @Inject
    protected Scripting scripting;
    @Inject
    protected Resources resources;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected Messages messages;
    @Inject
    protected WfEngineAPI wfEngineAPI;
    /**
     * Read by createFromPattern to decide whether a number is assigned at creation time.
     */
    @Inject
    protected TmConfig tmConfig;
    /**
     * Per-thread switch that reassignTaskByDepartmentChief turns off while finishing the
     * assignment and turns back on afterwards.
     */
    @Inject
    protected CreateCommentByAssignmentEntityListener createCommentByAssignment;
    /**
     * Used only through isNotificationOnlyAboutActions, which wraps the call in its own
     * transaction.
     */
    @Inject
    protected NotificationPolicy notificationPolicy;
    /**
     * Receives the MPP read errors and failed e-mail sends; neither failure is rethrown to the
     * caller.
     */
    private Log log = LogFactory.getLog(TaskmanServiceBean.class);

    /**
     * This overload and the ones below pass their flags through to TaskWorker unchanged; the
     * defaults used by this one-argument form are decided there.
     */
    public Task cloneTask(AbstractTask srcTask) {
        return taskWorker.cloneTask(srcTask);
    }

    public Task cloneTask(AbstractTask srcTask, boolean cloneAttachments, boolean cloneRoles) {
        return taskWorker.cloneTask(srcTask, cloneAttachments, cloneRoles);
    }

    public Task cloneTask(AbstractTask srcTask, boolean cloneAttachments, boolean cloneRoles, boolean assignNumber) {
        return taskWorker.cloneTask(srcTask, cloneAttachments, cloneRoles, assignNumber);
    }

    public void cloneTaskRoles(AbstractTask srcTask, AbstractTask newTask) {
        taskWorker.cloneTaskRoles(srcTask, newTask);
    }

    public TaskPattern createTaskPattern(AbstractTask srcTask) {
        return taskWorker.createTaskPattern(srcTask);
    }

    public TaskGroup cloneTaskGroup(TaskGroup srcTaskGroup, boolean cloneAttachments) {
        return taskWorker.cloneTaskGroup(srcTaskGroup, cloneAttachments);
    }

    public TaskGroup fillTaskGroup(TaskGroup newTaskGroup, TaskGroup srcTaskGroup, boolean replace,
                                   boolean cloneAttachments)
    {
        return taskWorker.fillTaskGroup(newTaskGroup, srcTaskGroup, replace, cloneAttachments);
    }

    public List<User> getCurrentTaskActors(Task task) {
        return taskWorker.getCurrentTaskActors(task);
    }

    public List<User> getCurrentTaskActors(Task task, boolean isShowDeleted) {
        return taskWorker.getCurrentTaskActors(task, isShowDeleted);
    }

    public AssignmentInfo getAssignmentInfo(Task task) {
        return taskWorker.getAssignmentInfo(task);
    }

    /**
     * Clones the pattern with both attachments and roles. A number is assigned during cloning only
     * when the configured numerator type is ON_CREATE; for any other type the new task is left
     * without one here.
     */
    public Task createFromPattern(AbstractTask pattern) {
        return cloneTask(pattern,
                true,
                true,
                NumeratorType.ON_CREATE == tmConfig.getTaskNumeratorType()
        );
    }

    @Override
    public Proc getDefaultProc() {
        return taskWorker.getDefaultProc();
    }

    /**
     * Finishes the given assignment with the outcome ReassignByInitiator, then notifies the
     * previous user by e-mail. The text is produced by a Groovy script, and the notification is
     * skipped when that user only wants action notices.
     */
    public void reassignTaskByInitiator(Task task, Assignment assignment, User prevUser, User newUser, String comment) {
        // A null assignment falls back to the task's active assignment as found by CardWorker.
        if (assignment == null) {
            assignment = cardWorker.findActiveAssignment(task);
        }
        // The engine finishes the assignment before any notification work starts. A script failure
        // further down therefore surfaces only after this call has run.
        WfHelper.getEngine().finishAssignment(assignment.getId(), "ReassignByInitiator", comment);

        // The policy check uses its own transaction; when it reports true, neither the script nor
        // the mail runs.
        if (!isNotificationOnlyAboutActions(prevUser)) {
            String subject;
            String body;

            try {
                // The script path comes from the process's messages pack with dots turned into
                // slashes, e.g. pack a.b.c gives a/b/c/PrevUserReassignNotification.groovy.
                String script = task.getProc().getMessagesPack().replace(".", "/") +
                        "/PrevUserReassignNotification.groovy";

                // These four names are the variables the script can read; renaming any of them
                // breaks existing scripts.
                Map<String, Object> bindingParams = new HashMap<>();
                bindingParams.put("user", prevUser);
                bindingParams.put("newUser", newUser);
                bindingParams.put("card", task);
                bindingParams.put("reassignComment", comment);

                Binding binding = new Binding(bindingParams);
                scripting.evaluateGroovy(resources.getResourceAsString(script), binding);

                // The script must assign both subject and body. A missing or null variable throws
                // here and is caught below.
                subject = binding.getVariable("subject").toString();
                body = binding.getVariable("body").toString();
            } catch (Exception e) {
                // Any failure in loading, evaluating or reading the script is wrapped into an
                // unchecked exception that carries only the cause's text.
                throw new RuntimeException("Cannot evaluate PrevUserReassignNotification.groovy: " + e);
            }

            // Users whose address is null, empty or whitespace get no mail. A send failure is
            // logged, and the reassignment still stands.
            if (StringUtils.isNotBlank(prevUser.getEmail())) {
                try {
                    thesisMailWorker.sendEmail(prevUser, subject, body);
                } catch (EmailException e) {
                    log.error("Cannot send email to " + prevUser.getEmail());
                }
            }
        }
    }

    /**
     * Loads every assignment whose id is in the list and sets the same outcome on each, all in one
     * committed transaction.
     */
    protected void setOutcomeAssignments(List<UUID> assignmentsId, String outcome) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            List<Assignment> assignments = em.createQuery(
                    "select a from wf$Assignment a" +
                            "    where a.id in ?1",
                    Assignment.class
            ).setParameter(1, assignmentsId).getResultList();

            // Each loaded assignment is managed inside this transaction, so the outcome change is
            // written on commit.
            for (Assignment assignment : assignments) {
                assignment.setOutcome(outcome);
                em.persist(assignment);
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Reassigns like the initiator variant, but afterwards it relabels every assignment that was
     * active before the call with the outcome ReassignByDepartmentChief. It also keeps automatic
     * comment creation off while the engine finishes the assignment.
     */
    public void reassignTaskByDepartmentChief(Task task, Assignment assignment, User prevUser,
                                              User newUser, String comment) {
        // The ids are captured before the finish call, so they include the assignment about to be
        // finished.
        List<UUID> activeAssignments = cardWorker.getActiveAssignmentsIds(task);
        if (assignment == null) {
            assignment = cardWorker.findActiveAssignment(task);
        }
        // Comment creation is turned off only for the current thread. The finally block turns it
        // back on even if finishing throws, so later work on the thread still creates comments.
        try {
            createCommentByAssignment.
                    processCommentCreatingForCurrentThread(false);
            // The engine is given ReassignByInitiator here. setOutcomeAssignments then overwrites
            // that outcome on every captured id, this assignment included.
            WfHelper.getEngine().
                    finishAssignment(assignment.getId(), "ReassignByInitiator", comment);
        } finally {
            createCommentByAssignment.
                    processCommentCreatingForCurrentThread(true);
        }
        // Runs in its own transaction after the engine call, so it sees the assignments as they
        // are once finishAssignment has returned.
        setOutcomeAssignments(activeAssignments, "ReassignByDepartmentChief");

        // The notification part repeats the initiator variant: same script name, same bindings and
        // same required subject and body variables.
        if (!isNotificationOnlyAboutActions(prevUser)) {
            String subject;
            String body;

            try {
                String script = task.getProc().getMessagesPack().replace(".", "/") +
                        "/PrevUserReassignNotification.groovy";

                Map<String, Object> bindingParams = new HashMap<>();
                bindingParams.put("user", prevUser);
                bindingParams.put("newUser", newUser);
                bindingParams.put("card", task);
                bindingParams.put("reassignComment", comment);

                Binding binding = new Binding(bindingParams);
                scripting.evaluateGroovy(resources.getResourceAsString(script), binding);

                subject = binding.getVariable("subject").toString();
                body = binding.getVariable("body").toString();
            } catch (Exception e) {
                throw new RuntimeException("Cannot evaluate PrevUserReassignNotification.groovy: " + e);
            }

            // Only a null address is skipped here; an empty or blank string still reaches
            // sendEmail, unlike the isNotBlank check in the initiator variant.
            if (prevUser.getEmail() != null) {
                try {
                    thesisMailWorker.sendEmail(prevUser, subject, body);
                } catch (EmailException e) {
                    log.error("Cannot send email to " + prevUser.getEmail());
                }
            }
        }
    }

    public TaskGroup createTaskGroupWithTasks(Task task, List<CardRole> taskRoles) {
        return taskWorker.createTaskGroupWithTasks(task, taskRoles);
    }

    public boolean isSelfAssignedTask(Task task, User user) {
        return taskWorker.isSelfAssignedTask(task, user);
    }

    /**
     * Returns true when the user holds no unfinished assignment on the task's card, and false as
     * soon as one exists.
     */
    public boolean isUserRefusedFromTask(Task task, User user) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // setMaxResults(1) turns the query into an existence check; at most one id is ever
            // fetched.
            List<UUID> assignmentIds = em.createQuery(
                    "select a.id from wf$Assignment a" +
                            "    where a.card.id = :task" +
                            "    and a.finished is null" +
                            "    and a.user.id = :user",
                    UUID.class
            ).setParameter("task", task)
                    .setParameter("user", user)
                    .setMaxResults(1)
                    .getResultList();
            tx.commit();
            // For example, a user whose only assignment on the card has a finish date gets an
            // empty list here, and so true.
            return assignmentIds.isEmpty();
        } finally {
            tx.end();
        }
    }

    /**
     * Counts tasks where the user holds a role with code 20-Executor and the task state is
     * Assigned or InWork. Tasks in any other state are excluded.
     */
    public Long countAssignedAndWipTasks(User user) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Long result = em.createQuery(
                    "select count(t) from tm$Task t" +
                            " join t.roles r" +
                            "    where r.user.id = :user" +
                            "    and r.code = :executor" +
                            "    and t.state in :states",
                    Long.class
            ).setParameter("user", user.getId())
                    .setParameter("executor", "20-Executor")
                    .setParameter("states", Arrays.asList(TaskState.Assigned.getId(), TaskState.InWork.getId()))
                    .getSingleResult();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Reloads the task with its roles, sets the new start type on the reloaded copy and merges it.
     * Nothing is done when the task no longer exists.
     */
    public void changeStartTaskType(Task task, StartTaskType startTaskType) {
        // The cast assumes the card found by the id of a Task is itself a Task.
        Task reloadedTask = (Task) reloadCard(task);
        if (reloadedTask != null) {
            Transaction tx = persistence.getTransaction();
            try {
                EntityManager em = persistence.getEntityManager();

                reloadedTask.setStartTaskType(startTaskType);

                em.merge(reloadedTask);

                tx.commit();
            } finally {
                tx.end();
            }
        }
    }

    /**
     * Fetches the card by id with its roles joined in the same query, so the roles are loaded
     * before the transaction ends. getFirstResult yields null when no row matches.
     */
    @Nullable
    private Card reloadCard(Card parentCard) {
        Transaction tx = persistence.getTransaction();
        try {
            Card parentReloadCard = persistence.getEntityManager().createQuery(
                    "select t from wf$Card t left join fetch t.roles" +
                            "    where t.id = :parentCard", Card.class
            ).setParameter("parentCard", parentCard.getId()).getFirstResult();

            tx.commit();
            return parentReloadCard;
        } finally {
            tx.end();
        }
    }

    /**
     * Reports whether another task type already uses this name. Excluding the type's own id lets
     * an unchanged name pass when an existing type is edited. A null type or null name gives
     * false.
     */
    public boolean isSameTaskTypeExist(TaskType taskType) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            if (taskType != null && taskType.getName() != null) {
                List result = em.createQuery(
                        "select t.name from tm$TaskType t" +
                                "    where t.name = :name" +
                                "    and t.id <> :id")
                        .setParameter("name", taskType.getName())
                        .setParameter("id", taskType.getId())
                        .setMaxResults(1)
                        .getResultList();
                return !result.isEmpty();
            }
            tx.commit();
        } finally {
            tx.end();
        }
        return false;
    }

    /**
     * Collects the distinct, non-null names of all resources assigned to any task in the MPP file,
     * in first-seen order. If the file cannot be read, the error is logged and null is returned
     * instead of a list.
     */
    public List<String> getMPPResourceNames(File file) {
        List<String> resourceNames = null;
        ProjectReader reader = new MPPReader();
        try {
            ProjectFile project = reader.read(file);
            List<net.sf.mpxj.Task> tasks = project.getTasks();
            resourceNames = new LinkedList<>();
            for (net.sf.mpxj.Task task : tasks) {
                List<ResourceAssignment> resourceAssignments = task.getResourceAssignments();
                if (resourceAssignments != null && resourceAssignments.size() > 0) {
                    for (ResourceAssignment assignment : resourceAssignments) {
                        // The contains check keeps each name once, even when a resource is
                        // assigned to several tasks.
                        if (assignment.getResource() != null && assignment.getResource().getName() != null &&
                                !resourceNames.contains(assignment.getResource().getName())) {
                            resourceNames.add(assignment.getResource().getName());
                        }
                    }
                }
            }
        } catch (MPXJException ex) {
            // resourceNames is still null when reading fails, so callers must handle a null
            // result.
            log.error(ExceptionUtils.getStackTrace(ex));
        }
        return resourceNames;
    }

    /**
     * Builds an unsaved TaskGroup from an MPP file. Each named leaf task gives one TaskGroupTask
     * per distinct mapped user, plus at most one entry without a user. Duration, priority, dates,
     * notes and completion percentage are copied onto every entry. Any exception makes the whole
     * result null.
     */
    public TaskGroup readTaskGroupFromMPPFile(
            File file, String name, Map<String, User> resourceNameUserMap) {
        TaskGroup taskGroup = null;
        ProjectReader reader = new MPPReader();
        // The default task type is read once and shared by every entry created below.
        Configuration configuration = AppBeans.get(Configuration.NAME);
        DefaultEntityConfig defaultEntityConfig = configuration.getConfig(DefaultEntityConfig.class);
        TaskType defaultTaskType = defaultEntityConfig.getTaskTypeDefault();
        try {
            ProjectFile project = reader.read(file);
            taskGroup = metadata.create(TaskGroup.class);
            // The group name is the file name up to its last dot, e.g. plan.v2.mpp gives plan.v2.
            // A name without a dot makes substring throw, which the catch below turns into a null
            // result.
            taskGroup.setName(name.substring(0, name.lastIndexOf(".")));
            List<TaskGroupTask> taskGroupTasks = new LinkedList<>();
            List<net.sf.mpxj.Task> tasks = project.getTasks();
            for (net.sf.mpxj.Task task : tasks) {
                // Only tasks with a non-blank name and no child tasks are imported, so summary
                // tasks are skipped.
                if (!StringUtils.isBlank(task.getName()) && task.getChildTasks().isEmpty()) {
                    List<TaskGroupTask> similarTasks = new LinkedList<>();
                    List<ResourceAssignment> resourceAssignments = task.getResourceAssignments();
                    if (resourceAssignments != null && resourceAssignments.size() > 0) {
                        // Users are deduplicated by login. For example, resources A and B both
                        // mapped to user x, with C and D unmapped, yield two entries: one for x
                        // and one with no user.
                        Set<String> usedUsers = new HashSet<>();
                        boolean nullUserIsAdded = false;
                        for (ResourceAssignment assignment : resourceAssignments) {
                            if (assignment.getResource() != null && assignment.getResource().getName() != null) {
                                User user = resourceNameUserMap.get(assignment.getResource().getName());
                                if (user != null && !usedUsers.contains(user.getLogin())) {
                                    usedUsers.add(user.getLogin());
                                    TaskGroupTask taskGroupTask = metadata.create(TaskGroupTask.class);
                                    taskGroupTask.setUser(user);
                                    similarTasks.add(taskGroupTask);
                                } else if (user == null && !nullUserIsAdded) {
                                    TaskGroupTask taskGroupTask = metadata.create(TaskGroupTask.class);
                                    similarTasks.add(taskGroupTask);
                                    nullUserIsAdded = true;
                                }
                            }
                        }
                    }
                    // A task without usable resource assignments still gets one entry that has no
                    // user.
                    if (similarTasks.size() == 0) {
                        TaskGroupTask taskGroupTask = metadata.create(TaskGroupTask.class);
                        similarTasks.add(taskGroupTask);
                    }
                    // MPP durations in minutes, hours and days map one to one and are rounded to
                    // whole numbers, e.g. 2.6 hours becomes 3 hours.
                    TimeUnit timeUnit = null;
                    Integer duration = null;
                    Duration taskDuration = task.getDuration();
                    if (taskDuration != null) {
                        net.sf.mpxj.TimeUnit durationTimeUnit = taskDuration.getUnits();
                        if (durationTimeUnit != null) {
                            if (durationTimeUnit.equals(net.sf.mpxj.TimeUnit.MINUTES)) {
                                timeUnit = TimeUnit.MINUTE;
                                duration = (int) Math.round(taskDuration.getDuration());
                            } else if (durationTimeUnit.equals(net.sf.mpxj.TimeUnit.HOURS)) {
                                timeUnit = TimeUnit.HOUR;
                                duration = (int) Math.round(taskDuration.getDuration());
                            } else if (durationTimeUnit.equals(net.sf.mpxj.TimeUnit.DAYS)) {
                                timeUnit = TimeUnit.DAY;
                                duration = (int) Math.round(taskDuration.getDuration());
                            } else if (durationTimeUnit.equals(net.sf.mpxj.TimeUnit.WEEKS) ||
                                    durationTimeUnit.equals(net.sf.mpxj.TimeUnit.MONTHS) ||
                                    durationTimeUnit.equals(net.sf.mpxj.TimeUnit.YEARS)
                                    ) {
                                taskDuration = Duration.convertUnits(
                                        taskDuration.getDuration(),
                                        durationTimeUnit,
                                        net.sf.mpxj.TimeUnit.DAYS,
                                        project.getProjectProperties());
                                timeUnit = TimeUnit.DAY;
                                duration = (int) Math.round(taskDuration.getDuration());
                            }
                        }
                    }
                    /*
                    * Условие 1 * это условие по умолчанию приоритета.
                    * Приоритет в диапазоне от 1 до 250, означает самый низкий приоритет;
                    * в диапазоне от 251 до 500; соответственно – ниже среднего;
                    * в диапазоне от 501 до 750 - выше среднего и
                    * в диапазоне от 751 до 1000 - самый высокий приоритет.
                    * */
                    Integer priority = task.getPriority() != null ? task.getPriority().getValue() : null;
                    Priority result = null;
                    // The MPP priority is bucketed by upper bound, e.g. 600 fails the 250 and 500
                    // checks and matches 750, so the third id is chosen. Values of 250 or less,
                    // including zero, take the first id.
                    if (priority != null) {
                        String priorityId = null;
                        if (priority <= 250) {
                            priorityId = "6d40219c-b258-45f0-96ef-2d3da048e76f"; //Низкий
                        } else if (priority <= 500) {
                            priorityId = "2562cb31-0ebc-477b-a124-1cc618108be3"; //Ниже среднего
                        } else if (priority <= 750) {
                            priorityId = "36518fcf-6fe9-42a9-ada2-e45b7e545cfa"; //Выше среднего
                        } else if (priority <= 1000) {
                            priorityId = "9567d315-1880-46ac-94ee-65de44e7e3e4"; //Высокий
                        }
                        if (priorityId != null) {
                            // The lookup runs in a separate transaction for every imported task.
                            // getFirstResult leaves result null when no priority row has that id.
                            Transaction tx = persistence.createTransaction();
                            try {
                                EntityManager em = persistence.getEntityManager();
                                result = em.createQuery(
                                        "select p from tm$Priority p" +
                                                "    where p.id = ?1", Priority.class
                                ).setParameter(1, UuidProvider.fromString(priorityId)).getFirstResult();
                                tx.commit();
                            } finally {
                                tx.end();
                            }
                        }
                    }
                    // Every entry created for the same MPP task receives identical copies of these
                    // task-level values; only the user differs between them.
                    for (TaskGroupTask taskGroupTask : similarTasks) {
                        taskGroupTask.setFullDescr(task.getNotes());//Текст задачи
                        taskGroupTask.setTaskType(defaultTaskType);//Тип задачи
                        taskGroupTask.setTaskGroup(taskGroup);//Группа задач
                        taskGroupTask.setDescr(task.getName());//Описание
                        taskGroupTask.setFinishDate(task.getFinish());//Дата завершения
                        // The MPP start date fills both the creation time and the actual start
                        // time.
                        taskGroupTask.setCreateDateTime(task.getStart());//Дата начала
                        taskGroupTask.setStartDateTimeFact(task.getStart());//Фактическое время начала выполнения
                        Number percentageComplete = task.getPercentageComplete();
                        // A missing completion percentage is stored as 0, and fractional values
                        // are truncated by intValue.
                        taskGroupTask.setPercentCompletion(percentageComplete != null ? percentageComplete.intValue() : 0);//Процент выполнения
                        if (result != null) {
                            taskGroupTask.setPriority(result);//Приоритет
                        }
                        if (timeUnit != null) {
                            taskGroupTask.setTimeUnit(timeUnit);//Единица измерения
                            taskGroupTask.setDuration(duration);//Количество
                        }
                    }
                    // Entries keep the order of the MPP task list, and within a task the order of
                    // its resource assignments.
                    taskGroupTasks.addAll(similarTasks);
                }
            }
            taskGroup.setTaskGroupTasks(taskGroupTasks);//Задачи группы
            taskGroup.setTaskGroupType(TaskGroupType.TASK_GROUP);//Тип
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            taskGroup = null;
        }

        return taskGroup;
    }

    /**
     * Sum of the Task and TaskPattern counts for the given task type id, each taken in its own
     * transaction.
     */
    public Long getTasksAndPatternsCount(UUID uuid) {
        return getTasksCount(uuid) + getTasksPatternsCount(uuid);
    }

    /**
     * The count is returned from inside the try; the transaction is only ended, never committed,
     * since nothing is written.
     */
    public Long getTasksCount(UUID uuid) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            return em.createQuery(
                    "select count(t) from tm$Task t" +
                            "    where t.taskType.id = :taskTypeId",
                    Long.class)
                    .setParameter("taskTypeId", uuid)
                    .getSingleResult();
        } finally {
            tx.end();
        }
    }

    /**
     * Counts task patterns of the task type in the same read-only way as getTasksCount.
     */
    public Long getTasksPatternsCount(UUID uuid) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            return em.createQuery(
                    "select count(tp) from tm$TaskPattern tp" +
                            "    where tp.taskType.id = :taskTypeId",
                    Long.class)
                    .setParameter("taskTypeId", uuid)
                    .getSingleResult();
        } finally {
            tx.end();
        }
    }

    /**
     * Starts the processes of a task group's tasks through TaskWorker; the meeting-document
     * overload below goes to MeetingDocWorker instead.
     */
    public void startTaskProcess(TaskGroup taskGroup, @Nullable Collection<Task> excludedTasks,
                                 @Nullable Map<String, Object> initialProcessVariables) {
        taskWorker.startTaskProcess(taskGroup, excludedTasks, initialProcessVariables);
    }

    public void startTaskProcess(MeetingDoc meetingDoc, @Nullable Collection<Task> excludedTasks,
                                 @Nullable Map<String, Object> initialProcessVariables) {
        meetingDocWorker.startTaskProcess(meetingDoc, excludedTasks, initialProcessVariables);
    }

    public List<CardAttachment> cloneAttachmentsWithAllVersions(List<CardAttachment> attachments, Card card) {
        return taskWorker.cloneAttachmentsWithAllVersions(attachments, card);
    }

    public void stopObserving(Task task, User user) {
        taskWorker.stopObserving(task, user);
    }

    public void removeFromObservers(Task task, User user) {
        taskWorker.removeFromObservers(task, user);
    }

    public Task createTask(TaskGroupTask tgt) {
        return taskWorker.createTask(tgt);
    }

    public boolean isFinishByInitiatorEnabled(Task task) {
        return taskWorker.isFinishByInitiatorEnabled(task);
    }

    /**
     * Returns the tasks whose parent card is the given task, i.e. its direct children only; deeper
     * descendants are not included.
     */
    public List<Task> loadChildTasks(Task task) {
        Transaction tx = persistence.createTransaction();
        try {
            List<Task> result = persistence.getEntityManager()
                    .createQuery("select t from tm$Task t" +
                            "    where t.parentCard.id = :taskId",
                            Task.class
                    ).setParameter("taskId", task.getId()).getResultList();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * True when at least one task names this task as its primary task; setMaxResults(1) stops
     * after the first match.
     */
    public boolean hasDependencies(Task task) {
        Transaction tx = persistence.createTransaction();
        try {
            List dependencies = persistence.getEntityManager()
                    .createQuery(
                            "select t from tm$Task t" +
                                    "    where t.primaryTask.id = :task"
                    ).setParameter("task", task).setMaxResults(1).getResultList();
            tx.commit();
            return !dependencies.isEmpty();
        } finally {
            tx.end();
        }
    }

    public boolean isTaskHasUnfinishedSubTasks(Task task) {
        return taskWorker.isTaskHasUnfinishedSubTasks(task);
    }

    /**
     * The policy check is wrapped in a transaction so that it has a transaction context. Both
     * reassign methods use the result to decide whether the previous user is mailed.
     */
    public boolean isNotificationOnlyAboutActions(User user) {
        Transaction tx = persistence.createTransaction();
        boolean isNotificationOnlyAboutActions;
        try {
            isNotificationOnlyAboutActions = notificationPolicy.isNotificationOnlyAboutActions(user);
            tx.commit();
        } finally {
            tx.end();
        }
        return isNotificationOnlyAboutActions;
    }
}
