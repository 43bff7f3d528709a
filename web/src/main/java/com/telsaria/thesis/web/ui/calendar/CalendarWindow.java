/*
 * Builds a window that hosts a calendar component created at runtime, gives it a users datasource
 * and a calendar view datasource, initializes it with the screen parameters, and stretches it to
 * fill the window. For administrators the users query is widened before the calendar receives it.
 * On close, the span between the calendar's start and end dates decides which view name is saved
 * as the user's default.
 */
package com.telsaria.thesis.web.ui.calendar;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.web.gui.components.calendar.WebCalendar;

import java.util.Map;

import javax.inject.Inject;

public class CalendarWindow extends AbstractWindow {
    @Inject
    protected WebVBoxLayout calendarVbox;
    @Inject
    protected UserSettingService userSettingService;
    @Inject
    protected CollectionDatasource calendarViewDs;
    @Inject
    protected CollectionDatasource usersDs;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected ComponentsFactory componentsFactory;

    protected WebCalendar webCalendar;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // for administrators - show calendar for all users
        if (userSessionTools.isCurrentUserAdministrator()) {
            // Administrators get every user, ordered by name; other users keep whatever query the
            // datasource already has.
            usersDs.setQuery("select u from sec$User u order by u.name");
        }

        // The cast assumes the factory returns the web implementation for the "calendar" type;
        // both datasources are set before init is called.
        webCalendar = (WebCalendar) componentsFactory.createComponent("calendar");
        webCalendar.setUsersDatasource(usersDs);
        webCalendar.setCalendarViewDatasource(calendarViewDs);

        webCalendar.init(params);

        //apply expanded layout to calendar
        if (webCalendar != null) {
            webCalendar.setWidth("100%");
            webCalendar.setHeight("100%");
            add(webCalendar);
            expand(webCalendar);
            setMargin(false, true, false, false);
        }
    }

    /**
     * The thresholds are in milliseconds: up to 86,400,000 (24 hours) saves "day", up to
     * 1,209,600,000 (14 days) saves "week", anything longer saves "month". For example, a
     * seven-day range of about 604,800,000 ms saves "week". The setting is saved before the
     * superclass decides whether the window actually closes.
     */
    @Override
    protected boolean preClose(String actionId) {
        //remember default view
        long currentCalDateRange = webCalendar.getCalendar().getEndDate().getTime() - webCalendar.getCalendar().getStartDate().getTime();
        //depending on date range of currently selected view determine current display mode
        if (currentCalDateRange <= 86400000L) {
            userSettingService.saveSetting("calendarDefaultView", "day");
        } else if (currentCalDateRange <= 1209600000L) {
            userSettingService.saveSetting("calendarDefaultView", "week");
        } else {
            userSettingService.saveSetting("calendarDefaultView", "month");
        }
        return super.preClose(actionId);
    }
}
