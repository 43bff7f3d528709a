/*
 * Window that shows how many reservation-number recognitions succeeded and failed, taken from a
 * result passed in the "result" parameter. openReport shows the error file through ExportDisplay.
 * Any close, whether through actionClose or otherwise, asks ReservationNumberService to remove the
 * error report before the window closes.
 */
package com.telsaria.thesis.web.ui.arm;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.thesis.core.app.ReservationNumberService;
import com.telsaria.thesis.core.global.RecognitionReservationNumberResult;

import java.util.Map;

import javax.inject.Inject;

public class ErrorStreamLoadInfo extends AbstractWindow {

    @Inject
    protected ReservationNumberService reservationNumberService;
    @Inject
    protected Label valueSuccessCount;
    @Inject
    protected Label valueErrorCount;
    @Inject
    protected Button buttonErrorReport;
    protected RecognitionReservationNumberResult result;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Without a "result" parameter the labels keep their defaults and result stays null.
        if (params.containsKey("result")) {
            result = (RecognitionReservationNumberResult) params.get("result");
            valueSuccessCount.setValue(String.valueOf(result.getSuccessCount()));
            valueErrorCount.setValue(String.valueOf(result.getErrorCount()));
            buttonErrorReport.setStyleName("link");

        }

    }

    public void openReport() {
        if (result.getErrorFile() != null)
            AppBeans.get(ExportDisplay.class).show(result.getErrorFile());
    }

    public void actionClose() {
       // force is true, so the close proceeds without the usual pre-close checks.
       close("close", true);
    }

    @Override
    public boolean close(String actionId, boolean force) {
        // The error report is removed only when a result was supplied, which ties its lifetime to
        // this window.
        if (result != null)
            reservationNumberService.removeErrorReport(result.getErrorFile());
        return super.close(actionId, force);
    }
}
