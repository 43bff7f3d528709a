/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.entity.ProcState;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessEngine;
import org.jbpm.api.ProcessInstance;
import org.jbpm.pvm.internal.processengine.JdbcStore;
import org.jbpm.pvm.internal.processengine.ProcessEngineImpl;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs card processes on the jBPM engine, which keeps its deployments and process instances in the jBPM tables
 * through the connection of the current transaction: a card's state is the comma-enclosed list of the
 * activities its process waits in (",A,B,").
 */
public class WfEngine implements WfEngineAPI, com.telsaria.workflow.core.jmx.WfEngineMBean {

    private static final Log log = LogFactory.getLog(WfEngine.class);

    @Inject
    protected Persistence persistence;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Resources resources;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    /**
     * The swimlanes of a process's initiator, whom the project's code reads as the card's initiator ("Initiator" of
     * the document processes, "10-Initiator" of the task process): the role a new card's creator fills.
     */
    protected static final List<String> INITIATOR_ROLE_CODES = List.of("Initiator", "10-Initiator");

    /**
     * The engine; each signal, WfEngine's own or one given straight to the engine (a resolution's
     * {@code ResolutionWorker}), moves the process's card, and an ended process notifies the card's roles of its end
     * state by the notification matrix and tells the {@link TaskFinishedListener}s.
     */
    protected final ProcessEngineImpl processEngine = new ProcessEngineImpl() {
        @Override
        public ProcessInstance signalExecutionById(String executionId, String signalName, Map<String, ?> parameters) {
            ProcessInstance instance = super.signalExecutionById(executionId, signalName, parameters);
            Transaction tx = persistence.getTransaction();
            try {
                Object cardId = instance.getVariable("cardId");
                Card card = cardId instanceof UUID ? persistence.getEntityManager().find(Card.class, (UUID) cardId) : null;
                if (card != null) {
                    moveCard(instance, card);
                    if (instance.isEnded()) {
                        AppBeans.<NotificationMatrixAPI>get(NotificationMatrixAPI.NAME).notifyByCard(card, instance.getName(), List.of());
                        for (TaskFinishedListener listener : taskFinishedListeners)
                            listener.onTaskFinished(card);
                    }
                }
                tx.commit();
            } finally {
                tx.end();
            }
            return instance;
        }
    };

    protected final List<Listener> listeners = new CopyOnWriteArrayList<>();
    protected final List<TaskFinishedListener> taskFinishedListeners = new CopyOnWriteArrayList<>();

    @PostConstruct
    protected void initProcessEngine() {
        processEngine.setStore(new JdbcStore(new JdbcStore.Connections() {
            @Override
            public <T> T inTransaction(JdbcStore.Work<T> work) {
                if (persistence.isInTransaction())
                    return run(work);
                return inNewTransaction(work);
            }

            @Override
            public <T> T inNewTransaction(JdbcStore.Work<T> work) {
                Transaction tx = persistence.createTransaction();
                try {
                    T result = run(work);
                    tx.commit();
                    return result;
                } finally {
                    tx.end();
                }
            }

            @Override
            public String[] entityReference(Object value) {
                return value instanceof com.telsaria.cuba.core.entity.Entity && ((com.telsaria.cuba.core.entity.Entity) value).getId() != null
                        ? new String[]{value.getClass().getName(), ((com.telsaria.cuba.core.entity.Entity) value).getId().toString()} : null;
            }

            @Override
            public Object findEntity(String className, String id) {
                Object key;
                try {
                    key = UUID.fromString(id);
                } catch (IllegalArgumentException e) {
                    key = id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id;
                }
                Object entityId = key;
                return inTransaction(connection -> {
                    try {
                        return persistence.getEntityManager().find(Class.forName(className), entityId);
                    } catch (ClassNotFoundException e) {
                        return null;
                    }
                });
            }

            private <T> T run(JdbcStore.Work<T> work) {
                Connection connection = persistence.getEntityManager().getConnection();
                try {
                    return work.run(connection);
                } catch (SQLException e) {
                    throw new RuntimeException("jBPM tables: " + e.getMessage(), e);
                }
            }
        }));
    }

    @Override
    public ProcessEngine getProcessEngine() {
        return processEngine;
    }

    @Override
    public Proc deployJpdlXml(String resourcePath, Proc proc) {
        String jpdl = resources.getResourceAsString(resourcePath);
        if (jpdl == null)
            throw new IllegalArgumentException("Resource not found: " + resourcePath);
        String name = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
        String deploymentId = processEngine.createDeployment().addResourceFromString(name, jpdl).deploy();
        List<ProcessDefinition> definitions = processEngine.createProcessDefinitionQuery().deploymentId(deploymentId).list();
        if (!definitions.isEmpty() && proc != null)
            proc.setJbpmProcessKey(definitions.get(0).getKey());
        return proc;
    }

    /**
     * Deploys {@code process/<name>/<name>.jpdl.xml} and makes or updates the process's {@code wf$Proc} row (by its
     * jBPM key): a new row takes the key as its code, {@code process.<name>} as its messages pack and the process's
     * caption from it; each swimlane of the process that has no role yet becomes one of its roles (visible, for one
     * user; the initiator's, {@link #INITIATOR_ROLE_CODES}, is the card creator's), named from the pack; each activity
     * but the start is one of its states ({@code states}, a comma-separated list, and a {@code wf$ProcState} named
     * from the pack where it has none yet).
     */
    @Override
    public String deployProcess(String name) {
        String path = "process/" + name + "/" + name + ".jpdl.xml";
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Proc deployed = deployJpdlXml(path, metadata.create(Proc.class));
            Proc proc = em.createQuery("select p from wf$Proc p where p.jbpmProcessKey = :key", Proc.class)
                    .setParameter("key", deployed.getJbpmProcessKey())
                    .getFirstResult();
            if (proc == null) {
                proc = deployed;
                proc.setCode(proc.getJbpmProcessKey());
                proc.setMessagesPack("process." + name);
                proc.setProcessPath("process/" + name);
                proc.setName(messages.getMessage(proc.getMessagesPack(), proc.getJbpmProcessKey()));
                proc.setRoles(new ArrayList<>());
                em.persist(proc);
            }
            Element root = Dom4j.readDocument(resources.getResourceAsString(path)).getRootElement();
            List<String> states = new ArrayList<>();
            for (Element activity : root.elements()) {
                if (activity.attributeValue("name") != null && !"swimlane".equals(activity.getName()) && !"start".equals(activity.getName()))
                    states.add(activity.attributeValue("name"));
            }
            proc.setStates(String.join(",", states));
            List<String> stored = em.createQuery("select s.name from wf$ProcState s where s.proc.id = :proc", String.class)
                    .setParameter("proc", proc.getId())
                    .getResultList();
            for (String state : states) {
                if (stored.contains(state))
                    continue;
                ProcState procState = metadata.create(ProcState.class);
                procState.setProc(proc);
                procState.setName(state);
                procState.setLocName(messages.getMessage(proc.getMessagesPack(), state));
                em.persist(procState);
            }
            int sortOrder = 0;
            for (Element swimlane : Dom4j.elements(root, "swimlane")) {
                String code = swimlane.attributeValue("name");
                sortOrder++;
                if (proc.getRoles().stream().anyMatch(role -> code.equals(role.getCode())))
                    continue;
                ProcRole role = metadata.create(ProcRole.class);
                role.setProc(proc);
                role.setCode(code);
                role.setName(messages.getMessage(proc.getMessagesPack(), code));
                role.setSortOrder(sortOrder);
                role.setMultiUser(false);
                role.setInvisible(false);
                role.setAssignToCreator(INITIATOR_ROLE_CODES.contains(code));
                em.persist(role);
                proc.getRoles().add(role);
            }
            tx.commit();
        } finally {
            tx.end();
        }
        return "Deployed " + path;
    }

    protected String stateOf(Execution instance) {
        Set<String> names = new TreeSet<>(instance.findActiveActivityNames());
        return names.isEmpty() ? null : "," + String.join(",", names) + ",";
    }

    @Override
    public Card startProcess(Card card) {
        Proc proc = card.getProc();
        if (proc == null || proc.getJbpmProcessKey() == null)
            throw new IllegalStateException("The card has no process to start");
        Map<String, Object> variables = new HashMap<>();
        if (card.getInitialProcessVariables() != null)
            variables.putAll(card.getInitialProcessVariables());
        variables.put("card", card);
        variables.put("cardId", card.getId());
        // joins the caller's transaction, else runs in its own; a card given detached (a task schedule's new task)
        // has its stored row take the instance and state
        Transaction tx = persistence.getTransaction();
        try {
            ProcessInstance instance = processEngine.startProcessInstanceByKey(proc.getJbpmProcessKey(), variables);
            card.setJbpmProcessId(instance.getId());
            card.setState(stateOf(instance));
            Card stored = persistence.getEntityManager().find(Card.class, card.getId());
            if (stored != null && stored != card) {
                stored.setJbpmProcessId(card.getJbpmProcessId());
                stored.setState(card.getState());
            }
            updateCardProc(card, true);
            tx.commit();
        } finally {
            tx.end();
        }
        return card;
    }

    /** The card's row of its process (wf$CardProc) follows the process: active while it runs, its state and instance. */
    protected void updateCardProc(Card card, boolean started) {
        if (card.getProc() == null || !persistence.isInTransaction())
            return;
        for (com.telsaria.workflow.core.entity.CardProc cp : persistence.getEntityManager().createQuery(
                "select cp from wf$CardProc cp where cp.card.id = :cardId and cp.proc.id = :procId",
                com.telsaria.workflow.core.entity.CardProc.class)
                .setParameter("cardId", card.getId()).setParameter("procId", card.getProc().getId()).getResultList()) {
            cp.setActive(card.getJbpmProcessId() != null);
            cp.setState(card.getState());
            if (card.getJbpmProcessId() != null)
                cp.setJbpmProcessId(card.getJbpmProcessId());
            if (started)
                cp.setStartCount((cp.getStartCount() == null ? 0 : cp.getStartCount()) + 1);
        }
    }

    @Override
    public void signalExecution(String executionId, String transition, Card card) {
        signalExecution(executionId, transition, card, null);
    }

    @Override
    public void signalExecution(String executionId, String transition, Card card, Map<String, ?> params) {
        ProcessInstance instance = processEngine.signalExecutionById(executionId, transition, params);
        if (card != null)
            moveCard(instance, card);
    }

    /** The card takes the process's new state: an ended process leaves it in the state of its end activity. */
    protected void moveCard(ProcessInstance instance, Card card) {
        card.setState(!instance.isEnded() ? stateOf(instance)
                : instance.getName() != null ? "," + instance.getName() + "," : card.getState());
        if (instance.isEnded())
            card.setJbpmProcessId(null);
        updateCardProc(card, false);
    }

    @Override
    public void finishAssignment(UUID assignmentId) {
        finishAssignment(assignmentId, null, null);
    }

    @Override
    public void finishAssignment(UUID assignmentId, String outcome, String comment) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Assignment assignment = em.find(Assignment.class, assignmentId);
            if (assignment == null)
                throw new IllegalArgumentException("Assignment not found: " + assignmentId);
            assignment.setFinished(timeSource.currentTimestamp());
            assignment.setOutcome(outcome);
            assignment.setComment(comment);
            Card card = assignment.getCard();
            ExecutionService es = processEngine.getExecutionService();
            Execution execution = assignment.getJbpmProcessId() != null ? es.findExecutionById(assignment.getJbpmProcessId()) : null;
            if (execution != null) {
                Execution active = execution.findActiveExecutionIn(assignment.getName());
                signalExecution(active != null ? active.getId() : execution.getId(), outcome, card,
                        Collections.singletonMap("assignment", assignment));
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void cancelProcess(Card card) {
        cancelProcessInternal(card, "Canceled");
        for (Listener listener : listeners)
            listener.onProcessCancel(card);
    }

    public void cancelProcessInternal(Card card, String state) {
        String jbpmId = card.getJbpmProcessId();
        if (jbpmId != null)
            processEngine.endProcessInstance(jbpmId, state);
        card.setJbpmProcessId(null);
        card.setState("," + state + ",");
        updateCardProc(card, false);
        // the open assignments of the ended process are closed
        for (Assignment assignment : persistence.getEntityManager().createQuery(
                "select a from wf$Assignment a where a.card.id = :cardId and a.finished is null", Assignment.class)
                .setParameter("cardId", card.getId()).getResultList())
            assignment.setFinished(timeSource.currentTimestamp());
    }

    @Override
    public List<Assignment> getUserAssignments(UUID userId, Card card) {
        return persistence.getEntityManager().createQuery(
                "select a from wf$Assignment a where a.user.id = :userId and a.card.id = :cardId and a.finished is null",
                Assignment.class)
                .setParameter("userId", userId)
                .setParameter("cardId", card.getId())
                .getResultList();
    }

    @Override
    public String migrateToLastProcessVersion(String jbpmProcessKey) {
        int count = processEngine.migrateToLastVersion(jbpmProcessKey);
        List<ProcessDefinition> definitions = processEngine.createProcessDefinitionQuery().processDefinitionKey(jbpmProcessKey).list();
        return "Executions of process '" + jbpmProcessKey + "' moved to "
                + (definitions.isEmpty() ? "no version" : definitions.get(definitions.size() - 1).getId()) + ": " + count;
    }

    @Override
    public ProcessDefinition getLastProcessDefinition(List<ProcessDefinition> definitions, String jbpmProcessKey) {
        return definitions.isEmpty() ? null : definitions.get(definitions.size() - 1);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void addListener(TaskFinishedListener listener) {
        taskFinishedListeners.add(listener);
    }
}
