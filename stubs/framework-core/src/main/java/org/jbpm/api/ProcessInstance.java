/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api;

/** The root execution of a process. */
public interface ProcessInstance extends Execution {
}
