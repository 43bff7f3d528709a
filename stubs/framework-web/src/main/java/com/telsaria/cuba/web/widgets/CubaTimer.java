/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.event.UIEvents;
import com.vaadin.shared.Registration;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A timer of a UI: while running, the browser polls the server every delay and the action listeners are
 * called on each poll once the delay has passed.
 */
public class CubaTimer {

    protected int delay = 1000;
    protected boolean repeating;
    protected boolean running;
    protected long lastRun;
    protected UI ui;
    protected Registration pollRegistration;
    protected final List<Consumer<CubaTimer>> actionListeners = new ArrayList<>();

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public boolean isRunning() {
        return running;
    }

    public void addActionListener(Consumer<CubaTimer> listener) {
        actionListeners.add(listener);
    }

    public void start() {
        if (running) {
            return;
        }
        ui = UI.getCurrent();
        if (ui == null) {
            throw new IllegalStateException("No UI to run the timer in");
        }
        running = true;
        lastRun = System.currentTimeMillis();
        pollRegistration = ui.addPollListener((UIEvents.PollListener) event -> onPoll());
        if (ui.getPollInterval() < 0 || ui.getPollInterval() > delay) {
            ui.setPollInterval(delay);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (pollRegistration != null) {
            pollRegistration.remove();
            pollRegistration = null;
        }
    }

    protected void onPoll() {
        long now = System.currentTimeMillis();
        if (!running || now - lastRun < delay) {
            return;
        }
        lastRun = now;
        if (!repeating) {
            stop();
        }
        for (Consumer<CubaTimer> listener : new ArrayList<>(actionListeners)) {
            listener.accept(this);
        }
    }
}
