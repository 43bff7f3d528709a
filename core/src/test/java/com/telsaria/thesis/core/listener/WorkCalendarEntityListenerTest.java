/*
 * Inserts a calendar exception row with no start and end for a Monday in 2043, which makes
 * WorkCalendarAPI report that day as non-working. A second transaction then gives the row working
 * hours from 9:00 to 13:00. The calendar is expected to report the day as a working day right
 * after that commit. In finally the row is deleted and the calendar cache invalidated, so later
 * tests see the calendar as before.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.workflow.core.app.WorkCalendarAPI;
import com.telsaria.workflow.core.entity.WorkCalendarEntity;
import org.junit.jupiter.api.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkCalendarEntityListenerTest {

    /** The calendar's cache is dropped by the listener's update callback once the change is committed. */
    @Test
    void updatingACalendarRowIsSeenAfterTheCommit() {
        CoreTestContext.start();
        Persistence persistence = AppBeans.get(Persistence.NAME);
        WorkCalendarAPI calendar = AppBeans.get(WorkCalendarAPI.NAME);
        // The first Monday on or after 1 June 2043, so without the exception row the day is a
        // weekday.
        LocalDate monday = LocalDate.of(2043, 6, 1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
        // Midnight of that day in the system zone, the value both stored in the row and passed to
        // isDateWorkDay.
        Date day = Date.from(monday.atStartOfDay(ZoneId.systemDefault()).toInstant());
        UUID id = persistence.callInTransaction(em -> {
            WorkCalendarEntity exception = new WorkCalendarEntity();
            exception.setDay(day);
            em.persist(exception);
            return exception.getId();
        });
        try {
            // Asking before the update means the calendar has already been read once, so the next
            // assert shows whether the change was picked up.
            assertFalse(calendar.isDateWorkDay(day));

            persistence.runInTransaction(em -> {
                WorkCalendarEntity exception = em.find(WorkCalendarEntity.class, id);
                exception.setStart(Date.from(monday.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant()));
                exception.setEnd(Date.from(monday.atTime(13, 0).atZone(ZoneId.systemDefault()).toInstant()));
            });

            assertTrue(calendar.isDateWorkDay(day));
        } finally {
            persistence.runInTransaction(em -> em.createNativeQuery("delete from WF_CALENDAR where ID = ?")
                    .setParameter(1, id).executeUpdate());
            // The delete goes through native SQL, so the calendar cache is dropped by hand
            // afterwards.
            calendar.invalidateCache();
        }
    }
}
