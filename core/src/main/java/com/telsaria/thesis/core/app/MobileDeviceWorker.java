/*
 * Contract for registering a user's mobile devices from a request payload, listing them, clearing
 * their notification token and unlinking them from the user.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.mobile.rest.dto.MobileDevicePayload;
import com.telsaria.thesis.core.app.mobile.rest.exception.DeviceValidationException;
import com.telsaria.thesis.core.entity.mobile.MobileDevice;

import java.util.List;

public interface MobileDeviceWorker {
    String NAME = "thesis_MobileDeviceWorker";

    /**
     * Reports an invalid payload by throwing DeviceValidationException rather than by returning a
     * result.
     */
    void validateDevice(MobileDevicePayload devicePayload) throws DeviceValidationException;
    MobileDevice createOrUpdateMobileDevice(MobileDevicePayload devicePayload, User user);
    List<MobileDevice> loadUserMobileDevices(User user);
    void clearNotificationToken(MobileDevice mobileDevice);
    void unlinkMobileDeviceFromUser(MobileDevicePayload devicePayload);
}
