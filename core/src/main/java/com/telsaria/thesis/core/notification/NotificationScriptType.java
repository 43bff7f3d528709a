/*
 * Kinds of notification; OTHER is the default NotificationTemplateBean stores when none is given.
 */
package com.telsaria.thesis.core.notification;

public enum NotificationScriptType {
    ASSIGNMENT,
    CHANGES,
    OBSERVE,
    OVERDUE,
    OVERDUE_ASSIGNMENT,
    REASSIGN,
    PARTICIPANTS_CHANGED,
    REMINDER,
    WARNING,
    CARD_COMMENT,
    OTHER
}
