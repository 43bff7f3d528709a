/*
 * Turns the tasks of another datasource into Gantt chart rows. setTaskDataSource must supply a
 * Task datasource first. On each load, every task becomes a GanttChartTask under the same id,
 * carrying its name, progress, initiator, executors, an HTML tooltip, start and end times and a
 * CSS class for its state. Dates fall back step by step from actual values to planned ones,
 * process variables or the work calendar, and finally to the current time.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.enums.TaskState;
import com.telsaria.thesis.web.gui.components.gantt.entity.GanttChartTask;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WorkCalendarService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class GanttChartDataSource extends CollectionDatasourceImpl {
    protected UserSessionSource userSessionSource;
    protected DateFormat dateFormat;
    protected Messages messages;
    protected WorkCalendarService workCalendarService;
    protected TimeSource timeSource;
    protected WfService wfService;
    protected CollectionDatasource taskDataSource;

    public GanttChartDataSource() {
        this.userSessionSource = AppBeans.get(UserSessionSource.class);
        // The date format is taken once from the user's locale at construction and is used only
        // for the tooltip's planned finish, so that field shows a date without a time.
        this.dateFormat = new SimpleDateFormat(Datatypes.getFormatStringsNN(this.userSessionSource.getLocale()).getDateFormat());
        this.messages = AppBeans.get(Messages.class);
        this.workCalendarService = AppBeans.get(WorkCalendarService.class);
        this.timeSource = AppBeans.get(TimeSource.class);
        this.wfService = AppBeans.get(WfService.class);
    }

    @Override
    protected void loadData(Map params) {
        // Listeners on previous items are detached before clearing, so old rows stop notifying
        // this datasource.
        this.detachListener(this.data.values());
        this.data.clear();
        if (this.taskDataSource == null) {
            // Without a source task datasource, the data stays empty and no refresh event is
            // fired.
            return;
        }

        if (this.taskDataSource.size() == 0) {
            // An empty source yields one closed placeholder item under a null key instead of no
            // rows.
            this.data.put(null, this.buildEmptyItem());
        } else {
            for (Object id : this.taskDataSource.getItemIds()) {
                Task task = (Task) this.taskDataSource.getItem(id);
                Entity item = this.buildGanttItem(task);
                // Rows reuse the source datasource's ids, so one id looks up both the task and its
                // chart row.
                this.data.put(id, item);
                this.attachListener(item);
            }
        }

        this.fireCollectionChanged(Operation.REFRESH, Collections.<Entity>emptyList());
    }

    protected Entity buildGanttItem(Task task) {
        GanttChartTask item = new GanttChartTask();
        item.setName(StringUtils.isEmpty(task.getTaskName()) ? "" : task.getTaskName());
        item.setOpen(true);
        item.setCaptionType("Resource");
        item.setRelatedEntity(task);
        item.setCompletePercent(task.getPercentCompletion());
        item.setInitiatorName(this.getInitiator(task));
        item.setResourceName(this.getResource(task));
        item.setTooltip(this.getTooltip(task));
        item.setStartTs(this.getStartDate(task));
        item.setEndTs(this.getFinishDate(task));
        item.setStyleClass(this.getStyleClass(task));
        return item;
    }

    protected Entity buildEmptyItem() {
        GanttChartTask item = new GanttChartTask();
        item.setOpen(false);
        return item;
    }

    protected String getTooltip(Task task) {
        StringBuilder stringBuilder = new StringBuilder();
        // Text values are HTML-escaped because the tooltip is built as HTML; the percentage is a
        // number and is added as is.
        stringBuilder.append("<b>").append(StringEscapeUtils.escapeHtml(task.getInstanceName())).append("</b><br>");
        stringBuilder.append(this.getMessage("state")).append(":&nbsp<b>").append(StringEscapeUtils.escapeHtml(task.getLocState())).append("</b><br>");
        if (task.getFinishDatePlan() != null) {
            stringBuilder.append(this.getMessage("Task.finishDateTimePlan")).append(":&nbsp<b>").append(this.dateFormat.format(task.getFinishDatePlan())).append("</b><br>");
        }

        stringBuilder.append(this.getMessage("Task.percentCompletion")).append(":&nbsp<b>").append(task.getPercentCompletion()).append("</b><br>");
        stringBuilder.append(this.getMessage("exec")).append(":&nbsp<b>").append(StringEscapeUtils.escapeHtml(this.getResource(task))).append("</b>");
        return stringBuilder.toString();
    }

    protected String getStyleClass(Task task) {
        String state = task.getState();
        // Empty, New and DelayedStart states count as new, and Finished and Canceled as completed.
        // Any other state is overdue when the planned finish is at or before now, and otherwise
        // gets no class. For example, an active task whose planned finish equals the current
        // timestamp is overdue.
        if (!StringUtils.isEmpty(state) && !TaskState.New.getId().equals(state) && !TaskState.DelayedStart.getId().equals(state)) {
            if (!TaskState.Finished.getId().equals(state) && !TaskState.Canceled.getId().equals(state)) {
                Date dueDate = task.getFinishDateTimePlan();
                return dueDate != null && dueDate.compareTo(this.timeSource.currentTimestamp()) <= 0 ? "thesis-gantt-task-overdue" : "";
            } else {
                return "thesis-gantt-task-completed";
            }
        } else {
            return "thesis-gantt-task-new";
        }
    }

    protected Date getStartDate(Task task) {
        if (task.getStartDateTimeFact() != null) {
            return task.getStartDateTimeFact();
        } else {
            // Without an actual start, tasks with a process take the process variable "dueDate"
            // when present; every other task starts at the current time.
            if (task.getJbpmProcessId() != null) {
                Map<String, Object> variables = this.wfService.getProcessVariables(task);
                if (variables != null && variables.containsKey("dueDate") && variables.get("dueDate") != null) {
                    return (Date) variables.get("dueDate");
                }
            }

            return this.timeSource.currentTimestamp();
        }
    }

    protected Date getFinishDate(Task task) {
        // Tasks without a primary task fall back from the actual finish to the planned finish and
        // then to now.
        if (task.getPrimaryTask() == null) {
            if (task.getFinishDateTimeFact() != null) {
                return task.getFinishDateTimeFact();
            } else {
                return task.getFinishDateTimePlan() != null ? task.getFinishDateTimePlan() : this.timeSource.currentTimestamp();
            }
        } else {
            if (task.getFinishDateTimeFact() != null) {
                return task.getFinishDateTimeFact();
            } else if (task.getFinishDateTimePlan() != null) {
                return task.getFinishDateTimePlan();
            } else {
                // Tasks with a primary task and no finish dates end after their duration, added to
                // now through the work calendar in the task's time unit; duration 3 gives
                // addInterval(now, 3, unit). With no duration, they end now.
                return task.getDuration() != null ?
                        this.workCalendarService.addInterval(this.timeSource.currentTimestamp(), task.getDuration().intValue(), task.getTimeUnit()) :
                        this.timeSource.currentTimestamp();
            }
        }
    }

    protected String getResource(Task task) {
        String resource = task.getExecutorsString();
        return resource == null ? "" : resource;
    }

    protected String getInitiator(Task task) {
        return task.getInitiator() == null ? "" : task.getInitiator().getInstanceName();
    }

    protected String getMessage(String key) {
        // Uses the runtime class, so a subclass looks up keys in its own message pack.
        return this.messages.getMessage(this.getClass(), key);
    }

    public void setTaskDataSource(CollectionDatasource taskDataSource) {
        // Accepts only a datasource whose meta class maps to Task or a subclass, because loadData
        // casts each item to Task. Any other datasource throws IllegalArgumentException and leaves
        // the current source unchanged.
        if (!Task.class.isAssignableFrom(taskDataSource.getMetaClass().getJavaClass())) {
            throw new IllegalArgumentException("Illegal datasource metaclass.");
        } else {
            this.taskDataSource = taskDataSource;
        }
    }
}
