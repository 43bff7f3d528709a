/*
 * Checks that Task.getOverdue compares the planned finish with the current time of day, not just
 * the date. A StaticApplicationContext set into AppContext holds a TimeSource fixed at a known
 * morning.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class TaskOverdueTest {

    @AfterEach
    void clear() {
        // Removes the fixed clock, so other tests see no stale TimeSource.
        AppContext.setApplicationContext(null);
    }

    @Test
    void aTaskDueLaterTodayIsNotOverdueInTheMorning() {
        // GregorianCalendar months are zero-based; the time here is 9:00.
        Date morning = new GregorianCalendar(2024, 4, 10, 9, 0).getTime();
        StaticApplicationContext context = new StaticApplicationContext();
        // Both methods return the same instant, so whichever one Task uses sees the same "now".
        context.getBeanFactory().registerSingleton(TimeSource.NAME, new TimeSource() {
            @Override
            public Date currentTimestamp() {
                return morning;
            }

            @Override
            public long currentTimeMillis() {
                return morning.getTime();
            }
        });
        context.refresh();
        AppContext.setApplicationContext(context);

        Task task = new Task();
        // A finish at 17:00 on the same day is later than 9:00, so the task is not overdue; a
        // finish at 8:00 is earlier, so it is.
        task.setFinishDateTimePlan(new GregorianCalendar(2024, 4, 10, 17, 0).getTime());
        assertFalse(task.getOverdue());
        task.setFinishDateTimePlan(new GregorianCalendar(2024, 4, 10, 8, 0).getTime());
        assertTrue(task.getOverdue());
    }
}
