/*
 * A non-persistent entity holding one Gantt chart row as plain get/set fields. MetaProperty
 * exposes them to the framework's metadata. WebGanttChart builds each row from it: it reads the
 * name, tooltip, style class, related entity, resource and initiator names, both dates and the
 * completion percent.
 */
package com.telsaria.thesis.web.gui.components.gantt.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;

import java.util.Date;

/**
 * One row of the Gantt chart, never persisted: a task's bar from startTs to endTs with its caption,
 * completion, tooltip and style; relatedEntity is the task it shows.
 */
@MetaClass(name = "ts$GanttChartTask")
@SystemLevel
public class GanttChartTask extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    @MetaProperty
    protected String name;

    @MetaProperty
    protected Boolean open;

    @MetaProperty
    protected String captionType;

    /**
     * The chart passes a click on the name to its listener only when this is set.
     */
    @MetaProperty
    protected Entity relatedEntity;

    /**
     * The chart draws null as 0 and clamps the value to 0–100.
     */
    @MetaProperty
    protected Integer completePercent;

    @MetaProperty
    protected String initiatorName;

    /**
     * Shown in its own column only while the chart's resource column is enabled.
     */
    @MetaProperty
    protected String resourceName;

    /**
     * Rendered as HTML on both the name link and the bar.
     */
    @MetaProperty
    protected String tooltip;

    /**
     * A bar needs both dates, but either one alone still widens the chart's shared time line.
     */
    @MetaProperty
    protected Date startTs;

    @MetaProperty
    protected Date endTs;

    /**
     * Added as an extra style name on the row, after the chart's own row style.
     */
    @MetaProperty
    protected String styleClass;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getOpen() {
        return open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public String getCaptionType() {
        return captionType;
    }

    public void setCaptionType(String captionType) {
        this.captionType = captionType;
    }

    public Entity getRelatedEntity() {
        return relatedEntity;
    }

    public void setRelatedEntity(Entity relatedEntity) {
        this.relatedEntity = relatedEntity;
    }

    public Integer getCompletePercent() {
        return completePercent;
    }

    public void setCompletePercent(Integer completePercent) {
        this.completePercent = completePercent;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public void setInitiatorName(String initiatorName) {
        this.initiatorName = initiatorName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public Date getStartTs() {
        return startTs;
    }

    public void setStartTs(Date startTs) {
        this.startTs = startTs;
    }

    public Date getEndTs() {
        return endTs;
    }

    public void setEndTs(Date endTs) {
        this.endTs = endTs;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }
}
