/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.jmx;

/** JMX operations of the process engine. */
public interface WfEngineMBean {

    String NAME = "workflow_WfEngineMBean";

    /** Deploys the process from {@code process/<name>/<name>.jpdl.xml}; returns a report. */
    String deployProcess(String name);
}
