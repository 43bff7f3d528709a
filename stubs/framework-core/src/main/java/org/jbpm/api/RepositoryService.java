/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api;

import java.io.InputStream;
import java.util.Set;

/** The deployments and their process definitions. */
public interface RepositoryService {

    NewDeployment createDeployment();

    ProcessDefinitionQuery createProcessDefinitionQuery();

    Set<String> getResourceNames(String deploymentId);

    InputStream getResourceAsStream(String deploymentId, String resourceName);
}
