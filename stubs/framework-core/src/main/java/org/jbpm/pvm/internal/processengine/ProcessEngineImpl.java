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

/** An engine that keeps deployments, definitions and executions in memory (they don't outlive the JVM). */
public class ProcessEngineImpl implements ProcessEngine, ExecutionService, RepositoryService {

    private final AtomicLong deploymentIds = new AtomicLong();
    private final Map<String, Map<String, String>> deployments = new ConcurrentHashMap<>();
    private final List<JpdlProcessDefinition> definitions = new ArrayList<>();
    private final Map<String, ExecutionImpl> executions = new ConcurrentHashMap<>();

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

            @Override
            public NewDeployment setName(String name) {
                return this;
            }

            @Override
            public NewDeployment addResourceFromString(String resourceName, String text) {
                resources.put(resourceName, text);
                return this;
            }

            @Override
            public String getId() {
                return id;
            }

            @Override
            public String deploy() {
                id = String.valueOf(deploymentIds.incrementAndGet());
                deployments.put(id, resources);
                for (Map.Entry<String, String> entry : resources.entrySet()) {
                    if (entry.getKey().endsWith(".jpdl.xml"))
                        addDefinition(entry.getValue(), id);
                }
                return id;
            }
        };
    }

    private synchronized void addDefinition(String jpdl, String deploymentId) {
        JpdlProcessDefinition probe = new JpdlProcessDefinition(jpdl, 0, deploymentId);
        int version = 1 + (int) definitions.stream().filter(d -> d.getKey().equals(probe.getKey())).count();
        definitions.add(new JpdlProcessDefinition(jpdl, version, deploymentId));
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
        Map<String, String> resources = deployments.get(deploymentId);
        return resources != null ? resources.keySet() : java.util.Collections.emptySet();
    }

    @Override
    public InputStream getResourceAsStream(String deploymentId, String resourceName) {
        Map<String, String> resources = deployments.get(deploymentId);
        String text = resources != null ? resources.get(resourceName) : null;
        return text != null ? new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) : null;
    }

    @Override
    public synchronized void deleteDeploymentCascade(String deploymentId) {
        deployments.remove(deploymentId);
        definitions.removeIf(d -> deploymentId.equals(d.getDeploymentId()));
    }

    // ---- executions

    private JpdlProcessDefinition definition(String id) {
        synchronized (this) {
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
        ExecutionImpl execution = executions.get(executionId);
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
        return processInstanceId != null ? executions.get(processInstanceId) : null;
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
    }

    @Override
    public void setVariables(String executionId, Map<String, ?> variables) {
        variables.forEach((k, v) -> setVariable(executionId, k, v));
    }

    @Override
    public void endProcessInstance(String processInstanceId, String state) {
        ExecutionImpl execution = executions.get(processInstanceId);
        if (execution != null)
            execution.end(state);
    }

    @Override
    public void deleteProcessInstanceCascade(String processInstanceId) {
        executions.remove(processInstanceId);
    }
}
