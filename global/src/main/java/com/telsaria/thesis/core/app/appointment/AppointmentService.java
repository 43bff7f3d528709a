/*
 * Declares a service, registered under NAME, for appointment work keyed by appointment type or
 * card: syncing, appointing actors, ordering, and listing appointed card-role ids.
 */
package com.telsaria.thesis.core.app.appointment;

import com.telsaria.thesis.core.entity.appointment.AppointmentType;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.UUID;

public interface AppointmentService {

    String NAME = "am_AppointmentService";

    void syncExistingAppointments(AppointmentType appointmentType);

    void appointRequiredActors(Card card);

    int getNextAppointmentOrder(AppointmentType type);

    List<UUID> getAppointedCardRoles(UUID appointmentTypeId);
}
