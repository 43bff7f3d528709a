/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

/** Shows notifications in the current UI. */
public interface Notifications {

    String NAME = "cuba_Notifications";

    NotificationBuilder create();

    NotificationBuilder create(NotificationType type);

    enum NotificationType {
        TRAY, HUMANIZED, WARNING, ERROR, SYSTEM
    }

    enum Position {
        DEFAULT, TOP_LEFT, TOP_CENTER, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT, BOTTOM_LEFT,
        BOTTOM_CENTER, BOTTOM_RIGHT
    }

    /** A notification being set up; show() shows it. */
    interface NotificationBuilder {
        NotificationBuilder withCaption(String caption);

        String getCaption();

        NotificationBuilder withDescription(String description);

        String getDescription();

        NotificationBuilder withType(NotificationType notificationType);

        NotificationType getType();

        NotificationBuilder withContentMode(com.telsaria.cuba.gui.components.ContentMode contentMode);

        com.telsaria.cuba.gui.components.ContentMode getContentMode();

        void show();
    }
}
