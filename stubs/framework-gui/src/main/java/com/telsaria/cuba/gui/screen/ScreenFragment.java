/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

import com.telsaria.cuba.gui.components.Fragment;

import java.util.EventObject;

/** A reusable part of a screen, with its own controller. */
public abstract class ScreenFragment implements FrameOwner {

    private Fragment fragment;
    private FrameOwner hostController;
    private ScreenContext screenContext;
    private ScreenData screenData;

    public Fragment getFragment() {
        return fragment;
    }

    /** The fragment component (set by the descriptor loader that makes it). */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public FrameOwner getHostController() {
        return hostController;
    }

    /** The controller of the screen (or fragment) this one is placed in. */
    public void setHostController(FrameOwner hostController) {
        this.hostController = hostController;
    }

    protected Screen getHostScreen() {
        return UiControllerUtils.getScreen(hostController);
    }

    public ScreenContext getScreenContext() {
        return screenContext;
    }

    public ScreenData getScreenData() {
        return screenData;
    }

    /** Delivers an event to the fragment's {@link Subscribe} methods that take its type. */
    public void fireEvent(EventObject event) {
        Screen.invokeSubscribers(this, event);
    }

    public static class InitEvent extends EventObject {
        public InitEvent(ScreenFragment source) {
            super(source);
        }

        @Override
        public ScreenFragment getSource() {
            return (ScreenFragment) super.getSource();
        }
    }

    public static class AfterInitEvent extends EventObject {
        public AfterInitEvent(ScreenFragment source) {
            super(source);
        }

        @Override
        public ScreenFragment getSource() {
            return (ScreenFragment) super.getSource();
        }
    }

    public static class AttachEvent extends EventObject {
        public AttachEvent(ScreenFragment source) {
            super(source);
        }

        @Override
        public ScreenFragment getSource() {
            return (ScreenFragment) super.getSource();
        }
    }

    protected com.telsaria.cuba.core.global.BeanLocator getBeanLocator() {
        return com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.BeanLocator.NAME);
    }
}
