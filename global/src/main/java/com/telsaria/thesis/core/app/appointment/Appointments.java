/*
 * Declares one operation, appointing required actors on a card, under NAME.
 */
package com.telsaria.thesis.core.app.appointment;

import com.telsaria.workflow.core.entity.Card;

public interface Appointments {

    String NAME = "am_Appointments";

    void appointRequiredActors(Card card);
}
