/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.EventObject;
import java.util.function.Consumer;

/** Calls its listeners after a delay, once or repeatedly, until stopped. */
public interface Timer extends Component.HasXmlDescriptor, Component.BelongToFrame, Component {

    String NAME = "timer";

    void start();

    void stop();

    void setRepeating(boolean repeating);

    int getDelay();

    void setDelay(int delayMs);

    void addTimerActionListener(Consumer<TimerActionEvent> listener);

    void addTimerStopListener(Consumer<TimerStopEvent> listener);

    @Deprecated
    default void addActionListener(ActionListener listener) {
        addTimerActionListener(e -> listener.timerAction(e.getSource()));
    }

    /**
     * In this stub removing does nothing, so a listener added through addActionListener keeps
     * being called, whereas the framework's timer takes the given listener off.
     */
    @Deprecated
    default void removeActionListener(ActionListener listener) {
    }

    @Deprecated
    default void addStopListener(StopListener listener) {
        addTimerStopListener(e -> listener.timerStopped(e.getSource()));
    }

    @FunctionalInterface
    interface StopListener {
        void timerStopped(Timer timer);
    }

    @FunctionalInterface
    interface ActionListener {
        void timerAction(Timer timer);
    }

    class TimerActionEvent extends EventObject {
        public TimerActionEvent(Timer source) {
            super(source);
        }

        @Override
        public Timer getSource() {
            return (Timer) super.getSource();
        }
    }

    class TimerStopEvent extends EventObject {
        public TimerStopEvent(Timer source) {
            super(source);
        }

        @Override
        public Timer getSource() {
            return (Timer) super.getSource();
        }
    }
}
