/* Stand-in for the framework (reports): the management interface of the office integration, written from the project's callers. */
package com.telsaria.reports.libintegration;

/** The office processes used to work with documents. */
public interface CubaOfficeIntegrationMBean {

    int getTimeoutInSeconds();

    /** Stops the office processes and forgets their connections; the next task starts them again. */
    void hardReloadAccessPorts();
}
