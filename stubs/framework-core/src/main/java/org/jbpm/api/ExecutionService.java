/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api;

import java.util.Map;
import java.util.Set;

/** Starts, finds and signals process executions. */
public interface ExecutionService {

    ProcessInstance startProcessInstanceById(String processDefinitionId, Map<String, ?> variables);

    ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, ?> variables);

    Execution findExecutionById(String executionId);

    ProcessInstance findProcessInstanceById(String processInstanceId);

    ProcessInstance signalExecutionById(String executionId);

    ProcessInstance signalExecutionById(String executionId, String signalName);

    ProcessInstance signalExecutionById(String executionId, String signalName, Map<String, ?> parameters);

    Object getVariable(String executionId, String variableName);

    Map<String, Object> getVariables(String executionId, Set<String> variableNames);

    Set<String> getVariableNames(String executionId);

    void setVariable(String executionId, String name, Object value);

    void setVariables(String executionId, Map<String, ?> variables);

    void endProcessInstance(String processInstanceId, String state);
}
