/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api;

/** A deployed version of a process: id is {@code <key>-<version>}. */
public interface ProcessDefinition {

    String getId();

    String getKey();

    String getName();

    int getVersion();

    String getDeploymentId();
}
