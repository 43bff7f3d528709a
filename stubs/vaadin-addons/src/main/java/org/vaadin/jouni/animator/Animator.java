/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package org.vaadin.jouni.animator;

import com.vaadin.ui.Component;

import org.vaadin.jouni.dom.client.Css;

import java.io.Serializable;

/** Animates a component to CSS properties after a delay over a duration. */
public final class Animator {

    private Animator() {
    }

    public static AnimationProxy.Animation animate(Component component, Css css) {
        return new AnimationProxy.Animation(component, css);
    }

    /** Holder of the animation type. */
    public static final class AnimationProxy {
        private AnimationProxy() {
        }

        /** An animation of one component: its delay and duration in milliseconds. */
        public static class Animation implements Serializable {
            private final Component component;
            private final Css css;
            private int delay;
            private int duration;

            Animation(Component component, Css css) {
                this.component = component;
                this.css = css;
            }

            public Animation delay(int delayMs) {
                this.delay = delayMs;
                return this;
            }

            public Animation duration(int durationMs) {
                this.duration = durationMs;
                return this;
            }

            public Component getComponent() {
                return component;
            }

            public int getDelay() {
                return delay;
            }

            public int getDuration() {
                return duration;
            }
        }
    }
}
