/*
 * Contract for the periodic overdue transfer-log check.
 */
package com.telsaria.thesis.core.app;

public interface OfficeFileTransferLogSchedulerAPI {

    void scheduledCheckTransferLogs();

}
