/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.TimerEntity;
import com.telsaria.workflow.core.timer.TimerAction;
import com.telsaria.workflow.core.timer.TimerActionContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.api.Execution;
import org.jbpm.api.activity.ActivityExecution;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Timers of process executions kept as {@code wf$Timer} rows. {@link #processTimers()} (a scheduled task, see
 * the deployer's {@code workflow_TimerManager.processTimers}) runs the action of each timer come due, each in
 * its own transaction, and removes the timer.
 */
@Component(TimerManager.NAME)
public class TimerManagerBean implements TimerManager {

    private static final Log log = LogFactory.getLog(TimerManagerBean.class);

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Scripting scripting;

    @Override
    public void addTimer(Card card, Execution execution, Date dueDate, Class<?> factoryClass, Class<?> actionClass,
                         Map<String, String> params) {
        try (Transaction tx = persistence.getTransaction()) {
            TimerEntity timer = metadata.create(TimerEntity.class);
            timer.setCard(card);
            timer.setJbpmExecutionId(execution.getId());
            timer.setActivity(activityOf(execution));
            timer.setDueDate(dueDate);
            timer.setFactoryClass(factoryClass != null ? factoryClass.getName() : null);
            timer.setActionClass(actionClass.getName());
            timer.setActionParams(write(params));
            persistence.getEntityManager().persist(timer);
            tx.commit();
        }
    }

    protected String activityOf(Execution execution) {
        return execution instanceof ActivityExecution ? ((ActivityExecution) execution).getActivityName() : execution.getName();
    }

    /** Removes the timers of the execution in the assignment's activity. */
    @Override
    public void removeTimers(Execution execution, Assignment assignment) {
        remove("delete from wf$Timer t where t.jbpmExecutionId = :execution and t.activity = :activity",
                execution.getId(), assignment.getName());
    }

    @Override
    public void removeTimers(Execution execution) {
        if (execution != null)
            remove("delete from wf$Timer t where t.jbpmExecutionId = :execution", execution.getId(), null);
    }

    protected void remove(String jpql, String executionId, String activity) {
        try (Transaction tx = persistence.getTransaction()) {
            com.telsaria.cuba.core.Query query = persistence.getEntityManager().createQuery(jpql)
                    .setParameter("execution", executionId);
            if (activity != null)
                query.setParameter("activity", activity);
            query.executeUpdate();
            tx.commit();
        }
    }

    /** Runs the actions of the timers come due; a failing action is logged and its timer kept. */
    public void processTimers() {
        List<TimerEntity> timers;
        try (Transaction tx = persistence.createTransaction()) {
            timers = persistence.getEntityManager().createQuery(
                    "select t from wf$Timer t where t.dueDate <= :now order by t.dueDate", TimerEntity.class)
                    .setParameter("now", timeSource.currentTimestamp())
                    .getResultList();
            for (TimerEntity timer : timers) {
                if (timer.getCard() != null)
                    timer.getCard().getId();
            }
            tx.commit();
        }
        for (TimerEntity timer : timers) {
            try {
                fire(timer);
            } catch (RuntimeException e) {
                log.error("Timer " + timer.getId() + " (" + timer.getActionClass() + ") failed", e);
            }
        }
    }

    protected void fire(TimerEntity timer) {
        Class<?> actionClass = scripting.loadClass(timer.getActionClass());
        if (actionClass == null)
            throw new IllegalStateException("Timer action class not found: " + timer.getActionClass());
        TimerAction action;
        try {
            action = (TimerAction) actionClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create the timer action " + timer.getActionClass(), e);
        }
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            TimerEntity stored = em.find(TimerEntity.class, timer.getId());
            if (stored == null)
                return;
            action.execute(new TimerActionContext(stored.getCard(), stored.getJbpmExecutionId(), stored.getDueDate(),
                    read(stored.getActionParams())));
            em.remove(stored);
            tx.commit();
        }
    }

    protected static String write(Map<String, String> params) {
        Properties properties = new Properties();
        if (params != null)
            properties.putAll(params);
        StringWriter writer = new StringWriter();
        try {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    protected static Map<String, String> read(String text) {
        Properties properties = new Properties();
        if (text != null) {
            try {
                properties.load(new StringReader(text));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Map<String, String> params = new HashMap<>();
        for (String name : properties.stringPropertyNames())
            params.put(name, properties.getProperty(name));
        return params;
    }
}
