/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.gui.theme.ThemeConstants;
import com.telsaria.cuba.web.sys.WebScreens;

import com.vaadin.server.VaadinSession;

import java.util.Collections;
import java.util.Locale;

/**
 * The web client application of one user (one Vaadin session): its connection, locale, theme and the
 * window manager of the current UI.
 */
public abstract class App {

    public static final String NAME = "cuba_App";

    protected Connection connection;
    protected final com.telsaria.cuba.web.exception.ExceptionHandlers exceptionHandlers =
            new com.telsaria.cuba.web.exception.ExceptionHandlers(this);
    protected Locale locale = Locale.getDefault();
    protected ThemeConstants themeConstants = new ThemeConstants(Collections.emptyMap());

    /** The App of the current Vaadin session. */
    public static App getInstance() {
        VaadinSession session = VaadinSession.getCurrent();
        App app = session == null ? null : session.getAttribute(App.class);
        if (app == null) {
            throw new IllegalStateException("No App is bound to the current session");
        }
        return app;
    }

    public static boolean isBound() {
        VaadinSession session = VaadinSession.getCurrent();
        return session != null && session.getAttribute(App.class) != null;
    }

    /** Binds this App to the current Vaadin session. */
    public void bind(VaadinSession session) {
        session.setAttribute(App.class, this);
    }

    public void init(Locale requestLocale) {
        if (requestLocale != null) {
            this.locale = requestLocale;
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public ThemeConstants getThemeConstants() {
        return themeConstants;
    }

    /** The window manager of the current UI. */
    public WebScreens getWindowManager() {
        AppUI ui = AppUI.getCurrent();
        if (ui == null) {
            throw new IllegalStateException("No UI is bound to the current thread");
        }
        return ui.getScreens();
    }

    /** Creates the top-level window (login or main) of a new UI. */
    public abstract void createTopLevelWindow(AppUI ui);

    /** Called on each UI heartbeat. */
    public void onHeartbeat() {
    }

    /** Tries to log in without the login window (remember-me, trusted login); does nothing by default. */
    public void loginOnStart() {
    }
}
