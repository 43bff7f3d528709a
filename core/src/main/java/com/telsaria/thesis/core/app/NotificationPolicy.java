/*
 * Decides whether notifications may be sent at a given moment, using the work calendar and two
 * application properties. The "now" variants take the time from TimeSource and delegate to
 * isNotificationAllowedAt. isNotificationOnlyAboutActions reads a per-user setting that limits
 * notifications to actions.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSetting;
import com.telsaria.workflow.core.app.WorkCalendarAPI;

import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.stereotype.Component;

@Component(NotificationPolicy.NAME)
public class NotificationPolicy {

    public static final String NAME = "thesis_NotificationPolicy";

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected WorkCalendarAPI workCalendarAPI;

    @Inject
    protected UserSettingsWorker userSettingsWorker;

    public boolean isNotificationAllowedNow() {
        return isNotificationAllowedAt(timeSource.currentTimestamp());
    }

    /**
     * Check is notification allowed at current moment or some moments back using time gap.
     * Time gap is kept as system property like "thesis.notificationPolicy.timeGapInMinutes" (5 minutes by default)
     */
    public boolean isNotificationAllowedNowUsingGap() {
        String timeGap = AppContext.getProperty("thesis.notificationPolicy.timeGapInMinutes");
        int gap = 5;
        try {
            // An unset property makes Integer.valueOf(null) throw NumberFormatException just as a
            // non-numeric value does, so either case keeps the default of 5.
            gap = Integer.valueOf(timeGap);
        } catch (NumberFormatException e) {
            // ignored
        }
        Date currentTs = timeSource.currentTimestamp();
        // Example: at 18:03 with a gap of 5, both 18:03 and 17:58 are checked, and either being
        // allowed is enough. A notification shortly after work time ends still passes.
        return isNotificationAllowedAt(currentTs) || isNotificationAllowedAt(DateUtils.addMinutes(currentTs, -gap));
    }

    public boolean isNotificationAllowedAt(Date notificationDateTime) {
        String notifyOnWeekend = AppContext.getProperty("thesis.notificationPolicy.notifyOnWeekend");
        // Boolean.valueOf is true only for "true" in any case, so an unset or other value forbids
        // notifications on non-work days.
        boolean notifyOnWeekendAllowed = Boolean.valueOf(notifyOnWeekend);
        boolean dayIsWorkDay = workCalendarAPI.isDateWorkDay(notificationDateTime);
        // Non-work days are rejected unless weekend notification is on. When it is on, the
        // work-time check below still applies to those days.
        if (!notifyOnWeekendAllowed && !dayIsWorkDay) {
            return false;
        }
        return workCalendarAPI.isTimeWorkTime(notificationDateTime);
    }

    public boolean isNotificationOnlyAboutActions(User user) {
        UserSetting notifyUserOnlyAboutActions = userSettingsWorker.loadSetting("notifyUserOnlyAboutActions", user);
        String notifyUserOnlyAboutActionsValue = notifyUserOnlyAboutActions == null ? null : notifyUserOnlyAboutActions.getValue();
        // BooleanUtils.toBoolean maps "true", "yes" and "on" in any case to true, and null or
        // anything else to false. A user without the setting therefore gets all notifications.
        return BooleanUtils.toBoolean(notifyUserOnlyAboutActionsValue);
    }
}
