package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.DeletePolicy;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * A task template: a card holding the task fields that new tasks (and scheduled tasks) are filled
 * from, under its own pattern name. A global pattern is offered to every user. The listener keeps
 * the card description equal to the pattern name.
 */
@Entity(name = "tm$TaskPattern")
@Table(name = "TM_TASK_PATTERN")
@PrimaryKeyJoinColumn(name = "CARD_ID", referencedColumnName = "ID")
@DiscriminatorValue("40")
@NamePattern("%s|patternName")
@Listeners("thesis_TaskPatternEntityListener")
@EnableRestore
@TrackEditScreenHistory
public class TaskPattern extends AbstractTask implements HasProject {

    private static final long serialVersionUID = -2419305361876046287L;

    @Column(name = "PATTERN_NAME", length = 255)
    protected String patternName;

    @Column(name = "GLOBAL")
    protected Boolean global = false;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROJECT_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected Project project;

    public String getPatternName() {
        return patternName;
    }

    public void setPatternName(String patternName) {
        this.patternName = patternName;
    }

    public Boolean getGlobal() {
        return global;
    }

    public void setGlobal(Boolean global) {
        this.global = global;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * A pattern is always a template.
     */
    public boolean isTemplateInstance() {
        return true;
    }
}
