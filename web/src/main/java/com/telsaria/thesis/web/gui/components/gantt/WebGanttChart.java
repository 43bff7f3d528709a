/*
 * A Vaadin vertical layout showing GanttChartTask items as rows, each with a name link, optional
 * columns and a bar on a shared time line. Every setter that changes what is drawn stores the
 * value and calls repaint. setDatasource moves the change listener, so only the current datasource
 * triggers repaints. repaint rebuilds from scratch: it gathers the task rows and widens one range
 * over all their dates, snapped to whole days. It then builds each row through createRow and
 * createBar against that range and ends with a filler. Bars are scaled to a fixed 400-pixel time
 * line, so their pixel sizes depend on the whole set of rows.
 */
package com.telsaria.thesis.web.gui.components.gantt;

import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.telsaria.thesis.web.gui.components.gantt.entity.GanttChartTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The web Gantt chart: a Vaadin vertical layout of rows (name link, the chosen columns and the
 * task's bar), drawn again whenever its datasource changes. The bars are placed on one time line
 * from the earliest start to the latest end of the rows.
 */
public class WebGanttChart extends WebAbstractComponent<com.vaadin.ui.VerticalLayout> implements GanttChart {

    /**
     * Width of every row's time line; bar offsets and widths are fractions of it.
     */
    protected static final int BAR_WIDTH_PX = 400;
    /**
     * A fixed 24 hours, added to a day's start to reach the next one.
     */
    protected static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** The chart's layout, with the styles of its rows and bars (gantt.css beside this class). */
    @com.vaadin.annotations.StyleSheet("gantt.css")
    public static class GanttLayout extends com.vaadin.ui.VerticalLayout {
    }

    /**
     * May be null; repaint then draws only the filler.
     */
    protected CollectionDatasource datasource;
    protected boolean showResource = true;
    protected boolean showInitiator = true;
    protected boolean showStartDate = true;
    protected boolean showEndDate = true;
    protected String dateFormat = "dd.MM.yyyy";
    protected TaskClickListener taskClickListener;
    /**
     * Kept as one instance, so the same listener object can be removed when the datasource
     * changes.
     */
    private final CollectionDatasource.CollectionChangeListener collectionChangeListener = e -> repaint();

    public WebGanttChart() {
        component = new GanttLayout();
        component.setMargin(false);
        component.setSpacing(false);
        component.addStyleName("thesis-gantt-chart");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setDatasource(CollectionDatasource datasource) {
        // Detaching first stops an old datasource from repainting this chart.
        if (this.datasource != null) {
            this.datasource.removeCollectionChangeListener(collectionChangeListener);
        }
        this.datasource = datasource;
        if (datasource != null) {
            datasource.addCollectionChangeListener(collectionChangeListener);
        }
        // Repaints at once, so setting null empties the chart.
        repaint();
    }

    @Override
    public CollectionDatasource getDatasource() {
        return datasource;
    }

    @Override
    public void setShowResource(boolean showResource) {
        this.showResource = showResource;
        repaint();
    }

    @Override
    public void setShowInitiator(boolean showInitiator) {
        this.showInitiator = showInitiator;
        repaint();
    }

    @Override
    public void setShowStartDate(boolean showStartDate) {
        this.showStartDate = showStartDate;
        repaint();
    }

    @Override
    public void setShowEndDate(boolean showEndDate) {
        this.showEndDate = showEndDate;
        repaint();
    }

    @Override
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        repaint();
    }

    @Override
    public void setTaskClickListener(TaskClickListener listener) {
        // No repaint is needed, because each name button reads this field at click time.
        this.taskClickListener = listener;
    }

    @Override
    public void repaint() {
        component.removeAllComponents();
        List<GanttChartTask> rows = new ArrayList<>();
        if (datasource != null) {
            for (Object item : datasource.getItems()) {
                // Items of other types are skipped silently.
                if (item instanceof GanttChartTask) {
                    rows.add((GanttChartTask) item);
                }
            }
        }
        // Sentinels: if no row has a date, from stays above to, the day snapping is skipped, and
        // createBar draws every timeline empty.
        long from = Long.MAX_VALUE;
        long to = Long.MIN_VALUE;
        for (GanttChartTask row : rows) {
            if (row.getStartTs() != null) {
                // Start and end dates each widen both bounds, so a row with only one date, or with
                // its end before its start, still counts.
                from = Math.min(from, row.getStartTs().getTime());
                to = Math.max(to, row.getStartTs().getTime());
            }
            if (row.getEndTs() != null) {
                from = Math.min(from, row.getEndTs().getTime());
                to = Math.max(to, row.getEndTs().getTime());
            }
        }
        // the time line goes by whole days: from the first day's start to the last day's end
        if (from <= to) {
            from = dayStart(from);
            // For example, the earliest moment at 14:00 on one day and the latest at 09:00 two
            // days later give from at that first midnight and to three midnights later, a 3-day
            // span.
            to = dayStart(to) + DAY_MS;
        }
        for (GanttChartTask row : rows) {
            component.addComponent(createRow(row, from, to));
        }
        // the rows stand at the top at their own heights where the chart is higher than they are
        com.vaadin.ui.Label rest = new com.vaadin.ui.Label();
        component.addComponent(rest);
        component.setExpandRatio(rest, 1);
    }

    /**
     * Each column has a fixed width (name 220, names 160, dates 90 pixels), so cells line up
     * across rows; the bar always comes last.
     */
    protected com.vaadin.ui.Component createRow(GanttChartTask row, long from, long to) {
        com.vaadin.ui.HorizontalLayout line = new com.vaadin.ui.HorizontalLayout();
        line.setSpacing(true);
        line.addStyleName("thesis-gantt-row");
        if (row.getStyleClass() != null) {
            line.addStyleName(row.getStyleClass());
        }
        com.vaadin.ui.Button name = new com.vaadin.ui.Button(row.getName());
        name.addStyleName("link");
        // The tooltip is rendered as HTML, on the name here and again on the bar.
        name.setDescription(row.getTooltip(), com.vaadin.shared.ui.ContentMode.HTML);
        name.setWidth("220px");
        name.addClickListener(e -> {
            // Clicks are ignored unless a listener is set and the row has a related entity.
            if (taskClickListener != null && row.getRelatedEntity() != null) {
                taskClickListener.taskClicked(row);
            }
        });
        line.addComponent(name);
        if (showResource) {
            line.addComponent(cell(row.getResourceName(), "160px"));
        }
        if (showInitiator) {
            line.addComponent(cell(row.getInitiatorName(), "160px"));
        }
        if (showStartDate) {
            line.addComponent(cell(format(row.getStartTs()), "90px"));
        }
        if (showEndDate) {
            line.addComponent(cell(format(row.getEndTs()), "90px"));
        }
        line.addComponent(createBar(row, from, to));
        return line;
    }

    /** The task's bar on the time line: its place and length, filled by the completion percent. */
    protected com.vaadin.ui.Component createBar(GanttChartTask row, long from, long to) {
        com.vaadin.ui.CssLayout timeline = new com.vaadin.ui.CssLayout();
        timeline.addStyleName("thesis-gantt-timeline");
        timeline.setWidth(BAR_WIDTH_PX + "px");
        // An empty timeline still takes its 400 pixels, so rows without both dates keep the
        // columns aligned.
        if (row.getStartTs() == null || row.getEndTs() == null || to <= from) {
            return timeline;
        }
        // the bar covers the days from its start's day to its end's day, both whole
        double span = to - from;
        long start = dayStart(row.getStartTs().getTime());
        // Clamping end to start gives an end-before-start task a one-day bar, and adding a day
        // makes the end day inclusive.
        long end = Math.max(start, dayStart(row.getEndTs().getTime())) + DAY_MS;
        // For example, with a 3-day range, a task on its second day alone gets left = round(1/3 ×
        // 400) = 133 and width 133.
        int left = (int) Math.round((start - from) / span * BAR_WIDTH_PX);
        // At least 2 pixels, so a bar stays visible on a very long range.
        int width = Math.max(2, (int) Math.round((end - start) / span * BAR_WIDTH_PX));
        com.vaadin.ui.CssLayout bar = new com.vaadin.ui.CssLayout();
        bar.addStyleName("thesis-gantt-bar");
        bar.setWidth(width + "px");
        bar.setDescription(row.getTooltip(), com.vaadin.shared.ui.ContentMode.HTML);
        // An empty spacer placed before the bar, pushing it right by the computed offset.
        com.vaadin.ui.Label offset = new com.vaadin.ui.Label("");
        offset.setWidth(left + "px");
        timeline.addComponent(offset);
        // Null counts as 0 and the value is clamped to 0–100, so 150 draws as full.
        int percent = row.getCompletePercent() == null ? 0 : Math.max(0, Math.min(100, row.getCompletePercent()));
        com.vaadin.ui.Label done = new com.vaadin.ui.Label(percent + "%");
        done.addStyleName("thesis-gantt-complete");
        // The filled part's width is a percentage of the bar, not of the time line.
        done.setWidth(percent + "%");
        bar.addComponent(done);
        timeline.addComponent(bar);
        return timeline;
    }

    /** The start of the day (of the server's time zone) that the moment falls on. */
    protected long dayStart(long time) {
        // The range and every bar use this same zone, so they snap to the same midnights.
        return java.time.Instant.ofEpochMilli(time).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    protected com.vaadin.ui.Label cell(String text, String width) {
        com.vaadin.ui.Label label = new com.vaadin.ui.Label(text);
        label.setWidth(width);
        return label;
    }

    protected String format(Date date) {
        // A new formatter per call avoids sharing a SimpleDateFormat. An invalid pattern from
        // setDateFormat throws when a row is drawn.
        return date == null ? "" : new SimpleDateFormat(dateFormat).format(date);
    }
}
