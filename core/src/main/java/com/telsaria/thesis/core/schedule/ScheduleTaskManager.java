/*
 * Runs the actions of scheduled tasks whose triggers have come due, then moves each trigger to its
 * next start date. processTriggersByScheduler is the periodic entry point and works only on the
 * master node of a started application. On non-work days it first moves due work-calendar triggers
 * to the next work day, then hands off to processTriggersByDate. That method loads the due
 * triggers, re-finds each one in its own transaction, runs the task's actions through processor
 * classes loaded by name, and recomputes nextStartDate with calculateTriggerNextStartDate. Before
 * a start-task action runs, checkUsersAreActive checks roles and executor activity, e-mails the
 * action's creator, writes error logs, and fills inactiveExecutors, activeExecutors and
 * disableSchedulerLog, which the execution step reads right after.
 */
package com.telsaria.thesis.core.schedule;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.app.EmailerConfig;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.app.FormatTools;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.app.ThesisMailWorker;
import com.telsaria.thesis.core.app.UrlWorker;
import com.telsaria.thesis.core.entity.StartTaskScheduleAction;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.schedule.ScheduleAction;
import com.telsaria.thesis.core.entity.schedule.ScheduleActionLog;
import com.telsaria.thesis.core.entity.schedule.ScheduleTask;
import com.telsaria.thesis.core.entity.schedule.ScheduleTrigger;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.thesis.core.sys.ThreadSensitive;
import com.telsaria.thesis.core.sys.ThreadSensitiveManager;
import com.telsaria.workflow.core.app.WorkCalendarAPI;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component, a single shared instance by default; the mutable fields below are shared by
 * every call, and processTriggersByDate is the only synchronized method.
 */
@Component("tm_ScheduleTaskManager")
public class ScheduleTaskManager implements ScheduleTaskManagerMBean, ScheduleTaskManagerAPI, ThreadSensitive.ContextCleaner {
    @Inject
    protected Authentication authentication;

    @Inject
    private ClusterManagerAPI clusterManager;

    @Inject
    private UrlWorker urlWorker;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Scripting scripting;

    @Inject
    protected Messages messages;

    @Inject
    protected ThesisMailWorker thesisMailWorker;

    @Inject
    protected WorkCalendarAPI workCalendarAPI;

    @Inject
    protected ThreadSensitiveManager threadSensitiveManager;

    @Inject
    protected Metadata metadata;

    @Inject
    protected  FormatTools formatTools;

    /**
     * Both config objects are filled once by setConfiguration at injection time and are only read
     * afterwards.
     */
    protected EmailerConfig emailerConfig;
    protected GlobalConfig globalConfig;

    @Inject
    protected void setConfiguration(Configuration configuration) {
        emailerConfig = configuration.getConfig(EmailerConfig.class);
        globalConfig = configuration.getConfig(GlobalConfig.class);
    }

    protected Log log = LogFactory.getLog(ScheduleTaskManager.class);
    /**
     * Set to true by checkUsersAreActive when a multi-executor task has some, but not all,
     * executors inactive; processScheduleAction then writes an error-flagged log naming them
     * instead of the normal success log.
     */
    protected boolean disableSchedulerLog = false;
    /**
     * Replaced with a new list on each checkUsersAreActive call; getProcessorInitParams puts this
     * list object into the processor's parameters.
     */
    protected List<User> inactiveExecutors = new ArrayList<>();
    /**
     * Filled alongside inactiveExecutors and read only by createActionLogToActiveUser.
     */
    protected List<User> activeExecutors = new ArrayList<>();

    /**
     * Does its work only on the master node of a started application
     */
    public void processTriggersByScheduler() {
        // Non-master cluster nodes and an application still starting return at once, so due
        // triggers are processed on one node only.
        if (!AppContext.isStarted() || !clusterManager.isMaster())
            return;

        Date currentTs = timeSource.currentTimestamp();
        // Truncated to the minute because processTrigger compares nextStartDate to this value by
        // exact equality; for example, 09:30:42 becomes 09:30:00.
        Date currentTime = DateUtils.truncate(currentTs, Calendar.MINUTE);
        //Проверка на выходной и праздничные дни
        if (!selectedDateIsWorkDay(currentTs)) {
            Transaction tx = persistence.createTransaction();
            try {
                authentication.begin();
                EntityManager em = persistence.getEntityManager();
                List<ScheduleTrigger> triggers = loadActiveScheduleTriggers(currentTime);
                for (ScheduleTrigger trigger : triggers) {
                    // Triggers with getUseWorkCalendar false are left untouched, so they fire even
                    // on holidays.
                    if (trigger.getUseWorkCalendar()) {
                        updateTriggerNextStartDate(trigger);
                        em.merge(trigger);
                    }
                }
                tx.commit();
            } catch (Exception e) {
                // A failure here is only logged; processing still continues to
                // processTriggersByDate.
                log.error("Error in schedule triggers waiting \n" + ExceptionUtils.getStackTrace(e));
            } finally {
                tx.end();
                authentication.end();
            }
        }
        log.info("Processing scheduled tasks");
        // Triggers moved above now have a future nextStartDate, so the query in
        // processTriggersByDate no longer returns them.
        processTriggersByDate(currentTime);
    }

    /**
     * Uses the current entity manager, so the caller must have a transaction open. Triggers whose
     * nextStartDate is null, such as finished ONCE triggers, never match.
     */
    protected List<ScheduleTrigger> loadActiveScheduleTriggers(Date currentTime) {
        log.debug("Loading current active triggers");
        return persistence.getEntityManager().createQuery(
                "select t from tm$ScheduleTrigger t " +
                        "   where t.active = true " +
                        "   and t.nextStartDate is not null " +
                        "   and t.nextStartDate <= :currentTime", ScheduleTrigger.class)
                .setParameter("currentTime", currentTime)
                .getResultList();
    }

    /**
     * Starts from the current time, not from the trigger's old date, and steps forward a day at a
     * time until the work calendar reports a work day; on a work day the loop does not run. The
     * time of day is then copied from startDate. Example: if Saturday and Sunday are non-work days
     * and startDate is at 08:15, a call on Saturday yields Monday 08:15.
     */
    protected void updateTriggerNextStartDate(ScheduleTrigger trigger) {
        Date nextStartDate = timeSource.currentTimestamp();
        while (!selectedDateIsWorkDay(nextStartDate)) {
            nextStartDate = DateUtils.addDays(nextStartDate, 1);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trigger.getStartDate());
        nextStartDate = DateUtils.setHours(nextStartDate, calendar.get(Calendar.HOUR_OF_DAY));
        nextStartDate = DateUtils.setMinutes(nextStartDate, calendar.get(Calendar.MINUTE));
        nextStartDate = DateUtils.setSeconds(nextStartDate, 0);
        log.debug("Setting new nextStartDate" + nextStartDate + " provided by work calendar to trigger " + trigger);
        trigger.setNextStartDate(nextStartDate);
    }

    /**
     * Manual entry point; unlike processTriggersByScheduler it skips the master-node and work-day
     * checks, and returns the outcome text.
     */
    public String processTriggers() {
        return processTriggersByDate(DateUtils.truncate(timeSource.currentTimestamp(), Calendar.MINUTE));
    }

    /**
     * Synchronized, so a scheduler run and a manual run on this bean never overlap on the shared
     * executor fields. The due list is read in a short transaction; each trigger then gets its own
     * transaction, so a failure affects only that trigger while the rest continue. The result is
     * the concatenated error texts, or a success sentence when none occurred.
     */
    protected synchronized String processTriggersByDate(Date currentTime) {
        log.debug("Processing triggers by date: " + currentTime);
        StringBuilder result = new StringBuilder();
        try {
            authentication.begin();

            List<ScheduleTrigger> triggers;

            Transaction tx = persistence.createTransaction();
            try {
                triggers = loadActiveScheduleTriggers(currentTime);
                tx.commit();
            } finally {
                tx.end();
            }

            // Shared by all triggers in this pass, so an action reached by two due triggers runs
            // at most once per pass.
            Set<ScheduleAction> executedActions = new HashSet<>();

            for (ScheduleTrigger trigger : triggers) {
                Transaction transaction = persistence.createTransaction();
                try {
                    EntityManager em = persistence.getEntityManager();
                    // Re-found by id because the listed instances came from an already-ended
                    // transaction; null means the trigger was deleted meanwhile and it is skipped.
                    trigger = em.find(ScheduleTrigger.class, trigger.getId());
                    if (trigger != null) {
                        processTrigger(trigger, executedActions, currentTime);
                    }
                    transaction.commit();
                } catch (Exception e) {
                    String errorMessage = "Error in schedule triggers processing:\n" + ExceptionUtils.getStackTrace(e) + "\n";
                    result.append(errorMessage);
                    log.error(errorMessage);
                } finally {
                    transaction.end();
                }
            }
        } catch (Exception e) {
            // Reached only for failures outside the per-trigger try, such as loading the list; the
            // stack trace becomes the return value.
            String stackTrace = ExceptionUtils.getStackTrace(e);
            log.error(stackTrace);
            return stackTrace;
        } finally {
            authentication.end();
        }

        return result.length() > 0 ? result.toString() : "All schedule triggers processed successfully";
    }

    /**
     * The query guarantees nextStartDate is at or before currentTime, so inequality means at least
     * one run was missed.
     */
    protected void processTrigger(ScheduleTrigger trigger, Set<ScheduleAction> executedActions, Date currentTime) {
        Date newNextStartDate;
        if (!trigger.getNextStartDate().equals(currentTime)) {
            // Some scheduled runs were missed
            if (trigger.getScheduleTask().getStartIfFailed()) {
                // Missed runs are made up by one execution at most, and only when the task allows
                // it.
                processScheduleActions(trigger, executedActions, currentTime);
            }
            // Steps through the missed schedule until the date passes currentTime or becomes null.
            // Example: EVERY_DAY with qty 1, nextStartDate Monday 09:00, current time Wednesday
            // 10:15 gives Tuesday 09:00, then Wednesday 09:00, then Thursday 09:00, where the loop
            // stops.
            do {
                newNextStartDate = calculateTriggerNextStartDate(trigger);
                // calculateTriggerNextStartDate reads getNextStartDate, so without this assignment
                // the loop would compute the same date forever.
                trigger.setNextStartDate(newNextStartDate);
            } while (newNextStartDate != null && !newNextStartDate.after(currentTime));
        } else {
            processScheduleActions(trigger, executedActions, currentTime);
            newNextStartDate = calculateTriggerNextStartDate(trigger);
        }

        // A null value leaves the trigger with no next date, so loadActiveScheduleTriggers never
        // selects it again.
        trigger.setNextStartDate(newNextStartDate);
    }

    protected void processScheduleActions(ScheduleTrigger trigger, Set<ScheduleAction> executedActions, Date currentTime) {
        // Selecting current actions
        List<ScheduleAction> scheduleActions = trigger.getScheduleTask().getScheduleActions();
        if (scheduleActions != null) {
            for (ScheduleAction action : scheduleActions) {
                log.debug("Processing scheduled action " + action + " initiated by trigger " + trigger);
                // The activity check runs only for actions not yet executed in this pass; it must
                // come before getProcessorInitParams, which reads the executor lists it fills.
                if (needToExecuteAction(executedActions, action, trigger, currentTime) && checkUsersAreActive(action, trigger)) {
                    try {
                        String processorClassName = action.getType().getProcessorClassName();
                        Class clazz = scripting.loadClass(processorClassName);
                        // When loadClass yields null, the action is neither executed nor logged.
                        if (clazz != null) {
                            // The processor class needs a public no-argument constructor; any
                            // failure from here to execute is routed to workWithException, and the
                            // loop goes on with the next action.
                            ScheduleActionProcessor processor = (ScheduleActionProcessor) clazz.newInstance();
                            processor.init(getProcessorInitParams(processor, action, trigger));
                            processScheduleAction(processor, action, trigger, executedActions, currentTime);
                        }
                    } catch (Exception ex) {
                        log.error("Exception during processing of the scheduled action " + action);
                        log.error(ExceptionUtils.getStackTrace(ex));
                        workWithException(trigger, action, ex);
                    }
                }
            }
        }
    }

    /**
     * Only membership in executedActions decides; the trigger and time are not consulted here.
     */
    protected boolean needToExecuteAction(Set<ScheduleAction> executedActions, ScheduleAction action, ScheduleTrigger trigger, Date currentTime) {
        return !executedActions.contains(action);
    }

    protected void processScheduleAction(ScheduleActionProcessor processor,
                                         ScheduleAction action,
                                         ScheduleTrigger trigger,
                                         Set<ScheduleAction> executedActions,
                                         Date currentTime) {
        // cleanContext is called on both sides of execute, so the processor neither starts with
        // nor leaves behind what that manager holds for this thread.
        threadSensitiveManager.cleanContext();
        processor.execute();
        threadSensitiveManager.cleanContext();

        // Reached only if execute returned normally; if it threw, the action is not added to
        // executedActions and gets an error log from workWithException instead.
        if (disableSchedulerLog) {
            createActionLogToActiveUser(action);
        } else {
            createScheduleActionLog(action);
        }
        executedActions.add(action);
    }

    protected Map<String, Object> getProcessorInitParams(ScheduleActionProcessor processor,
                                                         ScheduleAction action,
                                                         ScheduleTrigger trigger) {
        // Processors receive the action and the executor list just built by checkUsersAreActive;
        // the processor and trigger arguments are not used.
        Map<String, Object> params = new HashMap<>();
        params.put("scheduleAction", action);
        params.put("inactiveExecutors", inactiveExecutors);

        return params;
    }

    /**
     *     В задачах планировщика при запуске проверять наличие активных сотрудников в ролях в случае, если
     *     - в ролях только исполнитель и таск пройдет в сервис
     *     - в ролях исполнители и таск пройдет в мультизадачу, согласование и т.п.
     *     Необходимо логировать исключение и отправлять об этом письмо владельцу задачи
     */
    protected boolean checkUsersAreActive(ScheduleAction action, ScheduleTrigger trigger) {
        // createdBy is looked up as a login; when no user matches, the Russian locale is used for
        // all texts built here.
        User user = getUser(action.getCreatedBy());
        Locale locale = LocaleProvider.get(user != null ? user.getLanguage() : "ru");
        List<User> allExecutors = new ArrayList<>();
        boolean result = true;
        // The shared fields are reset on every call, so results from a previous action never carry
        // over; the new list objects leave any list already given to an earlier processor
        // unchanged.
        disableSchedulerLog = false;
        inactiveExecutors = new ArrayList<>();
        activeExecutors = new ArrayList<>();
        log.debug(String.format("Checking action %s for active users", action));

        // Only start-task actions are checked; every other action passes with the fields left
        // reset.
        if (action instanceof StartTaskScheduleAction) {
            String message = messages.formatMessage(ScheduleTaskManager.class, "errorActionExecuted", locale,
                    trigger.getScheduleTask().getName(),
                    action.getName(),
                    action.getType().getName()
            );
            TaskPattern taskPattern = ((StartTaskScheduleAction) action).getTaskPattern();
            String body = checkUserRoles(taskPattern, locale, taskPattern.getStartTaskType());
            // A non-blank result means at least one user lacks a required system role;
            // checkUserRoles supplies the closing tags for this HTML.
            if (StringUtils.isNotBlank(body)) {
                body = "<html><body>\n"+ messages.getMessage(ScheduleTaskManager.class, "roleErrorMsg", locale) + "\n" + body;
                log.debug(String.format("Action %s has inactive users, sending email to user %s", action, user));
                sendEmail(user, message, body);
                // The log writer spots the HTML and turns the role table into plain text.
                createScheduleActionLog(action, body, true);
                result = false;
            }
            // Checks do not stop at the first failure, so one action can cause several e-mails and
            // error logs while result stays false.
            List<CardRole> cardRoleList = taskPattern.getRoles();
            for (CardRole cardRole : cardRoleList) {
                // Roles without a user are skipped, as in the executor branch below.
                if ("10-Initiator".equals(cardRole.getProcRole().getCode()) && cardRole.getUser() != null && BooleanUtils.isFalse(cardRole.getUser().getActive())) {
                    body = messages.formatMessage(ScheduleTaskManager.class, "initiatorIsNotActive", locale,
                            trigger.getScheduleTask().getName(),
                            action.getType().getName(),
                            formatTools.formatOfficial(cardRole.getUser(), locale));
                    log.debug(String.format("Action %s has no initiator, sending email to user %s", action, user));
                    sendEmail(user, message, body);
                    createScheduleActionLog(action, body, true);
                    result = false;
                }

                //происходит проверка до момента заполнение задачи, поэтому проеряем в ТП
                if ("20-Executor".equals(cardRole.getProcRole().getCode()) && cardRole.getUser() != null) {
                    if (BooleanUtils.isFalse(cardRole.getUser().getActive()))
                        inactiveExecutors.add(cardRole.getUser());
                    else
                        activeExecutors.add(cardRole.getUser());
                }
            }
            // Cases by executor count: with two or more executors, all inactive blocks the action
            // and a mix only sets disableSchedulerLog; with exactly one, inactive blocks it.
            // Example: executors A active and B inactive give size 2 with both lists non-empty, so
            // the flag is set and the action still runs.
            allExecutors.addAll(activeExecutors);
            allExecutors.addAll(inactiveExecutors);
            if (allExecutors.size() > 1) {
                StringBuilder stringBuilder = new StringBuilder();
                for (User notActiveUser : inactiveExecutors) {
                    stringBuilder.append(formatTools.formatOfficial(notActiveUser, locale)).append(", ");
                }
                // Drops the trailing ", "; the guard matters only when the inactive list is empty.
                if (stringBuilder.length() >= 2) {
                    stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
                }
                if (activeExecutors.isEmpty()) {
                    body = messages.formatMessage(ScheduleTaskManager.class, "multiExecutorIsNotActive", locale, stringBuilder.toString());
                    log.debug(String.format("Action %s has no active executors, sending email to user %s", action, user));
                    sendEmail(user, message, body);
                    createScheduleActionLog(action, body, true);
                    result = false;
                } else if (!inactiveExecutors.isEmpty()) {
                    disableSchedulerLog = true;
                }
            } else if (inactiveExecutors.size() == 1) { //один исполнитель
                String userName = formatTools.formatOfficial(inactiveExecutors.get(0), locale);
                body = messages.formatMessage(ScheduleTaskManager.class, "executorIsNotActive", locale, userName);
                log.debug(String.format("Action %s executor is inactive, sending email to user %s", action, user));
                sendEmail(user, message, body);
                createScheduleActionLog(action, body, true);
                result = false;
            }
        }
        // False keeps processScheduleActions from executing the action; any mail and log were
        // already written above.
        return result;
    }

    /**
     * Returns an HTML table of card role users lacking the required system role.
     * Only initiators are checked, and executors when the task starts for one of the executors.
     */
    protected String checkUserRoles(TaskPattern taskPattern, Locale locale, StartTaskType startTaskType) {
        // Keys are matched as substrings of each card role's code, for example "20-Executor"
        // contains "Executor"; values are system role names the user must hold.
        Map<String, String /*local role, required system role*/> roles = new HashMap<>();
        roles.put("Initiator", "task_initiator");
        roles.put("Executor", "task_executor");
        roles.put("Controller", "task_controller");
        roles.put("Observer", "task_observer");

        Map<User, String> usersWithoutRoles = new HashMap<>();

        if (taskPattern != null) {
            for (CardRole cardRole : taskPattern.getRoles()) {
                User user = cardRole.getUser();
                if (user != null) {
                    List<String> userRoleNames = new ArrayList<>();
                    // Role links without a role are skipped, so only real role names are compared.
                    for (UserRole userRole : user.getUserRoles()) {
                        String roleName = userRole.getRole() != null ? userRole.getRole().getName() : null;
                        if (roleName != null)
                            userRoleNames.add(roleName);
                    }
                    for (Map.Entry<String, String> entry : roles.entrySet()) {
                        String key = entry.getKey();
                        if (cardRole.getCode().contains(key) && !userRoleNames.contains(entry.getValue())) {
                            // Controller and Observer gaps are never reported, and Executor gaps
                            // are reported only for FOR_ONE_OF_THE_EXECUTORS tasks, so initiators
                            // are the only role always checked.
                            if (!"Controller".equals(key) && !"Observer".equals(key) &&
                                    !("Executor".equals(key) && startTaskType != StartTaskType.FOR_ONE_OF_THE_EXECUTORS)) {
                                // Keyed by user, so a user missing roles in two card roles is
                                // reported once, with the role put last.
                                usersWithoutRoles.put(user, key);
                            }
                        }
                    }
                }
            }
        }
        return getListOfUsersWithoutRoles(usersWithoutRoles, locale);
    }

    /**
     * Returns an empty string when nothing is missing, which the caller's isNotBlank test reads as
     * no error. Header cells use th, so the log writer, which splits on "<td>", sees only the user
     * and role cells; row order follows HashMap iteration and is not fixed.
     */
    protected String getListOfUsersWithoutRoles(Map<User, String> usersWithoutRoles, Locale locale) {
        if (usersWithoutRoles.isEmpty())
            return "";
        StringBuilder st = new StringBuilder();
        st.append("<br><br><table border=2 cols=2 width=\"500pt\">")
                .append("<tr> <th>")
                .append(messages.getMessage(ScheduleTaskManager.class, "user", locale))
                .append("</th> <th>")
                .append(messages.getMessage(ScheduleTaskManager.class, "role", locale))
                .append("</th> </tr>");
        for (Map.Entry<User, String> entry : usersWithoutRoles.entrySet()) {
            User user = entry.getKey();
            String role = entry.getValue();
            st.append("<tr><td>")
                    .append(formatTools.formatOfficial(user, locale))
                    .append("</td><td>")
                    .append(messages.getMessage(ScheduleTaskManager.class, role, locale))
                    .append("</td>")
                    .append("</tr>");
        }
        st.append("</table>")
                .append("</body></html>");
        return st.toString();
    }

    /**
     * Called only when disableSchedulerLog is true, which means both executor lists are non-empty,
     * so each trailing-separator delete has at least two characters to remove. Names are formatted
     * in the default locale.
     */
    protected void createActionLogToActiveUser(ScheduleAction action) {
        StringBuilder stringBuilder = new StringBuilder();
        Locale locale = LocaleProvider.DEFAULT_LOCALE;
        for (User notActiveUser : inactiveExecutors) {
            stringBuilder.append(formatTools.formatOfficial(notActiveUser, locale)).append(", ");
        }
        stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());

        StringBuilder activeBuilder = new StringBuilder();
        for (User activeUser : activeExecutors) {
            activeBuilder.append(formatTools.formatOfficial(activeUser, locale)).append(", ");
        }
        activeBuilder.delete(activeBuilder.length() - 2, activeBuilder.length());

        String body = messages.formatMessage(ScheduleTaskManager.class, "multiExecutorIsNotActiveSomeUser",
                action.getName(), stringBuilder.toString());
        createScheduleActionLog(action, body, true);
    }

    /**
     * Computes the next date from the trigger's current nextStartDate, not from now, and keeps its
     * time of day. The day lists are comma-separated integers, and an empty days, weekday or
     * week-number field gives an empty list. Months are Calendar.MONTH values, where January is 0.
     * The result is null only for a finished ONCE trigger.
     */
    public Date calculateTriggerNextStartDate(ScheduleTrigger trigger) {
        log.debug("Calculating next start date for trigger " + trigger);
        Calendar triggersStartDate = Calendar.getInstance();
        triggersStartDate.setTime(trigger.getNextStartDate());
        Calendar newTriggersStartDate = Calendar.getInstance();
        newTriggersStartDate.setTime(trigger.getNextStartDate());
        // Weeks start on Sunday, so setting DAY_OF_WEEK moves within the Sunday-to-Saturday week
        // holding the date; weekday numbers run from Sunday 1 to Saturday 7.
        newTriggersStartDate.setFirstDayOfWeek(Calendar.SUNDAY);

        List<Integer> daysOfWeek = new ArrayList<>();
        if (!StringUtils.isEmpty(trigger.getDaysOfWeek())) {
            for (String val : trigger.getDaysOfWeek().split(",")) {
                daysOfWeek.add(Integer.parseInt(val));
            }
        }

        List<Integer> days = new ArrayList<>();
        if (!StringUtils.isEmpty(trigger.getDays())) {
            for (String val : trigger.getDays().split(",")) {
                days.add(Integer.parseInt(val));
            }
        }

        List<Integer> weekNumbers = new ArrayList<>();
        if (!StringUtils.isEmpty(trigger.getWeekNumbers())) {
            for (String val : trigger.getWeekNumbers().split(",")) {
                weekNumbers.add(Integer.parseInt(val));
            }
        }

        List<Integer> months = new ArrayList<>();
        if (trigger.getMonths() != null)
            for (String val : trigger.getMonths().split(",")) {
                months.add(Integer.parseInt(val));
            }

        switch (trigger.getType()) {
            case EVERY_DAY:
                // Adds timeUnitsQty whole days, for example 2 turns Monday 09:00 into Wednesday
                // 09:00.
                newTriggersStartDate.add(Calendar.DAY_OF_MONTH, trigger.getTimeUnitsQty());
                break;
            case ONCE:
                // Only when nextStartDate is the day before startDate does the trigger jump to
                // startDate; otherwise it returns null and the trigger is never selected again.
                if (isPreviousDay(newTriggersStartDate.getTime(), trigger.getStartDate()))
                    newTriggersStartDate.setTime(trigger.getStartDate());
                else return null;
                break;
            case WEEK:
                // When the current weekday is at or past the largest selected one, the date moves
                // timeUnitsQty weeks ahead to the first listed day; otherwise it moves to the next
                // larger listed day in the same week. Example: days "2,4" with qty 1 go Monday to
                // Wednesday, then Wednesday to next Monday. Listed days must be ascending and
                // non-empty.
                int currentDayOfWeek = triggersStartDate.get(Calendar.DAY_OF_WEEK);
                if (currentDayOfWeek == Calendar.SATURDAY &&
                        !isPreviousDay(newTriggersStartDate.getTime(), trigger.getStartDate()) ||
                        currentDayOfWeek >= Collections.max(daysOfWeek)) {
                    newTriggersStartDate.add(Calendar.WEEK_OF_MONTH, trigger.getTimeUnitsQty());
                    newTriggersStartDate.set(Calendar.DAY_OF_WEEK, daysOfWeek.get(0));
                } else
                    newTriggersStartDate.set(Calendar.DAY_OF_WEEK, getCollectionsElementAfter(daysOfWeek, currentDayOfWeek));
                break;
            case MONTH_DAYS: {
                // Skipping to the end of a month outside the selected months does not count as a step
                int i = 0;
                // Walks one day at a time and stops at a listed day of a selected month, or at the
                // month's last day when LAST_VALUE is listed. Example: days "15", months "0,1",
                // from January 15 the walk stops at February 15.
                while (i < 366) {
                    newTriggersStartDate.add(Calendar.DAY_OF_MONTH, 1);
                    int currentDay = newTriggersStartDate.get(Calendar.DAY_OF_MONTH);
                    int currentMonth = newTriggersStartDate.get(Calendar.MONTH);
                    if (!months.contains(currentMonth)) {
                        // Jumping to the last day means the next add lands on the 1st of the
                        // following month.
                        newTriggersStartDate.set(Calendar.DAY_OF_MONTH, newTriggersStartDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                        continue;
                    }
                    if ((days.contains(currentDay) ||
                            currentDay == newTriggersStartDate.getActualMaximum(Calendar.DAY_OF_MONTH) &&
                                    days.contains(ScheduleTrigger.LAST_VALUE)) && months.contains(currentMonth))
                        break;
                    i++;
                }
                break;
            }
            case MONTH_EVERY_WEEK:
                // Week number here is a 7-day block counted from the 1st, not a calendar week: day
                // 15 gives (15-1)/7+1 = 3. If nothing matches within 366 days, the date 366 days
                // later is returned.
                for (int i = 0; i < 366; i++) {
                    newTriggersStartDate.add(Calendar.DAY_OF_MONTH, 1);
                    int weekNumber = (newTriggersStartDate.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
                    int dayOfWeek = newTriggersStartDate.get(Calendar.DAY_OF_WEEK);
                    int month = newTriggersStartDate.get(Calendar.MONTH);
                    if (daysOfWeek.contains(dayOfWeek) && (weekNumbers.contains(weekNumber)
                            || weekNumbers.contains(ScheduleTrigger.LAST_VALUE) && isLast(newTriggersStartDate))
                            && months.contains(month))
                        break;
                }
                break;
        }
        log.debug("Next start date calculated for trigger " + trigger + " " + newTriggersStartDate);
        return newTriggersStartDate.getTime();
    }

    /**
     * True when the same weekday one week later falls in another month, meaning this is the
     * month's last such weekday; for example, January 29 plus 7 days is February 5.
     */
    protected boolean isLast(Calendar day) {
        Calendar weekLater = Calendar.getInstance();
        weekLater.setTime(day.getTime());
        weekLater.add(Calendar.WEEK_OF_YEAR, 1);
        return weekLater.get(Calendar.MONTH) != day.get(Calendar.MONTH);
    }

    /**
     * Returns the first element greater than basicValue and wraps to the first element otherwise,
     * so the list must be ascending and non-empty.
     */
    protected int getCollectionsElementAfter(List<Integer> collection, int basicValue) {
        for (Integer i : collection)
            if (i > basicValue)
                return i;
        return collection.get(0);
    }

    /**
     * True when date2 falls on the calendar day after date1, whatever the times of day.
     */
    protected boolean isPreviousDay(Date date1, Date date2) {
        date1 = DateUtils.addDays(date1, 1);
        return DateUtils.isSameDay(date1, date2);
    }

    /**
     * The creator gets a short localized notice and an admin gets the stack trace with a link to
     * the task. An exception thrown here escapes the per-action catch and ends the trigger's
     * transaction without commit.
     */
    protected void workWithException(ScheduleTrigger trigger, ScheduleAction action, Exception ex) {
        User user = getUser(action.getCreatedBy());

        String message, body, bodyUser;
        // Without a creator language, the formatMessage and getMessage overloads without a locale
        // are used.
        if (user != null && user.getLanguage() != null) {
            Locale locale = LocaleProvider.get(user.getLanguage());
            message = messages.formatMessage(ScheduleTaskManager.class, "errorActionExecuted", locale,
                    trigger.getScheduleTask().getName(),
                    action.getName(),
                    action.getType().getName()
            );
            body = messages.formatMessage(ScheduleTaskManager.class, "actionNotExecuted", locale,
                    action.getName(),
                    action.getType().getName()
            );
            bodyUser = messages.getMessage(ScheduleTaskManager.class, "actionNotExecutedBody", locale);
        } else {
            message = messages.formatMessage(ScheduleTaskManager.class, "errorActionExecuted",
                    trigger.getScheduleTask().getName(),
                    action.getName(),
                    action.getType().getName()
            );
            body = messages.formatMessage(ScheduleTaskManager.class, "actionNotExecuted",
                    action.getName(),
                    action.getType().getName()
            );
            bodyUser = messages.getMessage(ScheduleTaskManager.class, "actionNotExecutedBody");
        }
        sendEmail(user, message, bodyUser);
        // With sendAllToAdmin set, the configured admin address is used; otherwise it is the
        // e-mail of the first user holding a role named Administrators.
        String adminEmail = emailerConfig.getSendAllToAdmin()
                ? emailerConfig.getAdminAddress()
                : getAdminUser().getEmail();
        if (StringUtils.isNotBlank(adminEmail))
            sendEmail(adminEmail, message,
                    "<html><body><p>" + ExceptionUtils.getStackTrace(ex) + "</p>" +
                    "<br><a href=" + makeLink(trigger.getScheduleTask()) + ">" + trigger.getScheduleTask().getName() +
                    "</a><body></html>");
        else {
            log.warn("Admin email is not specified. Error notification will not be sent.");
        }
        // This body has no HTML, so it is stored as-is with the error flag.
        createScheduleActionLog(action, body, true);
    }

    /**
     * Builds a web-app URL that opens the edit screen of this ScheduleTask, with its id in both
     * item and params, and passes it with the base URL to generateUrlByNumerator, whose return
     * value is used as the link.
     */
    protected String makeLink(ScheduleTask st) {
        return urlWorker.generateUrlByNumerator(globalConfig.getWebAppUrl(), globalConfig.getWebAppUrl() +
                "/open?screen=tm$ScheduleTask.edit&item=tm$ScheduleTask-" + st.getId().toString() +
                "&params=item:tm$ScheduleTask-" + st.getId().toString());
    }

    /**
     * Mail failures are only logged, so a notification problem never stops trigger processing.
     */
    protected void sendEmail(User user, String subject, String body) {
        try {
            thesisMailWorker.sendEmail(user, subject, body);
        } catch (Exception e) {
            log.error("Error sending email to user ", e);
        }
    }

    /**
     * The emailer bean is looked up by name, and the mail is queued asynchronously from the
     * configured sender address.
     */
    protected void sendEmail(String email, String subject, String body)  {
        EmailerAPI emailer = AppBeans.get("cuba_Emailer");
        try {
            emailer.sendEmailAsync(new EmailInfo(email, subject, emailerConfig.getFromAddress(), body));
        } catch (Exception e) {
            log.error("Error sending email to user ", e);
        }
    }

    /**
     * createdBy holds a login here; callers treat a null result as no matching user.
     */
    protected User getUser(String login) {
        return persistence.getEntityManager().createQuery(
                "select u from sec$User u " +
                        "   where u.login = :login", User.class)
                .setParameter("login", login)
                .getFirstResult();
    }

    /**
     * The where condition on r.name makes the left join act like an inner join; with several
     * administrators, any one of them may be returned.
     */
    protected User getAdminUser() {
        return persistence.getEntityManager().createQuery(
                "select ur.user from sec$UserRole ur left join ur.role r " +
                        "   where r.name='Administrators'", User.class)
                .getFirstResult();
    }

    /**
     * Success log, localized in the creator's language when one is known.
     */
    protected void createScheduleActionLog(ScheduleAction action) {
        String message;
        User user = getUser(action.getCreatedBy());
        if (user != null && user.getLanguage() != null) {
            message = messages.formatMessage(ScheduleTaskManager.class, "actionExecuted",
                    LocaleProvider.get(user.getLanguage()), action.getName(), action.getType().getName());
        } else {
            message = messages.formatMessage(ScheduleTaskManager.class, "actionExecuted", action.getName(), action.getType().getName());
        }
        createScheduleActionLog(action, message, false);
    }

    /**
     * Must run inside a transaction, because it both finds and persists entities through the
     * current entity manager.
     */
    protected void createScheduleActionLog(ScheduleAction action, String message, boolean isError) {
        EntityManager em = persistence.getEntityManager();
        ScheduleActionLog actionLog = metadata.create(ScheduleActionLog.class);
        actionLog.setLogDate(timeSource.currentTimestamp());
        // An HTML role table is rewritten as plain text after the default-locale roleErrorMsg, one
        // line per row. Splitting "<tr><td>U</td><td>R</td></tr>" on "<td>" gives parts 1 and 2 as
        // "U</td>" and "R</td></tr>", which become the line U - "R".
        if (message.contains("<html>")) {
            //parse html message
            StringBuilder msg = new StringBuilder(this.messages.getMessage(ScheduleTaskManager.class, "roleErrorMsg"));
            String[] messages = message.split("<td>");
            for (int i = 1; i < messages.length; i+=2) {
                msg.append("\n").append(messages[i].substring(0, messages[i].indexOf("<"))).append(" - ")
                        .append("\"").append(messages[i+1].substring(0, messages[i+1].indexOf("<"))).append("\" ");
            }
            actionLog.setMessage(msg.toString());
        } else
            actionLog.setMessage(message);
        // Re-found so the log refers to the action managed by this entity manager.
        action = em.find(ScheduleAction.class, action.getId());
        actionLog.setScheduleAction(action);
        actionLog.setError(isError);
        em.persist(actionLog);
    }

    /**
     * The decision is left entirely to the work calendar, so its settings define which days count
     * as work days.
     */
    protected boolean selectedDateIsWorkDay(Date selectedDate) {
        return workCalendarAPI.isDateWorkDay(selectedDate);
    }
}
