/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.pvm.internal.processengine;

import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.NewDeployment;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessDefinitionQuery;
import org.jbpm.api.ProcessEngine;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.RepositoryService;
import org.jbpm.jpdl.internal.model.JpdlProcessDefinition;
import org.jbpm.pvm.internal.model.ExecutionImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * An engine that keeps deployments, definitions and executions in memory and, once it has a {@link JdbcStore},
 * also in the jBPM tables: deployments are read from there on first use and written on deploy, a process
 * instance's row is written when it starts, moves or ends, and read again whenever it is looked up (so a change
 * of its process definition made with SQL counts), its variables with it.
 */
public class ProcessEngineImpl implements ProcessEngine, ExecutionService, RepositoryService {

    private final AtomicLong deploymentIds = new AtomicLong();
    private final Map<String, Map<String, String>> deployments = new ConcurrentHashMap<>();
    private final List<JpdlProcessDefinition> definitions = new ArrayList<>();
    private final Map<String, ExecutionImpl> executions = new ConcurrentHashMap<>();
    /**
     * With no store set, deployments, definitions and process instances live only in these
     * in-memory fields and are lost with the engine, unlike jBPM 4, which keeps them in its
     * database tables through Hibernate.
     */
    private volatile JdbcStore store;
    private boolean loaded;

    public void setStore(JdbcStore store) {
        this.store = store;
    }

    /** Reads the stored deployments, once. */
    private synchronized void ensureLoaded() {
        if (store == null || loaded)
            return;
        loaded = true;
        for (JdbcStore.Deployment deployment : store.loadDeployments()) {
            deployments.put(deployment.id, deployment.resources);
            for (Map.Entry<String, String> entry : deployment.resources.entrySet()) {
                if (!entry.getKey().endsWith(".jpdl.xml"))
                    continue;
                JpdlProcessDefinition probe = new JpdlProcessDefinition(entry.getValue(), 0, deployment.id);
                Integer version = deployment.versions.get(probe.getName());
                definitions.add(new JpdlProcessDefinition(entry.getValue(), version != null ? version : nextVersion(probe.getKey()), deployment.id));
            }
        }
    }

    private int nextVersion(String key) {
        return 1 + definitions.stream().filter(d -> d.getKey().equals(key)).mapToInt(JpdlProcessDefinition::getVersion).max().orElse(0);
    }

    private void save(ExecutionImpl execution) {
        if (store == null)
            return;
        store.saveExecution(execution.getId(), execution.getProcessDefinition().getKey(), execution.getProcessDefinitionId(),
                execution.getActivityName(), execution.getState(), execution.isEnded());
        if (!execution.isEnded())
            store.saveVariables(execution.getId(), execution.getVariables());
    }

    /** The process instance, as its stored row (where there is one) says. */
    private ExecutionImpl instance(String id) {
        ExecutionImpl execution = executions.get(id);
        if (store == null || execution != null && execution.isEnded())
            return execution;
        JdbcStore.ExecutionRow row = store.loadExecution(id);
        if (row == null)
            return execution;
        JpdlProcessDefinition definition = definition(row.processDefinitionId);
        if (execution == null) {
            execution = new ExecutionImpl(id, definition);
            store.loadVariables(id).forEach(execution::setVariable);
            executions.put(id, execution);
        }
        execution.restore(definition, row.activityName, row.state);
        return execution;
    }

    /** Moves the running instances of the process key to its last definition; how many moved. */
    public int migrateToLastVersion(String key) {
        List<ProcessDefinition> list = createProcessDefinitionQuery().processDefinitionKey(key).list();
        if (list.isEmpty())
            return 0;
        JpdlProcessDefinition last = (JpdlProcessDefinition) list.get(list.size() - 1);
        int count = store != null ? store.moveExecutions(key, last.getId()) : 0;
        for (ExecutionImpl execution : executions.values()) {
            if (execution.getProcessDefinition().getKey().equals(key) && !execution.isEnded()) {
                execution.restore(last, execution.getActivityName(), execution.getState());
                if (store == null)
                    count++;
            }
        }
        return count;
    }

    @Override
    public ExecutionService getExecutionService() {
        return this;
    }

    @Override
    public RepositoryService getRepositoryService() {
        return this;
    }

    // ---- repository

    @Override
    public NewDeployment createDeployment() {
        return new NewDeployment() {
            private final Map<String, String> resources = new LinkedHashMap<>();
            private String id;
            private String name;

            @Override
            public NewDeployment setName(String name) {
                this.name = name;
                return this;
            }

            @Override
            public NewDeployment addResourceFromString(String resourceName, String text) {
                resources.put(resourceName, text);
                return this;
            }

            @Override
            public NewDeployment addResourceFromInputStream(String resourceName, InputStream in) {
                try {
                    return addResourceFromString(resourceName, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public String getId() {
                return id;
            }

            @Override
            public String deploy() {
                synchronized (ProcessEngineImpl.this) {
                    ensureLoaded();
                    List<String[]> parsed = new ArrayList<>();
                    for (Map.Entry<String, String> entry : resources.entrySet()) {
                        if (!entry.getKey().endsWith(".jpdl.xml"))
                            continue;
                        JpdlProcessDefinition probe = new JpdlProcessDefinition(entry.getValue(), 0, null);
                        int version = nextVersion(probe.getKey())
                                + (int) parsed.stream().filter(p -> p[1].equals(probe.getKey())).count();
                        parsed.add(new String[]{probe.getName(), probe.getKey(), String.valueOf(version), entry.getValue()});
                    }
                    id = store != null ? store.insertDeployment(name, resources, parsed)
                            : String.valueOf(deploymentIds.incrementAndGet());
                    deployments.put(id, resources);
                    for (String[] definition : parsed)
                        definitions.add(new JpdlProcessDefinition(definition[3], Integer.parseInt(definition[2]), id));
                    return id;
                }
            }
        };
    }

    @Override
    public ProcessDefinitionQuery createProcessDefinitionQuery() {
        return new ProcessDefinitionQuery() {
            private String key;
            private String id;
            private String deploymentId;

            @Override
            public ProcessDefinitionQuery processDefinitionKey(String key) {
                this.key = key;
                return this;
            }

            @Override
            public ProcessDefinitionQuery processDefinitionId(String id) {
                this.id = id;
                return this;
            }

            @Override
            public ProcessDefinitionQuery deploymentId(String deploymentId) {
                this.deploymentId = deploymentId;
                return this;
            }

            @Override
            public List<ProcessDefinition> list() {
                synchronized (ProcessEngineImpl.this) {
                    ensureLoaded();
                    return definitions.stream()
                            .filter(d -> key == null || key.equals(d.getKey()))
                            .filter(d -> id == null || id.equals(d.getId()))
                            .filter(d -> deploymentId == null || deploymentId.equals(d.getDeploymentId()))
                            .sorted(Comparator.comparingInt(JpdlProcessDefinition::getVersion))
                            .collect(Collectors.toList());
                }
            }

            @Override
            public ProcessDefinition uniqueResult() {
                List<ProcessDefinition> list = list();
                if (list.size() > 1)
                    throw new IllegalStateException("More than one process definition found");
                return list.isEmpty() ? null : list.get(0);
            }
        };
    }

    @Override
    public Set<String> getResourceNames(String deploymentId) {
        ensureLoaded();
        Map<String, String> resources = deployments.get(deploymentId);
        return resources != null ? resources.keySet() : java.util.Collections.emptySet();
    }

    @Override
    public InputStream getResourceAsStream(String deploymentId, String resourceName) {
        ensureLoaded();
        Map<String, String> resources = deployments.get(deploymentId);
        String text = resources != null ? resources.get(resourceName) : null;
        return text != null ? new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) : null;
    }

    // ---- executions

    private JpdlProcessDefinition definition(String id) {
        synchronized (this) {
            ensureLoaded();
            for (JpdlProcessDefinition d : definitions) {
                if (d.getId().equals(id))
                    return d;
            }
        }
        throw new IllegalArgumentException("No process definition " + id);
    }

    @Override
    public ProcessInstance startProcessInstanceById(String processDefinitionId, Map<String, ?> variables) {
        ExecutionImpl execution = new ExecutionImpl(definition(processDefinitionId), null);
        executions.put(execution.getId(), execution);
        if (variables != null)
            variables.forEach(execution::setVariable);
        execution.enter(execution.getProcessDefinition().getInitial());
        save(execution);
        return execution;
    }

    @Override
    public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, ?> variables) {
        List<ProcessDefinition> list = createProcessDefinitionQuery().processDefinitionKey(processDefinitionKey).list();
        if (list.isEmpty())
            throw new IllegalArgumentException("No process definition with key " + processDefinitionKey);
        return startProcessInstanceById(list.get(list.size() - 1).getId(), variables);
    }

    @Override
    public Execution findExecutionById(String executionId) {
        if (executionId == null)
            return null;
        ExecutionImpl execution = instance(executionId);
        if (execution != null)
            return execution;
        for (ExecutionImpl root : executions.values()) {
            Execution found = find(root, executionId);
            if (found != null)
                return found;
        }
        return null;
    }

    private Execution find(ExecutionImpl execution, String id) {
        if (execution.getId().equals(id))
            return execution;
        for (ExecutionImpl child : execution.getExecutions()) {
            Execution found = find(child, id);
            if (found != null)
                return found;
        }
        return null;
    }

    @Override
    public ProcessInstance findProcessInstanceById(String processInstanceId) {
        return processInstanceId != null ? instance(processInstanceId) : null;
    }

    @Override
    public ProcessInstance signalExecutionById(String executionId) {
        return signalExecutionById(executionId, null, null);
    }

    @Override
    public ProcessInstance signalExecutionById(String executionId, String signalName) {
        return signalExecutionById(executionId, signalName, null);
    }

    @Override
    public ProcessInstance signalExecutionById(String executionId, String signalName, Map<String, ?> parameters) {
        ExecutionImpl execution = (ExecutionImpl) findExecutionById(executionId);
        if (execution == null)
            throw new IllegalArgumentException("No execution " + executionId);
        execution.signal(signalName, parameters);
        save(execution.getProcessInstance());
        return execution.getProcessInstance();
    }

    @Override
    public Object getVariable(String executionId, String variableName) {
        Execution execution = findExecutionById(executionId);
        return execution != null ? execution.getVariable(variableName) : null;
    }

    @Override
    public Map<String, Object> getVariables(String executionId, Set<String> variableNames) {
        Map<String, Object> result = new HashMap<>();
        for (String name : variableNames)
            result.put(name, getVariable(executionId, name));
        return result;
    }

    @Override
    public Set<String> getVariableNames(String executionId) {
        ExecutionImpl execution = (ExecutionImpl) findExecutionById(executionId);
        return execution != null ? execution.getVariables().keySet() : java.util.Collections.emptySet();
    }

    @Override
    public void setVariable(String executionId, String name, Object value) {
        ExecutionImpl execution = (ExecutionImpl) findExecutionById(executionId);
        if (execution == null)
            throw new IllegalArgumentException("No execution " + executionId);
        execution.setVariable(name, value);
        save(execution.getProcessInstance());
    }

    @Override
    public void setVariables(String executionId, Map<String, ?> variables) {
        variables.forEach((k, v) -> setVariable(executionId, k, v));
    }

    @Override
    public void endProcessInstance(String processInstanceId, String state) {
        ExecutionImpl execution = instance(processInstanceId);
        if (execution != null) {
            execution.end(state);
            if (store != null)
                store.deleteExecution(processInstanceId);
        }
    }
}
