/*
 * Declares the application-level settings for push notifications. They switch push notifications
 * and card-comment pushes on, set how long a queued notification waits before it is sent, and hold
 * the push service's host and credentials. Every switch defaults to off and every service string
 * to empty.
 */
package com.telsaria.thesis.core.app.notification.push;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;

@Source(type = SourceType.APP)
public interface PushNotificationConfig extends Config {

    @Property("thesis.notification.push.isEnabled")
    @DefaultBoolean(false)
    boolean isEnabled();

    @Property("thesis.notification.push.cardComment.isEnabled")
    @DefaultBoolean(false)
    boolean isCardCommentPushEnabled();

    /**
     * Seconds a queued notification must age before loadQueuedNotifications picks it up; the
     * default of 180 means three minutes.
     */
    @Property("thesis.notification.push.delay")
    @DefaultInt(180)
    int getDelay();

    @Property("thesis.notification.push.isProduction")
    @DefaultBoolean(false)
    boolean isProduction();

    @Property("thesis.notification.push.service.host")
    @Default("")
    String getServiceHost();

    @Property("thesis.notification.push.service.login")
    @Default("")
    String getServiceLogin();

    @Property("thesis.notification.push.service.password")
    @Default("")
    String getServicePassword();
}
