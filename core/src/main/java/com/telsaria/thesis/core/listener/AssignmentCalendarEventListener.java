/*
 * Keeps calendar event items in step with assignments as they are inserted, updated or deleted.
 * Each handler first passes the assignment to addEntityToCache and stops if that returns false. It
 * then skips any assignment whose name equals the DelayedStart state id with its commas removed.
 * Deleting removes the item for the card and assignment id. Inserting creates one only for an
 * unfinished assignment that has a card, a user and a due date. Updating removes the item and,
 * when the assignment is still eligible, recreates it, depending on which fields are dirty.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.app.CalendarWorker;
import com.telsaria.thesis.core.enums.TaskState;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(AssignmentCalendarEventListener.NAME)
public class AssignmentCalendarEventListener extends OncePerTransactionEntityListener<Assignment>
        implements BeforeInsertEntityListener<Assignment>,
        BeforeUpdateEntityListener<Assignment>, BeforeDeleteEntityListener<Assignment> {

    public static final String NAME = "thesis_AssignmentCalendarEventListener";

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected CalendarWorker calendarWorker;

    @Override
    public void onBeforeDelete(Assignment entity, EntityManager em) {
        // When addEntityToCache returns false, the event is ignored and the calendar is left
        // untouched.
        if (!addEntityToCache(entity)) {
            return;
        }

        // The state id is compared with its commas stripped, so commas in the id do not stop it
        // from matching a name written without them.
        if (TaskState.DelayedStart.getId().replace(",", "").equals(entity.getName())) {
            return;
        }

        calendarWorker.removeCalendarEventItem(entity.getCard(), entity.getId());
    }

    @Override
    public void onBeforeInsert(Assignment entity, EntityManager em) {
        if (!addEntityToCache(entity)) {
            return;
        }

        if (TaskState.DelayedStart.getId().replace(",", "").equals(entity.getName())) {
            return;
        }

        // All four conditions must hold, so a finished assignment, or one without a due date, gets
        // no calendar item.
        if (entity.getCard() != null && entity.getUser() != null && entity.getFinished() == null &&
                entity.getDueDate() != null) {
            calendarWorker.createCalendarEventItem(entity.getCard(), entity.getUser(), null,
                    entity.getDueDate(), entity, false);
        }
    }

    @Override
    public void onBeforeUpdate(Assignment entity, EntityManager em) {
        if (!addEntityToCache(entity)) {
            return;
        }

        if (TaskState.DelayedStart.getId().replace(",", "").equals(entity.getName())) {
            return;
        }

        // The branches below depend only on the fields changed in this update.
        Set<String> fields = persistence.getTools().getDirtyFields(entity);

        // A change to finished only removes the item, even if finished went back to null, so no
        // item is recreated on that path.
        if (fields.contains("finished")) {

            calendarWorker.removeCalendarEventItem(entity.getCard(), entity.getId());

        } else if (!Collections.disjoint(fields, Arrays.asList("user", "card", "createTs", "dueDate"))) {

            // A change to user, card, createTs or dueDate replaces the item: the old one is
            // removed, keyed by the current card and the assignment id, before a new one is built
            // from the current values.
            calendarWorker.removeCalendarEventItem(entity.getCard(), entity.getId());

            if (entity.getCard() != null && entity.getUser() != null && entity.getFinished() == null &&
                    entity.getDueDate() != null) {
                calendarWorker.createCalendarEventItem(entity.getCard(), entity.getUser(), null,
                        entity.getDueDate(), entity, false);
            }
        }
    }
}
