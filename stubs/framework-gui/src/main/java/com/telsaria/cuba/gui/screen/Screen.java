/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

import com.telsaria.cuba.gui.components.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A screen controller. Its lifecycle events go to the registered listeners and to the controller's
 * {@link Subscribe} methods that take the event type.
 */
public abstract class Screen implements FrameOwner {

    private String id;
    private Window window;
    private ScreenContext screenContext;
    /**
     * No method of this stub assigns this field, so getScreenData() always returns null, whereas
     * the framework gives each screen its screen data.
     */
    private ScreenData screenData;

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Window getWindow() {
        return window;
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    public ScreenContext getScreenContext() {
        return screenContext;
    }

    void setScreenContext(ScreenContext screenContext) {
        this.screenContext = screenContext;
    }

    public ScreenData getScreenData() {
        return screenData;
    }

    @SuppressWarnings("unchecked")
    protected <E> void addListener(Class<E> eventType, Consumer<E> listener) {
        listeners.computeIfAbsent(eventType, k -> new ArrayList<>()).add((Consumer<Object>) listener);
    }

    public void addAfterCloseListener(Consumer<AfterCloseEvent> listener) {
        addListener(AfterCloseEvent.class, listener);
    }

    /** Delivers an event to the listeners of its type and to the matching {@link Subscribe} methods. */
    public void fireEvent(EventObject event) {
        List<Consumer<Object>> list = listeners.get(event.getClass());
        if (list != null) {
            for (Consumer<Object> l : new ArrayList<>(list)) {
                l.accept(event);
            }
        }
        invokeSubscribers(this, event);
    }

    static void invokeSubscribers(Object controller, EventObject event) {
        for (Class<?> c = controller.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Subscribe s = m.getAnnotation(Subscribe.class);
                // Methods whose Subscribe annotation names a component id or a target are skipped
                // here, so only the controller's own lifecycle events reach them; the framework
                // also wires such methods to events of the named components.
                if (s != null && s.value().isEmpty() && s.id().isEmpty() && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == event.getClass()) {
                    try {
                        m.setAccessible(true);
                        m.invoke(controller, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        Throwable t = e.getTargetException();
                        throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                    }
                }
            }
        }
    }

    /** Closes the screen: fires BeforeCloseEvent (which may prevent it), removes it, fires AfterCloseEvent. */
    public OperationResult close(CloseAction action) {
        BeforeCloseEvent before = new BeforeCloseEvent(this, action);
        fireEvent(before);
        if (before.isClosePrevented()) {
            return OperationResult.fail();
        }
        if (screenContext != null && screenContext.getScreens() != null) {
            screenContext.getScreens().remove(this);
        }
        fireEvent(new AfterCloseEvent(this, action));
        fireEvent(new AfterDetachEvent(this));
        return OperationResult.success();
    }

    /** Shows the screen through the screens manager of its context. */
    public OperationResult show() {
        if (screenContext != null && screenContext.getScreens() != null) {
            screenContext.getScreens().show(this);
        }
        return OperationResult.success();
    }

    /** Closes the screen with the window-close action. */
    public OperationResult closeWithDefaultAction() {
        return close(WINDOW_CLOSE_ACTION);
    }

    public OperationResult close(StandardOutcome outcome) {
        return close(outcome.getCloseAction());
    }

    public static class InitEvent extends EventObject {
        private final ScreenOptions options;

        public InitEvent(Screen source, ScreenOptions options) {
            super(source);
            this.options = options;
        }

        @Override
        public Screen getSource() {
            return (Screen) super.getSource();
        }

        public ScreenOptions getOptions() {
            return options;
        }
    }

    public static class AfterInitEvent extends EventObject {
        private final ScreenOptions options;

        public AfterInitEvent(Screen source, ScreenOptions options) {
            super(source);
            this.options = options;
        }

        @Override
        public Screen getSource() {
            return (Screen) super.getSource();
        }

        public ScreenOptions getOptions() {
            return options;
        }
    }

    public static class BeforeShowEvent extends EventObject {
        public BeforeShowEvent(Screen source) {
            super(source);
        }

        @Override
        public Screen getSource() {
            return (Screen) super.getSource();
        }
    }

    public static class AfterShowEvent extends EventObject {
        public AfterShowEvent(Screen source) {
            super(source);
        }

        @Override
        public Screen getSource() {
            return (Screen) super.getSource();
        }
    }

    public static class BeforeCloseEvent extends EventObject {
        private final CloseAction closeAction;
        /**
         * Nothing in this stub can set this flag, so close() always goes on and returns success;
         * the framework's BeforeCloseEvent has preventWindowClose() for that.
         */
        private boolean closePrevented;

        public BeforeCloseEvent(Screen source, CloseAction closeAction) {
            super(source);
            this.closeAction = closeAction;
        }

        @Override
        public Screen getSource() {
            return (Screen) super.getSource();
        }

        public CloseAction getCloseAction() {
            return closeAction;
        }

        public boolean isClosePrevented() {
            return closePrevented;
        }
    }

    public static class AfterCloseEvent extends EventObject {
        private final CloseAction closeAction;

        public AfterCloseEvent(Screen source, CloseAction closeAction) {
            super(source);
            this.closeAction = closeAction;
        }

        @Override
        public Screen getSource() {
            return (Screen) super.getSource();
        }

        public CloseAction getCloseAction() {
            return closeAction;
        }

        public Screen getScreen() {
            return getSource();
        }

        public boolean closedWith(StandardOutcome outcome) {
            return outcome.getCloseAction() == closeAction;
        }
    }

    public static class AfterDetachEvent extends EventObject {
        public AfterDetachEvent(Screen source) {
            super(source);
        }

        @Override
        public Screen getSource() {
            return (Screen) super.getSource();
        }
    }

    protected com.telsaria.cuba.core.global.BeanLocator getBeanLocator() {
        return com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.BeanLocator.NAME);
    }
}
