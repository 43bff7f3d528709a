/*
 * Read-only card for one reservation number: init copies the number, registration date, state and
 * reservation date of the ReservationNumber given as the "item" parameter into four labels.
 */
package com.telsaria.thesis.web.ui.reservationnumber;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.thesis.core.entity.ReservationNumber;

import java.text.SimpleDateFormat;
import java.util.Map;

import javax.inject.Inject;

public class ReservationNumberViewWindow extends AbstractWindow {

    @Inject
    protected Label valueNumber;
    @Inject
    protected Label valueRegDate;
    @Inject
    protected Label valueState;
    @Inject
    protected Label valueReservDate;
    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public void init(Map<String, Object> params) {
        // Without an item parameter the labels keep whatever the screen layout gives them.
        if (params.containsKey("item")) {
            // Both dates are shown in day.month.year form.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

            ReservationNumber rn = (ReservationNumber) params.get("item");
            valueNumber.setValue(rn.getRegNumber());
            valueRegDate.setValue(dateFormat.format(rn.getDateRegistr()));
            valueState.setValue(rn.getState().getLocalName());
            valueReservDate.setValue(dateFormat.format(rn.getDateReserv()));
        }
    }

    public void actionClose() {
        close("close");
    }
}
