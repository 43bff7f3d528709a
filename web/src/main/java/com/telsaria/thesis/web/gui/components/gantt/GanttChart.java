package com.telsaria.thesis.web.gui.components.gantt;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.web.gui.components.gantt.entity.GanttChartTask;

/**
 * A Gantt chart of tasks: a row per {@link GanttChartTask} of its datasource with the task's name,
 * the optional resource, initiator, start and end columns, and a bar from the start to the end
 * filled by the completion percent. A click on a task's name goes to the task click listener.
 */
public interface GanttChart extends Component, Component.BelongToFrame {

    String NAME = "ganttChart";

    /** Called with the row whose task was clicked. */
    @FunctionalInterface
    interface TaskClickListener {
        void taskClicked(GanttChartTask taskItem);
    }

    void setDatasource(CollectionDatasource datasource);

    CollectionDatasource getDatasource();

    void setShowResource(boolean showResource);

    void setShowInitiator(boolean showInitiator);

    void setShowStartDate(boolean showStartDate);

    void setShowEndDate(boolean showEndDate);

    /** The pattern dates are shown with (SimpleDateFormat). */
    void setDateFormat(String dateFormat);

    void setTaskClickListener(TaskClickListener listener);

    /** Draws the rows again from the datasource. */
    void repaint();
}
