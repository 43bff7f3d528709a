/*
 * Decides whether the current user may change appointed users. Editing is restricted only when the
 * appointment feature is enabled in AppointmentConfig and the licence reports the appointment
 * matrix as enabled. If either check is off, editing is permitted.
 */
package com.telsaria.thesis.web.app.appointment;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.config.AppointmentConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(AppointmentPolicy.NAME)
public class AppointmentPolicy {

    public static final String NAME = "am_AppointmentPolicy";

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Config and licensing beans are fetched on every call, so changes to those values apply to
     * the next check.
     */
    public boolean isUpdatePermitted() {
        Configuration config = AppBeans.get(Configuration.class);
        AppointmentConfig appointmentConfig = config.getConfig(AppointmentConfig.class);

        if (appointmentConfig.getEnabled()) {
            LicensingService licensingService = AppBeans.get(LicensingService.class);
            if (licensingService.getAppointmentMatrixEnabled()) {
                List<String> rolesEnabledToEditAppointedUsers = appointmentConfig.getRolesEnabledToEditAppointedUsers();
                Collection<String> userSessionRoles = userSessionSource.getUserSession().getRoles();

                // Permitted when the session shares at least one role with the configured list.
                // For example, roles {A, B} against [B] gives true. An empty configured list
                // always gives false here.
                return !Collections.disjoint(userSessionRoles, rolesEnabledToEditAppointedUsers);
            }
        }
        return true;
    }
}
