/*
 * Declares the JMX contract for sending a push message to a user's devices; Spring's annotations
 * publish the single operation with named, described parameters.
 */
package com.telsaria.thesis.core.app.notification.push.jmx;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public interface PushNotificationManagerJmxMBean {

    /**
     * The implementation registers itself under this bean name.
     */
    String NAME = "ts_PushNotificationManagerJmxMBean";

    @ManagedOperation(description = "Send push notification to user devices with specified message")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "userId", description = "user id"),
            @ManagedOperationParameter(name = "message", description = "message")
    })
    String sendPushNotification(String userId, String message);
}
