/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api.model;

/** A transition between two activities. */
public interface Transition {

    String getName();

    Activity getSource();

    Activity getDestination();
}
