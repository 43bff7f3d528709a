/*
 * Declares the task module deployer's bean name and its management operations.
 */
package com.telsaria.thesis.core.app;

public interface TaskmanDeployerMBean {

    String NAME = "tm_TaskmanDeployer";

    String deployProcess();

    String createCompactSearchFolders();

    String initDefault(String password);
}
