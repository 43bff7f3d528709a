/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.web.widgets.CubaTimer;
import com.vaadin.shared.Registration;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A timer driven by Vaadin's UI polling: while it runs the UI polls the server at the timer's delay (the shortest of
 * the UI's running timers, CubaTimer.updatePollInterval), and each poll
 * after the delay has passed fires the timer's action (once, or again and again when repeating).
 */
public class WebTimer extends WebAbstractComponent<com.vaadin.ui.Label> implements Timer {

    protected boolean repeating;
    protected int delay;
    protected boolean running;
    protected long nextRun;
    protected UI ui;
    protected Registration pollRegistration;
    protected final List<Consumer<TimerActionEvent>> actionListeners = new ArrayList<>();
    protected final List<Consumer<TimerStopEvent>> stopListeners = new ArrayList<>();

    public WebTimer() {
        component = new com.vaadin.ui.Label();
        component.setVisible(false);
    }

    @Override
    public void start() {
        if (delay <= 0) {
            throw new IllegalStateException("Timer delay is not set");
        }
        ui = UI.getCurrent();
        if (ui == null) {
            throw new IllegalStateException("A timer runs in a UI");
        }
        if (running) {
            return;
        }
        running = true;
        nextRun = System.currentTimeMillis() + delay;
        pollRegistration = ui.addPollListener(new CubaTimer.TimerPollListener() {
            @Override
            public int getTimerDelay() {
                return delay;
            }

            @Override
            public void poll(com.vaadin.event.UIEvents.PollEvent event) {
                onPoll();
            }
        });
        CubaTimer.updatePollInterval(ui);
    }

    protected void onPoll() {
        if (!running || System.currentTimeMillis() < nextRun) {
            return;
        }
        TimerActionEvent event = new TimerActionEvent(this);
        for (Consumer<TimerActionEvent> listener : new ArrayList<>(actionListeners)) {
            listener.accept(event);
        }
        if (repeating && running) {
            nextRun = System.currentTimeMillis() + delay;
        } else {
            stop();
        }
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (pollRegistration != null) {
            pollRegistration.remove();
            pollRegistration = null;
            // the UI's other timers go on polling
            CubaTimer.updatePollInterval(ui);
        }
        TimerStopEvent event = new TimerStopEvent(this);
        for (Consumer<TimerStopEvent> listener : new ArrayList<>(stopListeners)) {
            listener.accept(event);
        }
    }

    @Override
    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public void setDelay(int delayMs) {
        this.delay = delayMs;
    }

    @Override
    public void addTimerActionListener(Consumer<TimerActionEvent> listener) {
        actionListeners.add(listener);
    }

    @Override
    public void addTimerStopListener(Consumer<TimerStopEvent> listener) {
        stopListeners.add(listener);
    }
}
