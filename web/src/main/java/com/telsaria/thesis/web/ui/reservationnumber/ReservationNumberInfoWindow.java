/*
 * Dialog listing the history of one reservation number: the caption gets the regNumber parameter
 * appended, and all parameters go to the datasource, which turns the "comment" entry into rows.
 */
package com.telsaria.thesis.web.ui.reservationnumber;

import com.telsaria.cuba.gui.components.AbstractWindow;

import java.util.Map;

import javax.inject.Inject;

public class ReservationNumberInfoWindow extends AbstractWindow {

    @Inject
    protected ReservationNumberInfoDatasource infoDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        setCaption(getMessage("info.caption") + " " + params.get("regNumber"));
        infoDs.refresh(params);
    }

    public void actionClose() {
        close("close");
    }
}
