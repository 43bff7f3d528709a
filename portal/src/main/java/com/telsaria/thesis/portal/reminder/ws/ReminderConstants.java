package com.telsaria.thesis.portal.reminder.ws;

/**
 * Namespace of the reminder web service schema.
 * 
 */
public abstract class ReminderConstants {
    /**
     * Namespace given to every response root element these endpoints create.
     */
    public static final String SCHEMA = "http://www.telsaria.com/schema/thesis/reminder";
}
