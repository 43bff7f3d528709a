package com.telsaria.thesis.web.gui.components.calendar;

import com.vaadin.v7.ui.components.calendar.event.CalendarEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * A calendar event moved in the calendar (its start and end set by the move handler) tells the calendar's
 * listener, so the moved event is shown at its new time.
 */
class LinkCalendarEventTest {

    @Test
    void movingTheEventTellsItsListeners() {
        LinkCalendarEvent event = new LinkCalendarEvent();
        event.setStart(new Date(0));
        event.setEnd(new Date(1800000));
        List<CalendarEvent> changed = new ArrayList<>();
        event.addEventChangeListener(e -> changed.add(e.getCalendarEvent()));

        event.setStart(new Date(3600000));
        event.setEnd(new Date(5400000));

        assertEquals(2, changed.size());
        assertSame(event, changed.get(0));
    }
}
