/*
 * Creates and starts a task from a schedule action's task pattern when the scheduler runs the
 * action. execute drives every step: it clones the pattern in one transaction, then in a second
 * applies the action's Groovy script results, filters and persists roles, takes the organization
 * from an executor, computes the planned finish and persists the task with the pattern's
 * permissions. After that commit it starts the workflow process for the single task, or for each
 * task of a group built from several executor roles, and deletes the task if starting fails. It
 * may then email the initiator a notification built by a Groovy script. The protected helpers are
 * the single steps, so a subclass can replace one without rewriting execute.
 */
package com.telsaria.thesis.core.schedule.ext;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardSecurityAPI;
import com.telsaria.thesis.core.app.CardSecurityService;
import com.telsaria.thesis.core.app.CopyCategoryAttributeAPI;
import com.telsaria.thesis.core.app.TaskWorker;
import com.telsaria.thesis.core.app.ThesisMailWorker;
import com.telsaria.thesis.core.entity.CardAclCodes;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.StartTaskScheduleAction;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.thesis.core.schedule.ScheduleActionProcessor;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WorkCalendarAPI;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;

import groovy.lang.Binding;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartTaskScheduleActionProcessor extends ScheduleActionProcessor {

    protected Persistence persistence;
    protected Messages messages;
    protected ViewRepository viewRepository;
    protected TimeSource timeSource;
    protected UserSessionSource userSessionSource;
    protected Scripting scripting;
    protected Resources resources;
    protected ThesisMailWorker thesisMailWorker;
    protected CopyCategoryAttributeAPI copyCategoryAttributeAPI;
    protected CardSecurityAPI cardSecurityAPI;
    protected TaskWorker taskWorker;
    protected WorkCalendarAPI workCalendarAPI;
    protected WfEngineAPI wfEngineAPI;

    protected Log log = LogFactory.getLog(StartTaskScheduleAction.class);

    /**
     * Fills the collaborator fields once by bean name; every other method reads them and none
     * reassigns them.
     */
    public StartTaskScheduleActionProcessor() {
        persistence = (Persistence) AppBeans.get("cuba_Persistence");
        messages = (Messages) AppBeans.get("cuba_Messages");
        viewRepository = (ViewRepository) AppBeans.get("cuba_ViewRepository");
        timeSource = (TimeSource) AppBeans.get("cuba_TimeSource");
        userSessionSource = (UserSessionSource) AppBeans.get("cuba_UserSessionSource");
        scripting = AppBeans.get("cuba_Scripting");
        resources = AppBeans.get("cuba_Resources");
        thesisMailWorker = AppBeans.get("df_ThesisMailWorker");
        copyCategoryAttributeAPI = (CopyCategoryAttributeAPI) AppBeans.get("thesis_CopyCategoryAttribute");
        cardSecurityAPI = AppBeans.get("thesis_CardSecurity");
        taskWorker = AppBeans.get("taskman_TaskWorker");
        workCalendarAPI = AppBeans.get("workflow_WorkCalendar");
        wfEngineAPI = AppBeans.get("workflow_WfEngine");
    }

    @Override
    public void execute() {
        StartTaskScheduleAction action = (StartTaskScheduleAction)scheduleAction;

        // Cloning runs in its own transaction, so the task returned here is not yet persisted; it
        // is persisted in the transaction below.
        Task newTask = createNewTask(action);

        boolean taskForOneOfTheExecutors = isTaskForOneOfTheExecutors(newTask);

        int executorRolesCount = 0;

        List<CardRole> taskRoles;
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Re-reads the action in this transaction so that its pattern and schedule task are
            // loaded in the current persistence context.
            action = em.find(StartTaskScheduleAction.class, action.getId());
            processActionScript(action, newTask);
            // Must be set before getTaskFinishDateTimePlan runs, because the planned finish is
            // computed from the creation time.
            newTask.setCreateDateTime(timeSource.currentTimestamp());
            newTask.setProc(taskWorker.getDefaultProc());
            if (newTask.getAttachments() != null)
                for (CardAttachment attachment : newTask.getAttachments()) {
                    em.persist(attachment);
                }

            List<CardRole> rolesForNewTask = Lists.newArrayList();
            // Iterates over a copy because roles without a user are removed from the task's own
            // list inside the loop.
            taskRoles = Lists.newArrayList(newTask.getRoles());
            for (CardRole roleWithEmptyUser : taskRoles) {
                if (roleWithEmptyUser.getUser() == null)
                    newTask.getRoles().remove(roleWithEmptyUser);
            }
            Organization organization = null;
            if (newTask.getRoles() != null) {
                // In this mode only the first executor role stays on the task, but taskRoles keeps
                // a copy of all roles, executors included, for building the group below. With
                // three executors the count ends at 3, the task keeps one executor role, and
                // createTaskGroup receives all three.
                if (!taskForOneOfTheExecutors) {
                    taskRoles = Lists.newArrayList(newTask.getRoles());
                    for (CardRole role : newTask.getRoles()) {
                        if ("20-Executor".equals(role.getCode())) {
                            if (organization == null && role.getUser() != null) {
                                organization = getUserOrganization(role.getUser(), em);
                            }
                            if (++executorRolesCount <= 1) {
                                em.persist(role);
                                rolesForNewTask.add(role);
                            }
                        } else {
                            em.persist(role);
                            rolesForNewTask.add(role);
                        }
                    }
                } else {
                    // Here every role is kept on the task, and the count only has to be nonzero to
                    // pass the check below; the start branch never reads it in this mode.
                    for (CardRole role : newTask.getRoles()) {
                        if ("20-Executor".equals(role.getCode()) && organization == null && role.getUser() != null) {
                            organization = getUserOrganization(role.getUser(), em);
                            executorRolesCount++;
                        }
                        em.persist(role);
                        rolesForNewTask.add(role);
                    }
                }
            }

            // Having no executor with a user aborts the run: the exception leaves this transaction
            // uncommitted and no process is started.
            if (executorRolesCount == 0) {
                String errorMessage = messages.getMessage(getClass(), "executorsNotFound");
                throw new RuntimeException(errorMessage);
            }

            newTask.setRoles(rolesForNewTask);
            newTask.setOrganization(organization);

            // A null result means the task has no duration, so the planned finish cloned from the
            // pattern is kept.
            Date finishDateTimePlan = getTaskFinishDateTimePlan(newTask);
            if (finishDateTimePlan != null) {
                newTask.setFinishDateTimePlan(finishDateTimePlan);
            }
            newTask.setCreator(userSessionSource.getUserSession().getUser());
            newTask.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());

            newTask.setScheduleTask(action.getScheduleTask());

            em.persist(newTask);

            // Runs after persist so that the permits copied from the pattern are attached to a
            // stored task.
            copyPermitsFromPattern(action.getTaskPattern(), newTask);

            tx.commit();

            log.info("Task " + newTask.getNum() + " created by task scheduler");
        } finally {
            tx.end();
        }
        List<Task> tasks = Lists.newArrayList();
        try {
            // The count cannot be 0 here because of the check above, so a group is built only when
            // two or more executors were found outside one-of-the-executors mode. For example, two
            // executors give two grouped tasks, each started separately.
            if (!taskForOneOfTheExecutors && executorRolesCount != 1) {
                TaskGroup taskGroup = createTaskGroup(newTask, taskRoles);
                for (TaskGroupTask taskGroupTask : taskGroup.getTaskGroupTasks()) {
                    tasks.add(taskGroupTask.getTask());
                    startProcess(taskGroupTask.getTask());
                }
            } else {
                startProcess(newTask);
                tasks.add(newTask);
            }

        } catch (Exception e) {
            // Any failure while starting processes removes the task; merge is needed because
            // newTask became detached when the earlier transaction ended. Returning skips the
            // initiator notification.
            log.error(e.getMessage(), e);
            Transaction removeTx = persistence.createTransaction();
            try {
                EntityManager em = persistence.getEntityManager();
                Task task = em.merge(newTask);
                em.remove(task);
                removeTx.commit();
            } finally {
                removeTx.end();
            }
            return;
        }

        notifyInitiator(action, newTask, tasks);
    }

    /**
     * Wraps any failure in a RuntimeException, which also aborts execute before its second
     * transaction begins.
     */
    protected Task createNewTask(StartTaskScheduleAction action) {
        Transaction tx = persistence.createTransaction();
        Task task;
        try {
            TaskPattern taskPattern = action.getTaskPattern();

            task = cloneTaskFromPattern(taskPattern);
            copyCategoryAttributeAPI.copyAttributes(taskPattern, task);

            tx.commit();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            tx.end();
        }
        return task;
    }

    protected Task cloneTaskFromPattern(TaskPattern taskPattern) {
        return taskWorker.cloneTask(taskPattern);
    }

    protected void startProcess(Task task) {
        wfEngineAPI.startProcess(task);
    }

    protected TaskGroup createTaskGroup(Task task, List<CardRole> taskRoles) {
        return taskWorker.createTaskGroupWithTasks(task, taskRoles);
    }

    protected void copyPermitsFromPattern(TaskPattern taskPattern, Task newTask) {
        cardSecurityAPI.copyPermits(taskPattern, newTask, Collections.singletonList(CardAclCodes.SECURITY_ACCESS), CardSecurityService.CopyPermitsMode.TEMPLATE_TO_CARD, true);
    }

    /**
     * Does nothing unless the script flag is true and the script text is non-empty.
     */
    protected void processActionScript(StartTaskScheduleAction action, Task newTask) {
        if (BooleanUtils.isNotTrue(action.getScriptEnabled()) || StringUtils.isEmpty(action.getScript()))
            return;

        Date currentDate = timeSource.currentTimestamp();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Calendar.MONTH counts from zero, so in March the message key is "month2".
        String month = messages.getMessage(getClass(), "month" + calendar.get(Calendar.MONTH));

        Map<String, Object> bindingParams = Maps.newHashMap();
        bindingParams.put("currentDate", currentDate);
        bindingParams.put("formattedCurrentDate", new SimpleDateFormat(Datatypes.getFormatStrings(userSessionSource.getLocale()).getDateFormat()).format(currentDate));
        bindingParams.put("month", month);
        bindingParams.put("taskPattern", action.getTaskPattern());
        Binding binding = new Binding(bindingParams);

        try {
            // The script must return a map of task property names to values; a different result
            // type or a null result fails this line and is only logged, leaving the task as
            // cloned.
            Map<String, Object> scriptResults = (Map) scripting.evaluateGroovy(action.getScript(), binding);
            if (!scriptResults.isEmpty()) {
                for (String key : scriptResults.keySet()) {
                    try {
                        // Each value is stored as its string form; a failing key, including one
                        // with a null value, is logged and skipped while the remaining keys are
                        // still applied.
                        newTask.setValue(key, scriptResults.get(key).toString());
                    } catch (Exception e) {
                        log.error("Can't set property " + key + " generated in script for task. Property value from pattern will be used.");
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error evaluation script in action " + action.getName() + ": " + e);
        }
    }

    protected void notifyInitiator(StartTaskScheduleAction action, Task newTask, List<Task> tasks) {
        // Skipped unless the action's notify flag is true.
        if (BooleanUtils.isNotTrue(action.getNotifyInitiator()))
            return;

        User initiator = newTask.getInitiator();

        // If the initiator is an executor of any created task, no email is sent.
        for (Task task : tasks) {
            if (task.getExecutors().contains(initiator))
                return;
        }

        Map<String, Object> bindingParams = Maps.newHashMap();
        bindingParams.put("initiator", initiator);
        bindingParams.put("scheduleAction", scheduleAction);
        bindingParams.put("tasks", tasks);
        bindingParams.put("inactiveExecutors", inactiveExecutors);
        bindingParams.put("taskForOneOfTheExecutors", isTaskForOneOfTheExecutors(newTask));
        Binding binding = new Binding(bindingParams);

        // The script path is derived from the process's message pack: "a.b.c" becomes
        // "a/b/c/ScheduleTaskInitiatorNotification.groovy".
        String script = newTask.getProc().getMessagesPack().replace(".", "/") + "/ScheduleTaskInitiatorNotification.groovy";

        try {
            scripting.evaluateGroovy(resources.getResourceAsString(script), binding);

            // The script must assign subject and body in the binding; if either is missing, the
            // error goes to the outer catch and no email is sent.
            String subject = binding.getVariable("subject").toString();
            String body = binding.getVariable("body").toString();

            if (initiator.getEmail() != null) {
                try {
                    thesisMailWorker.sendEmail(initiator, subject, body);
                } catch (EmailException e) {
                    log.error("Can't send email to " + initiator + ": " + e);
                }
            } else {
                log.warn("Email address for user " + initiator + " isn't specified. Notification about starting scheduled tasks hasn't been sent.");
            }
        } catch (Exception e) {
            log.error("Error while evaluating script: " + e);
        }
    }

    /**
     * Decides both whether extra executor roles are kept on one task and whether a task group is
     * created.
     */
    protected boolean isTaskForOneOfTheExecutors(Task task) {
        return StartTaskType.FOR_ONE_OF_THE_EXECUTORS == task.getStartTaskType();
    }

    /**
     * Takes the organization of the department of an employee record linked to the user; execute
     * keeps the first organization it resolves.
     */
    protected Organization getUserOrganization(User user, EntityManager em) {
        return (Organization) em.createQuery("select e.department.organization from df$Employee e" +
                "    where e.user.id = :user")
                .setParameter("user", user)
                .getFirstResult();
    }

    /**
     * Adds the duration in the task's time unit to the creation time through the work calendar;
     * returns null when no duration is set.
     */
    protected Date getTaskFinishDateTimePlan(Task newTask) {
        if (newTask.getDuration() != null) {
            return workCalendarAPI.addInterval(
                    newTask.getCreateDateTime(), newTask.getDuration(), newTask.getTimeUnit());
        }
        return null;
    }

}
