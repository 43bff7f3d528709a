/*
 * Fills a collection datasource of calendar event items by asking the calendar service for
 * "calendarEvent" items between the startDate and endDate parameters, passing along the optional
 * user parameter. Previously loaded items are always discarded first, so a call missing either
 * date leaves the datasource empty.
 */
package com.telsaria.thesis.web.ui.calendar.datasource;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CalendarService;
import com.telsaria.thesis.core.entity.CalendarEventItem;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CalendarDatasource extends CollectionDatasourceImpl<CalendarEventItem, UUID> {

    private CalendarService calendarService = (CalendarService) AppBeans.get("thesis_CalendarService");

    @Override
    protected void loadData(Map<String, Object> params) {
        data.clear();

        Date startDate = (Date) params.get("startDate");
        Date endDate = (Date) params.get("endDate");
        User user = (User) params.get("user");

        List<CalendarEventItem> calendarEventItems;

        if (endDate != null && startDate != null) {
            calendarEventItems = calendarService.loadCalendarEvents(startDate, endDate, user, "calendarEvent");
        } else {
            return;
        }

        for (CalendarEventItem calendarEventItem : calendarEventItems) {
            // Items are keyed by id, so an id returned twice keeps only the last item.
            data.put(calendarEventItem.getId(), calendarEventItem);
            attachListener(calendarEventItem);
        }
    }
}
