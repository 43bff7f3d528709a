/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.event.UIEvents;
import com.vaadin.shared.Registration;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A timer of a UI: while running, the browser polls the server every delay (the shortest delay of the UI's running
 * timers) and the action listeners are called on each poll once the delay has passed.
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
        pollRegistration = ui.addPollListener(new TimerPollListener() {
            @Override
            public int getTimerDelay() {
                return delay;
            }

            @Override
            public void poll(UIEvents.PollEvent event) {
                onPoll();
            }
        });
        updatePollInterval(ui);
    }

    /** The poll listener of a running timer of a UI (a CubaTimer or a screen's timer), with the timer's delay. */
    public interface TimerPollListener extends UIEvents.PollListener {
        int getTimerDelay();
    }

    /** The UI polls at the shortest delay of its running timers, and not at all when none runs. */
    public static void updatePollInterval(UI ui) {
        ui.setPollInterval(ui.getListeners(UIEvents.PollEvent.class).stream()
                .filter(listener -> listener instanceof TimerPollListener)
                .mapToInt(listener -> ((TimerPollListener) listener).getTimerDelay())
                .min().orElse(-1));
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (pollRegistration != null) {
            pollRegistration.remove();
            pollRegistration = null;
            updatePollInterval(ui);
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
