/*
 * Attaches a client-side script to a server component and turns the script's "moved" callback into
 * typed events. The script calls the function with two numbers. The first becomes newBottom and
 * the second newRight of a DragMoveEvent. That event is published on the extension's own EventHub
 * to every listener registered through addMovedListener.
 */
package com.telsaria.thesis.web.app.mainwindow;

import com.telsaria.bali.events.EventHub;
import com.telsaria.bali.events.Subscription;
import com.vaadin.annotations.JavaScript;
import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.ui.JavaScriptFunction;

import java.io.Serializable;
import java.util.function.Consumer;

@JavaScript("vaadin://resources/js/moveVoiceControlConsole.js")
public class MoveVoiceControlConsoleExtension<T extends AbstractClientConnector> extends AbstractJavaScriptExtension {

    protected final EventHub eventHub = new EventHub();

    public MoveVoiceControlConsoleExtension(T component) {
        extend(component);

        // The intersection cast makes the lambda serializable, so it can be stored with the
        // extension's state.
        addFunction("moved",
                (JavaScriptFunction & Serializable) arguments -> eventHub.publish(DragMoveEvent.class, new DragMoveEvent(
                        arguments.getNumber(0),
                        arguments.getNumber(1))));
    }

    public Subscription addMovedListener(Consumer<DragMoveEvent> listener) {
        return eventHub.subscribe(DragMoveEvent.class, listener);
    }

    public static class DragMoveEvent {

        public final double newBottom;
        public final double newRight;

        public DragMoveEvent(double newBottom, double newRight) {
            this.newRight = newRight;
            this.newBottom = newBottom;
        }
    }
}
