/*
 * Runs the pending mobile update-log tasks, usually from a scheduled job.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog;

public interface CardRefPropertyMobileClientUpdateLogManagerAPI {
    void processUpdateTasks();
}
