/*
 * Exposes three mobile device operations as a service: validating a device payload, creating or
 * updating the device record for a user, and unlinking a device from its user. Each method hands
 * the payload directly to MobileDeviceWorker, which does all of the work.
 */
package com.telsaria.thesis.core.app.mobile.rest.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.MobileDeviceWorker;
import com.telsaria.thesis.core.app.mobile.rest.MobileDevicesService;
import com.telsaria.thesis.core.app.mobile.rest.dto.MobileDevicePayload;
import com.telsaria.thesis.core.app.mobile.rest.exception.DeviceValidationException;
import com.telsaria.thesis.core.entity.mobile.MobileDevice;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("ts_mobileDevicesService")
public class MobileDevicesServiceImpl implements MobileDevicesService {

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected MobileDeviceWorker mobileDeviceWorker;

    @Override
    public void validateDevice(MobileDevicePayload devicePayload) throws DeviceValidationException {
        mobileDeviceWorker.validateDevice(devicePayload);
    }

    @Override
    public MobileDevice createOrUpdateMobileDevice(MobileDevicePayload devicePayload, User user) {
        return mobileDeviceWorker.createOrUpdateMobileDevice(devicePayload, user);
    }

    @Override
    public void unlinkMobileDeviceFromUser(MobileDevicePayload devicePayload) {
        mobileDeviceWorker.unlinkMobileDeviceFromUser(devicePayload);
    }
}
