/*
 * Checks that the notification policy refuses a time that falls on a day marked off in the work
 * calendar and allows the same hour a week later. The test stores the day-off row and asks the
 * policy for both times. In finally it deletes the row with native SQL and invalidates the
 * calendar cache, so later code does not see the day off.
 */
package com.telsaria.thesis.core.app;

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

class NotificationPolicyTest {

    @Test
    void noNotificationOnADayOffOfTheCalendar() {
        CoreTestContext.start();
        Persistence persistence = AppBeans.get(Persistence.NAME);
        NotificationPolicy policy = AppBeans.get(NotificationPolicy.NAME);
        // Uses the first Monday on or after that day, so both the day off and the day a week later
        // are Mondays.
        LocalDate monday = LocalDate.of(2044, 3, 1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
        UUID id = persistence.callInTransaction(em -> {
            WorkCalendarEntity dayOff = new WorkCalendarEntity();
            // The day off is stored as midnight in the system time zone.
            dayOff.setDay(Date.from(monday.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            dayOff.setComment("day off");
            em.persist(dayOff);
            return dayOff.getId();
        });
        try {
            assertFalse(policy.isNotificationAllowedAt(at(monday)));
            assertTrue(policy.isNotificationAllowedAt(at(monday.plusWeeks(1))));
        } finally {
            persistence.runInTransaction(em -> em.createNativeQuery("delete from WF_CALENDAR where ID = ?")
                    .setParameter(1, id).executeUpdate());
            // The cache is dropped after the row is deleted, so the removed day off does not stay
            // in the calendar.
            AppBeans.get(WorkCalendarAPI.class).invalidateCache();
        }
    }

    private static Date at(LocalDate day) {
        // 11:00 local time on the given day.
        return Date.from(day.atTime(11, 0).atZone(ZoneId.systemDefault()).toInstant());
    }
}
