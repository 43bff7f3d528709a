/*
 * Implements Appointments on the web side by passing each card straight to
 * AppointmentService.appointRequiredActors, with no extra logic.
 */
package com.telsaria.thesis.web.app.appointment;

import com.telsaria.thesis.core.app.appointment.AppointmentService;
import com.telsaria.thesis.core.app.appointment.Appointments;
import com.telsaria.workflow.core.entity.Card;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("am_Appointments")
public class WebAppointmentsImpl implements Appointments {

    @Inject
    protected AppointmentService appointmentService;

    @Override
    public void appointRequiredActors(Card card) {
        appointmentService.appointRequiredActors(card);
    }
}
