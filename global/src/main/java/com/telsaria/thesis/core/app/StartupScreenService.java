/*
 * Declares the data behind a startup screen: a user caption, counts of overdue, in-work and
 * in-control tasks, last-month statistics, and task reminder data. The two nested classes are
 * Serializable holders that carry grouped counts back to callers in one object.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.global.TaskReminderData;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public interface StartupScreenService {
    String NAME = "tm_StartupScreenService";

    String getUserCaption();

    Integer getOverdueTaskCount();

    InWorkTaskInfo getInWorkTaskInfo();

    Integer getInControlTaskCount();

    TaskInfoLastMonth getLastMonthStatistics();

    TaskReminderData compileTaskReminderData(UUID uuid, View view);

    /**
     * This overload takes no arguments; the other overload takes an id and a View.
     */
    TaskReminderData compileTaskReminderData();

    /**
     * Holds completed-task counts for the period from periodStart to periodEnd. Every field is
     * boxed or a reference and stays null until its setter is called.
     */
    class TaskInfoLastMonth implements Serializable {
        /**
         * A fixed version id keeps serialized instances readable across builds, as long as the
         * fields stay compatible.
         */
        private static final long serialVersionUID = -8633593636272407458L;
        private Integer completedTasksCount;
        private Integer completedAndAcceptedByInitiatorTasksCount;
        private Date periodStart;
        private Date periodEnd;

        public Date getPeriodStart() {
            return periodStart;
        }

        public void setPeriodStart(Date periodStart) {
            this.periodStart = periodStart;
        }

        public Date getPeriodEnd() {
            return periodEnd;
        }

        public void setPeriodEnd(Date periodEnd) {
            this.periodEnd = periodEnd;
        }

        public Integer getCompletedTasksCount() {
            return completedTasksCount;
        }

        public void setCompletedTasksCount(Integer completedTasksCount) {
            this.completedTasksCount = completedTasksCount;
        }

        public Integer getCompletedAndAcceptedByInitiatorTasksCount() {
            return completedAndAcceptedByInitiatorTasksCount;
        }

        public void setCompletedAndAcceptedByInitiatorTasksCount(Integer completedAndAcceptedByInitiatorTasksCount) {
            this.completedAndAcceptedByInitiatorTasksCount = completedAndAcceptedByInitiatorTasksCount;
        }
    }

    /**
     * Holds the in-work task count and the in-work overdue count. Both are Integer and stay null
     * until set.
     */
    class InWorkTaskInfo implements Serializable {
        private static final long serialVersionUID = -6668060648147153292L;
        private Integer inWorkTasksCount;
        private Integer inWorkOverduedTasksCount;

        public Integer getInWorkTasksCount() {
            return inWorkTasksCount;
        }

        public void setInWorkTasksCount(Integer inWorkTasksCount) {
            this.inWorkTasksCount = inWorkTasksCount;
        }

        public Integer getInWorkOverduedTasksCount() {
            return inWorkOverduedTasksCount;
        }

        public void setInWorkOverduedTasksCount(Integer inWorkOverduedTasksCount) {
            this.inWorkOverduedTasksCount = inWorkOverduedTasksCount;
        }
    }
}
