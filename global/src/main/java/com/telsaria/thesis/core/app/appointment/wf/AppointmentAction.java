/*
 * Callable run with a parameter map that, when the appointment config is enabled and the license
 * allows the appointment matrix, appoints the required actors of the card stored under the "card"
 * key. It returns true whether or not anything was done.
 */
package com.telsaria.thesis.core.app.appointment.wf;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.appointment.Appointments;
import com.telsaria.thesis.core.config.AppointmentConfig;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;
import java.util.concurrent.Callable;

public class AppointmentAction implements Callable<Boolean> {
    protected Map<String, Object> params;

    public AppointmentAction(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public Boolean call() {
        if (AppBeans.get(Configuration.class).getConfig(AppointmentConfig.class).getEnabled()
                && AppBeans.get(LicensingService.class).getAppointmentMatrixEnabled()) {
            // The map must hold a Card under "card"; any other type fails the cast.
            Card card = ((Card) params.get("card"));
            Appointments appointments = AppBeans.get("am_Appointments");
            appointments.appointRequiredActors(card);
        }
        return true;
    }
}
