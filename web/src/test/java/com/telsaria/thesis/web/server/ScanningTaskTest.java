package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.app.common.TimerBackgroundTask;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The task that waits for a page scanned by the desktop assistant (Add > From the scanner): the page arrives, the
 * timer's stop listener ends the task (as ScanningAction's does), and the background worker then hands the task's
 * finished run to the UI with done().
 */
class ScanningTaskTest extends WebScreensTestSupport {

    @Test
    void theWorkersDoneAfterThePageArrivedShowsNoError() throws Exception {
        ThesisWebWindowManagerImpl windowManager = loginAdmin(context);
        TimerBackgroundTask task = new TimerBackgroundTask(10, (com.telsaria.cuba.gui.screen.Screen) null);
        Timer timer = AppBeans.get(ComponentsFactory.class).createTimer();
        timer.setDelay(1000);
        timer.addTimerStopListener(e -> task.done(null));
        timer.start();
        task.setTimer(timer);

        timer.stop();
        assertNull(task.run(null), "the run loop ends");
        task.done(null);

        assertTrue(windowManager.getNotifications().isEmpty());
    }
}
