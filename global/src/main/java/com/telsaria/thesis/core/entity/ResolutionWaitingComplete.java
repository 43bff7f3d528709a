package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.workflow.core.entity.Assignment;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;

/**
 * A sub-card created from a resolution, which the parent card's process waits on: besides the
 * SubCardInfo link (sub-card, parent card, the assignment it was created in) it keeps the
 * resolution assignment to complete when the sub-card is done. An inactive row no longer holds
 * the process. It declares {@link PersistenceObject} as its woven superclass does, so EclipseLink copies and
 * builds it as one (by the members below); else its copy took a new id, an update of the key at the commit.
 */
@Entity(name = "df$ResolutionWaitingComplete")
@DiscriminatorValue("R")
@SystemLevel
public class ResolutionWaitingComplete extends SubCardInfo implements PersistenceObject {

    private static final long serialVersionUID = -6741853340115628905L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RESOLUTION_ASSIGNMENT_ID")
    protected Assignment resolutionAssignment;

    @Column(name = "ACTIVE")
    protected Boolean active = true;

    public Assignment getResolutionAssignment() {
        return resolutionAssignment;
    }

    public void setResolutionAssignment(Assignment resolutionAssignment) {
        this.resolutionAssignment = resolutionAssignment;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    @Override
    public Object _persistence_new(PersistenceObject factory) {
        return new ResolutionWaitingComplete();
    }

    @Override
    public Object _persistence_get(String attributeName) {
        if (attributeName == "resolutionAssignment") {
            return resolutionAssignment;
        }
        if (attributeName == "active") {
            return active;
        }
        return super._persistence_get(attributeName);
    }

    @Override
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "resolutionAssignment") {
            resolutionAssignment = (Assignment) value;
            return;
        }
        if (attributeName == "active") {
            active = (Boolean) value;
            return;
        }
        super._persistence_set(attributeName, value);
    }
}
