/*
 * Frame-bound calendar component whose look is chosen by a style name; two such names are given as
 * constants.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.Component;

public interface CalendarComponent extends Component.BelongToFrame {
    public static final String CALENDAR = "calendar";
    public static final String SMALL_CALENDAR  = "smallCalendar";

    public void setCalendarStyleName(String name);
}
