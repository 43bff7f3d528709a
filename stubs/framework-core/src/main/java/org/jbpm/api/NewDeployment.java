/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api;

/** A deployment being put together: its resources, then {@link #deploy()}. */
public interface NewDeployment {

    NewDeployment setName(String name);

    NewDeployment addResourceFromString(String resourceName, String text);

    NewDeployment addResourceFromInputStream(String resourceName, java.io.InputStream in);

    String getId();

    /** Deploys the resources; a {@code *.jpdl.xml} one becomes a process definition. Returns the deployment id. */
    String deploy();
}
