/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.global.TimeUnit;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.util.Date;

/** The working calendar ({@link WorkCalendar}) as the middleware service the clients call. */
@Service(WorkCalendarService.NAME)
public class WorkCalendarServiceBean implements WorkCalendarService {

    @Inject
    protected WorkCalendar workCalendar;

    @Override
    public Date addInterval(Date startDate, Integer amount, TimeUnit timeUnit) {
        return workCalendar.addInterval(startDate, amount == null ? 0 : amount, timeUnit);
    }

    /** The working time between the moments in the unit (a day being a working day's working time). */
    @Override
    public Double getIntervalDuration(Date startDate, Date endDate, TimeUnit timeUnit) {
        long unit = timeUnit == TimeUnit.DAY ? workCalendar.getWorkDayLengthInMillis() : timeUnit.getMillis();
        return workCalendar.getWorkingMillis(startDate, endDate) / (double) unit;
    }

    @Override
    public Long getWorkDayLengthInMillis() {
        return workCalendar.getWorkDayLengthInMillis();
    }

    @Override
    public boolean isDateWorkDay(Date date) {
        return workCalendar.isDateWorkDay(date);
    }
}
