/*
 * Non-persistent metadata entity, registered as df$CardDeadlineInfo, that carries a card together
 * with a theme, description, start and due dates and a flag for an assignment action, held in
 * memory rather than stored. No identifier is assigned at construction; getId and getUuid both
 * create it on first call and return the same UUID afterwards.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.UUID;

@MetaClass(name = "df$CardDeadlineInfo")
@SystemLevel
public class CardDeadlineInfo extends AbstractNotPersistentEntity {

    @MetaProperty
    protected Card card;

    @MetaProperty
    protected String theme;

    @MetaProperty
    protected String description;

    @MetaProperty
    protected Date startDate;

    @MetaProperty
    protected Date dueDate;

    /**
     * Defaults to true, so a new instance reports an assignment action until it is set otherwise.
     */
    @MetaProperty
    protected Boolean hasAssignmentAction = true;

    /**
     * Not a MetaProperty and has no setter; only getId or getUuid fill it.
     */
    protected UUID id;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Boolean getHasAssignmentAction() {
        return hasAssignmentAction;
    }

    public void setHasAssignmentAction(Boolean hasAssignmentAction) {
        this.hasAssignmentAction = hasAssignmentAction;
    }

    // The id is created lazily on first access
    @Override
    public UUID getId() {
        if (id == null) {
            id = UuidProvider.createUuid();
        }
        return id;
    }

    /**
     * Reads and fills the same id field as getId, so whichever of the two runs first fixes the
     * value both return.
     */
    public UUID getUuid() {
        if (id == null) {
            id = UuidProvider.createUuid();
        }
        return id;
    }
}
