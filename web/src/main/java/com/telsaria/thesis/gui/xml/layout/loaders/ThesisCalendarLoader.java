package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.xml.layout.loaders.AbstractComponentLoader;
import com.telsaria.thesis.gui.components.CalendarComponent;

import org.apache.commons.lang.StringUtils;

/**
 * Loads a {@code calendar} or {@code smallCalendar} element: the calendar of that name and its style
 * ("calendarStyleName"). The screen initializes the calendar itself.
 */
public class ThesisCalendarLoader extends AbstractComponentLoader<CalendarComponent> {

    @Override
    public void createComponent() {
        resultComponent = factory.createComponent(element.getName());
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
        assignFrame(resultComponent);

        String calendarStyleName = element.attributeValue("calendarStyleName");
        if (StringUtils.isNotEmpty(calendarStyleName)) {
            resultComponent.setCalendarStyleName(calendarStyleName);
        }
    }
}
