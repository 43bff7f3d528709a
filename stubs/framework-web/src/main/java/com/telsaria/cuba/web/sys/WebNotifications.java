/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.ContentMode;
import com.telsaria.cuba.web.AppUI;

import com.vaadin.ui.Notification;

/** Shows notifications of a web UI as Vaadin notifications. */
public class WebNotifications implements Notifications {

    protected final AppUI ui;

    public WebNotifications(AppUI ui) {
        this.ui = ui;
    }

    @Override
    public NotificationBuilder create() {
        return new NotificationBuilderImpl(NotificationType.HUMANIZED);
    }

    @Override
    public NotificationBuilder create(NotificationType type) {
        return new NotificationBuilderImpl(type);
    }

    protected class NotificationBuilderImpl implements NotificationBuilder {
        protected String caption;
        protected String description;
        protected NotificationType type;
        protected ContentMode contentMode = ContentMode.TEXT;
        protected Notifications.Position position = Notifications.Position.DEFAULT;
        /**
         * No method here sets position, hideDelayMs or styleName, so show() always keeps Vaadin's
         * defaults for all three (-2 meaning no delay was set). The framework's builder offers
         * withPosition, withHideDelayMs and withStyleName to change them.
         */
        protected int hideDelayMs = -2;
        protected String styleName;

        protected NotificationBuilderImpl(NotificationType type) {
            this.type = type;
        }

        @Override
        public NotificationBuilder withCaption(String caption) {
            this.caption = caption;
            return this;
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public NotificationBuilder withDescription(String description) {
            this.description = description;
            return this;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public NotificationBuilder withType(NotificationType notificationType) {
            this.type = notificationType;
            return this;
        }

        @Override
        public NotificationType getType() {
            return type;
        }

        @Override
        public NotificationBuilder withContentMode(ContentMode contentMode) {
            this.contentMode = contentMode;
            return this;
        }

        @Override
        public ContentMode getContentMode() {
            return contentMode;
        }

        @Override
        public void show() {
            Notification.Type vaadinType;
            switch (type == null ? NotificationType.HUMANIZED : type) {
                case WARNING:
                    vaadinType = Notification.Type.WARNING_MESSAGE;
                    break;
                case ERROR:
                    vaadinType = Notification.Type.ERROR_MESSAGE;
                    break;
                case TRAY:
                    vaadinType = Notification.Type.TRAY_NOTIFICATION;
                    break;
                case SYSTEM:
                    vaadinType = Notification.Type.ASSISTIVE_NOTIFICATION;
                    break;
                default:
                    vaadinType = Notification.Type.HUMANIZED_MESSAGE;
            }
            Notification notification = new Notification(caption, description, vaadinType,
                    contentMode == ContentMode.HTML);
            if (position != null && position != Notifications.Position.DEFAULT) {
                notification.setPosition(com.vaadin.shared.Position.valueOf(position.name()));
            }
            if (hideDelayMs != -2) {
                notification.setDelayMsec(hideDelayMs);
            }
            if (styleName != null) {
                notification.setStyleName(styleName);
            }
            notification.show(ui.getPage());
        }
    }
}
