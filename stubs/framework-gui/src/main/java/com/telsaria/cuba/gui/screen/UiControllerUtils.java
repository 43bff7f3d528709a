/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

/** Reaches the screen, its context and data from any frame owner. */
public final class UiControllerUtils {

    private UiControllerUtils() {
    }

    public static Screen getScreen(FrameOwner frameOwner) {
        if (frameOwner instanceof Screen) {
            return (Screen) frameOwner;
        }
        if (frameOwner instanceof ScreenFragment) {
            return getScreen(((ScreenFragment) frameOwner).getHostController());
        }
        throw new IllegalArgumentException("No screen for " + frameOwner);
    }

    public static ScreenContext getScreenContext(FrameOwner frameOwner) {
        if (frameOwner instanceof ScreenFragment) {
            ScreenFragment fragment = (ScreenFragment) frameOwner;
            return fragment.getScreenContext() != null ? fragment.getScreenContext() : getScreen(frameOwner).getScreenContext();
        }
        ScreenContext context = getScreen(frameOwner).getScreenContext();
        // a window the window manager opened (the main window, the legacy screens): the current UI's screens
        return context != null ? context : () -> (com.telsaria.cuba.gui.Screens) com.telsaria.cuba.core.global.AppBeans
                .<com.telsaria.cuba.gui.WindowManagerProvider>get(com.telsaria.cuba.gui.WindowManagerProvider.NAME).get();
    }

    /** The screens manager and options the screen lives in (set by the screens manager that makes it). */
    public static void setScreenContext(Screen screen, ScreenContext screenContext) {
        screen.setScreenContext(screenContext);
    }

    public static ScreenData getScreenData(FrameOwner frameOwner) {
        if (frameOwner instanceof ScreenFragment && ((ScreenFragment) frameOwner).getScreenData() != null) {
            return ((ScreenFragment) frameOwner).getScreenData();
        }
        return getScreen(frameOwner).getScreenData();
    }
}
