/*
 * Extends the report input parameters window so a caller can take over printing. It restyles the
 * print button and lets setPrintReportHandler install a handler that printReport runs in place of
 * the parent's printing. It also exposes the entered parameters through collectParameters and the
 * window's dialog options.
 */
package com.telsaria.thesis.gui.report.run;

import com.telsaria.cuba.gui.DialogOptions;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.reports.gui.report.run.InputParametersFrame;
import com.telsaria.reports.gui.report.run.InputParametersWindow;

import java.util.Map;

import javax.inject.Inject;

/**
 * Change print report button class.
 *
 */
public class TsInputParametersWindow extends InputParametersWindow {

    /**
     * Handler for before report print.
     */
    public interface PrintReportHandler {
        void handle();
    }

    /**
     * Null means printReport falls back to the parent's printing.
     */
    protected PrintReportHandler printReportHandler;

    @Inject
    protected InputParametersFrame inputParametersFrame;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        printReportBtn.setIcon("");
        printReportBtn.setStyleName("c-primary-action");
    }

    @Override
    public void printReport() {
        // When a handler is set, only it runs; the parent's printReport is not called at all.
        if (printReportHandler != null) {
            printReportHandler.handle();
        } else {
            super.printReport();
        }
    }

    public Map<String, Object> collectParameters() {
        return inputParametersFrame.collectParameters();
    }

    /**
     * Set handler for before report print.
     * @param printReportHandler handler
     */
    public void setPrintReportHandler(PrintReportHandler printReportHandler) {
        this.printReportHandler = printReportHandler;
    }

    public DialogOptions getDialogOptions() {
        // Assumes the frame is a Window; any other frame type fails the cast with
        // ClassCastException.
        return ((Window) getFrame()).getDialogOptions();
    }
}
