/*
 * Declares the bean name and the four document and contract maintenance tasks the scheduler
 * exposes.
 */
package com.telsaria.thesis.core.app;

public interface DocSchedulerMBean {
    String NAME = "df_DocScheduler";

    void checkOverdueDocs();

    void checkOverdueDocsByScheduler();

    void notifyUsersAboutContractLiability();

    void clearResolutionCreatedCardInfo();
}
