/*
 * Shows a real JDialog, hands it to a BaseController and checks that removeFrame makes the dialog
 * fire windowClosed within 5 seconds.
 */
package com.telsaria.thesis.reminderfx.windows.common;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Closing a dialog through its controller reaches the dialog's windowClosed listeners: the exit
 * confirmation and the "already running" message act there (exit the process).
 */
class BaseControllerTest {

    @Test
    void removeFrameFiresWindowClosed() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        CountDownLatch closed = new CountDownLatch(1);
        BaseController controller = new BaseController();
        // The dialog is built and shown on the event dispatch thread; invokeAndWait returns only
        // after setItFrame has run, so removeFrame below finds the dialog.
        SwingUtilities.invokeAndWait(() -> {
            JDialog dialog = new JDialog();
            dialog.setSize(100, 50);
            dialog.setVisible(true);
            // Showing the dialog does not fire windowClosed; only its disposal does, so the latch
            // counts down only through removeFrame.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    closed.countDown();
                }
            });
            controller.setItFrame(dialog);
        });
        // Called from the test thread, not from the event dispatch thread.
        controller.removeFrame();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
    }
}
