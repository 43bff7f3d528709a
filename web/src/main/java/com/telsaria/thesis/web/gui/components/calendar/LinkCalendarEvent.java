/*
 * Holds one calendar entry tied to a workflow Card, with a caption, description, start and end
 * dates and a style name, for display in a Vaadin 7 calendar. The caption, description, start, end
 * and style setters each notify every registered change listener right after storing the value.
 * setCard and setAllDay only store their value. The all-day flag reported to the calendar is
 * worked out from the start and end dates instead of the stored field.
 */
package com.telsaria.thesis.web.gui.components.calendar;

import com.telsaria.workflow.core.entity.Card;
import com.vaadin.v7.ui.components.calendar.event.CalendarEvent;
import com.vaadin.v7.ui.components.calendar.event.EditableCalendarEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LinkCalendarEvent implements EditableCalendarEvent, CalendarEvent.EventChangeNotifier {
    private String styleName;
    private boolean allDay;
    /**
     * Transient, so the list is null after deserialization and is recreated when a listener is
     * added.
     */
    private transient List<CalendarEvent.EventChangeListener> listeners = new ArrayList<>();
    private String caption;
    private String description;
    private Date startDate;
    private Date endDate;
    private Card card;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public void addEventChangeListener(CalendarEvent.EventChangeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public void removeEventChangeListener(CalendarEvent.EventChangeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns early when no listener has been added since deserialization. Otherwise one event
     * object is shared by all listeners, which are called in the order they were added.
     */
    private void fireEventChange() {
        if (listeners == null) {
            return;
        }
        CalendarEvent.EventChangeEvent event = new CalendarEvent.EventChangeEvent(this);
        for (CalendarEvent.EventChangeListener listener : listeners) {
            listener.eventChange(event);
        }
    }

    public void setCaption(String s) {
        this.caption = s;
        fireEventChange();
    }

    public void setDescription(String s) {
        this.description = s;
        fireEventChange();
    }

    public void setEnd(Date date) {
        this.endDate = date;
        fireEventChange();
    }

    public void setStart(Date date) {
        this.startDate = date;
        fireEventChange();
    }

    public void setStyleName(String s) {
        this.styleName = s;
        fireEventChange();
    }

    public void setAllDay(boolean b) {
        this.allDay = b;
    }

    public Date getStart() {
        return this.startDate;
    }

    public Date getEnd() {
        return this.endDate;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    public String getStyleName() {
        return this.styleName;
    }

    /**
     * Both dates must be set before this is called. The event counts as all-day only when it spans
     * more than 28,800,000 ms (8 hours): 09:00 to 17:00 is exactly 8 hours and is not all-day,
     * while 09:00 to 17:01 is.
     */
    public boolean isAllDay() {
        return endDate.getTime() - startDate.getTime() > 60 * 60 * 8 * 1000;
    }
}
