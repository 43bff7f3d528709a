/*
 * Keeps a background task running while a UI timer is set: run checks once a second and returns
 * when the timer field is cleared. Whether the task finishes or is canceled, the timer is stopped,
 * the open window with id backgroundWorkWindow is closed and the field is cleared. A cancel also
 * sends the stored command to the assistant integration as a cancel command.
 */
package com.telsaria.thesis.web.app.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.web.ui.tools.AssistantIntegrationTools;

import java.util.concurrent.TimeUnit;

public class TimerBackgroundTask extends BackgroundTask {
    /**
     * Written by setTimer and stopTimerAndShowWindow and read by the worker's run loop; volatile
     * makes the cleared value visible to that loop.
     */
    volatile Timer timer;
    String command;

    public TimerBackgroundTask(long timeoutSeconds, Screen ownerWindow) {
        super(timeoutSeconds, ownerWindow);
    }

    @Override
    public Object run(TaskLifeCycle taskLifeCycle) throws Exception {
        // If setTimer was not called before run starts, timer is already null and the task returns
        // at once.
        while (timer != null) {
            TimeUnit.MILLISECONDS.sleep(1000);
        }
        return null;
    }

    @Override
    public void done(Object result) {
        super.done(result);
        stopTimerAndShowWindow();
    }

    @Override
    public void canceled() {
        super.canceled();
        stopTimerAndShowWindow();
        // Runs after the window is closed and sends whatever setCommand stored, which is null if
        // setCommand was never called.
        sendCancelCommand(command);
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    protected void sendCancelCommand(String actionName) {
        AssistantIntegrationTools integrationTools = AppBeans.get(AssistantIntegrationTools.class);
        integrationTools.sendCancelCommand(actionName);
    }

    protected void stopTimerAndShowWindow() {
        // The timer's stop listener ends the task once its result arrived; the worker's done() that
        // follows the run loop finds it ended.
        if (timer == null) {
            return;
        }
        timer.stop();
        for (Window window : App.getInstance().getWindowManager().getOpenWindows()) {
            if ("backgroundWorkWindow".equals(window.getId())) {
                window.close("close");
                break;
            }
        }
        // Clearing the field makes later calls return early and lets run exit on its next check,
        // within about a second.
        timer = null;
    }
}
