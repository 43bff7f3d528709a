/*
 * Declares device handling for mobile clients: validating a device payload, which may throw
 * DeviceValidationException, creating or updating the MobileDevice for a user, and unlinking a
 * device from its user.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.mobile.rest.dto.MobileDevicePayload;
import com.telsaria.thesis.core.app.mobile.rest.exception.DeviceValidationException;
import com.telsaria.thesis.core.entity.mobile.MobileDevice;

public interface MobileDevicesService {

    String NAME = "ts_mobileDevicesService";

    void validateDevice(MobileDevicePayload devicePayload) throws DeviceValidationException;

    MobileDevice createOrUpdateMobileDevice(MobileDevicePayload devicePayload, User user);

    void unlinkMobileDeviceFromUser(MobileDevicePayload devicePayload);
}
