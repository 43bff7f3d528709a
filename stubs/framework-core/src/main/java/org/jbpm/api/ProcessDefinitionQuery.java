/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api;

import java.util.List;

/** A query of the deployed process definitions. */
public interface ProcessDefinitionQuery {

    ProcessDefinitionQuery processDefinitionKey(String key);

    ProcessDefinitionQuery processDefinitionId(String id);

    ProcessDefinitionQuery deploymentId(String deploymentId);

    List<ProcessDefinition> list();

    ProcessDefinition uniqueResult();
}
