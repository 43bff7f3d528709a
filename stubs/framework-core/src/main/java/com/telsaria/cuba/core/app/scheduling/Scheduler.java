/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.scheduling;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.ServerInfo;
import com.telsaria.cuba.core.app.scheduled.MethodParameterInfo;
import com.telsaria.cuba.core.entity.ScheduledExecution;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.entity.ScheduledTaskDefinedBy;
import com.telsaria.cuba.core.entity.SchedulingType;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.events.AppContextStartedEvent;
import com.telsaria.cuba.security.app.Authentication;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the active scheduled tasks ({@code sys$ScheduledTask} of kind BEAN) while the middleware runs. Once the
 * application has started it checks them every {@code cuba.schedulingInterval} ms on the middleware's task scheduler
 * (the bean {@code scheduler}), while {@code cuba.schedulingActive} is on ({@link SchedulingConfig}). A task is due:
 * PERIOD (also without a type): its period in seconds has passed since its last start (on the grid of its start date
 * where it has one); CRON: a time of its cron expression (seconds first) has come since its last start, looking back
 * no further than its time frame (seconds) or two checks; never before its start date. A due task gets its start
 * (time and server) recorded, then its bean's method is called with the task's parameters on the scheduler's pool,
 * in a session of the task's user (the system user where it names none). A singleton task does not start while its
 * last run still runs. A task that logs its start or finish keeps the run in {@code SYS_SCHEDULED_EXECUTION}. A task
 * whose bean, method or cron expression does not exist is logged once and skipped.
 */
@Component(Scheduler.NAME)
public class Scheduler {

    public static final String NAME = "cuba_Scheduler";

    private static final Log log = LogFactory.getLog(Scheduler.class);

    @Inject
    protected ApplicationContext context;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Authentication authentication;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected ServerInfo serverInfo;

    protected SchedulingConfig config;
    protected TaskScheduler taskScheduler;

    /** The tasks whose run has not finished yet. */
    protected final Set<UUID> running = ConcurrentHashMap.newKeySet();
    /** What was logged of the tasks that cannot run, so that each is logged once. */
    protected final Set<String> reported = ConcurrentHashMap.newKeySet();

    @Inject
    protected void setConfiguration(Configuration configuration) {
        config = configuration.getConfig(SchedulingConfig.class);
    }

    @EventListener(AppContextStartedEvent.class)
    public void start() {
        taskScheduler = context.getBean("scheduler", TaskScheduler.class);
        taskScheduler.scheduleWithFixedDelay(() -> {
            if (!config.getSchedulingActive())
                return;
            try {
                processScheduledTasks();
            } catch (RuntimeException e) {
                log.error("Unable to process the scheduled tasks", e);
            }
        }, Duration.ofMillis(config.getSchedulingInterval()));
    }

    /** Starts each active task that is due. */
    public void processScheduledTasks() {
        authentication.begin();
        try {
            List<ScheduledTask> tasks = persistence.callInTransaction(em -> em.createQuery(
                    "select t from sys$ScheduledTask t where t.active = true", ScheduledTask.class).getResultList());
            long now = timeSource.currentTimeMillis();
            for (ScheduledTask task : tasks) {
                if (task.getDefinedBy() != ScheduledTaskDefinedBy.BEAN
                        || BooleanUtils.isTrue(task.getSingleton()) && running.contains(task.getId())
                        || !isDue(task, now))
                    continue;
                Object bean;
                Method method;
                Object[] args;
                try {
                    bean = context.getBean(task.getBeanName());
                    List<MethodParameterInfo> params = task.getMethodParameters();
                    method = findMethod(bean, task.getMethodName(), params.size());
                    if (method == null) {
                        report(task, "no public method " + task.getMethodName() + " of " + params.size() + " parameters");
                        continue;
                    }
                    args = arguments(method, params);
                } catch (RuntimeException e) {
                    report(task, e.toString());
                    continue;
                }
                Date start = new Date(now);
                recordStart(task.getId(), start);
                running.add(task.getId());
                taskScheduler.schedule(() -> run(task, bean, method, args, start), start);
            }
        } finally {
            authentication.end();
        }
    }

    protected boolean isDue(ScheduledTask task, long now) {
        Date startDate = task.getStartDate();
        if (startDate != null && startDate.getTime() > now)
            return false;
        Long last = task.getLastStartTime() == null ? null : task.getLastStartTime().getTime();
        if (task.getSchedulingType() == SchedulingType.CRON) {
            CronExpression cron = cron(task);
            if (cron == null)
                return false;
            int timeFrame = task.getTimeFrame() == null ? 0 : task.getTimeFrame();
            long from = now - Math.max(timeFrame * 1000L, 2L * config.getSchedulingInterval());
            if (last != null)
                from = Math.max(from, last);
            if (startDate != null)
                from = Math.max(from, startDate.getTime() - 1);
            ZonedDateTime next = cron.next(ZonedDateTime.ofInstant(Instant.ofEpochMilli(from), ZoneId.systemDefault()));
            return next != null && next.toInstant().toEpochMilli() <= now;
        }
        if (task.getPeriod() == null || task.getPeriod() <= 0)
            return false;
        long period = task.getPeriod() * 1000L;
        if (startDate != null)
            return last == null || last < now - (now - startDate.getTime()) % period;
        return last == null || now - last >= period;
    }

    @Nullable
    protected CronExpression cron(ScheduledTask task) {
        if (StringUtils.isBlank(task.getCron()))
            return null;
        try {
            return CronExpression.parse(task.getCron().trim());
        } catch (IllegalArgumentException e) {
            report(task, "wrong cron expression " + task.getCron() + ": " + e.getMessage());
            return null;
        }
    }

    @Nullable
    protected Method findMethod(Object bean, String name, int parameterCount) {
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount)
                return method;
        }
        return null;
    }

    /** The parameters' values (kept as text; an empty one is null) converted to the method's parameter types. */
    protected Object[] arguments(Method method, List<MethodParameterInfo> params) {
        Object[] args = new Object[params.size()];
        for (int i = 0; i < args.length; i++) {
            Object value = params.get(i).getValue();
            if (value != null && !"".equals(value))
                args[i] = DefaultConversionService.getSharedInstance().convert(value, method.getParameterTypes()[i]);
        }
        return args;
    }

    protected void report(ScheduledTask task, String problem) {
        if (reported.add(task.getId() + problem))
            log.error("Scheduled task " + task.getBeanName() + "." + task.getMethodName() + " (" + task.getId()
                    + ") is skipped: " + problem);
    }

    protected void recordStart(UUID taskId, Date start) {
        persistence.runInTransaction(em -> {
            ScheduledTask task = em.find(ScheduledTask.class, taskId);
            task.setLastStartTime(start);
            task.setLastStartServer(serverInfo.getServerId());
        });
    }

    protected void run(ScheduledTask task, Object bean, Method method, Object[] args, Date start) {
        try {
            UUID executionId = BooleanUtils.isTrue(task.getLogStart()) ? logExecution(task, null, start, false, null) : null;
            String result;
            authentication.begin(StringUtils.trimToNull(task.getUserName()));
            try {
                Object value = method.invoke(bean, args);
                result = value == null ? null : value.toString();
            } catch (InvocationTargetException e) {
                log.error("Scheduled task " + task.getBeanName() + "." + task.getMethodName() + " failed", e.getCause());
                result = ExceptionUtils.getStackTrace(e.getCause());
            } finally {
                authentication.end();
            }
            if (BooleanUtils.isTrue(task.getLogFinish()))
                logExecution(task, executionId, start, true, result);
        } catch (Exception e) {
            log.error("Unable to run the scheduled task " + task.getBeanName() + "." + task.getMethodName(), e);
        } finally {
            running.remove(task.getId());
        }
    }

    /** Stores the run (with its finish and result once finished) and returns its id. */
    protected UUID logExecution(ScheduledTask task, @Nullable UUID executionId, Date start, boolean finished,
                                @Nullable String result) {
        return persistence.callInTransaction(em -> {
            ScheduledExecution execution = executionId == null ? null : em.find(ScheduledExecution.class, executionId);
            if (execution == null) {
                execution = new ScheduledExecution();
                execution.setTask(em.getReference(ScheduledTask.class, task.getId()));
                execution.setServer(serverInfo.getServerId());
                execution.setStartTime(start);
                em.persist(execution);
            }
            if (finished) {
                execution.setFinishTime(timeSource.currentTimestamp());
                execution.setResult(result);
            }
            return execution.getId();
        });
    }
}
