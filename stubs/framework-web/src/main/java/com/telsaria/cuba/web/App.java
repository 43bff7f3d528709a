/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.theme.ThemeConstants;
import com.telsaria.cuba.web.sys.WebScreens;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The web client application of one user (one Vaadin session): its connection, locale, theme and the
 * window manager of the current UI.
 */
public abstract class App {

    public static final String NAME = "cuba_App";

    /** The theme of the web client's UIs. */
    public static final String THEME = "halo";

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

    protected void init(Locale requestLocale) {
        if (requestLocale != null) {
            this.locale = requestLocale;
        }
        if (com.telsaria.cuba.core.sys.AppContext.getApplicationContext() != null && com.telsaria.cuba.core.sys.AppContext
                .getApplicationContext().containsBean(com.telsaria.cuba.gui.theme.ThemeConstantsRepository.NAME)) {
            // the constants of the theme the UI shows (halo)
            themeConstants = com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.gui.theme.ThemeConstantsRepository>get(
                    com.telsaria.cuba.gui.theme.ThemeConstantsRepository.NAME).getConstants(THEME);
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

    /** Re-creates the top-level window of the current UI (after a locale change, a login or a logout). */
    public void createTopLevelWindow() {
        createTopLevelWindow(AppUI.getCurrent());
    }

    /** Adds a cookie to the current response. */
    public void addCookie(String name, String value, int maxAge) {
        javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(name, value);
        cookie.setMaxAge(maxAge);
        cookie.setPath("/");
        com.vaadin.server.VaadinResponse response = com.vaadin.server.VaadinService.getCurrentResponse();
        if (response != null) {
            response.addCookie(cookie);
        }
    }

    /** The value of the current request's cookie of that name, or null. */
    public String getCookieValue(String name) {
        com.vaadin.server.VaadinRequest request = com.vaadin.server.VaadinService.getCurrentRequest();
        javax.servlet.http.Cookie[] cookies = request == null ? null : request.getCookies();
        if (cookies != null) {
            for (javax.servlet.http.Cookie cookie : cookies) {
                if (name.equals(cookie.getName()))
                    return cookie.getValue();
            }
        }
        return null;
    }

    /** Removes a cookie by sending it expired. */
    public void removeCookie(String name) {
        addCookie(name, "", 0);
    }

    /** Called on each UI heartbeat. */
    public void onHeartbeat() {
    }

    /** Tries to log in without the login window (remember-me, trusted login); does nothing by default. */
    public void loginOnStart() {
    }

    /**
     * Logs the user out: first the open screens of each UI of the session close, last opened first, without asking
     * (unsaved changes are dropped), so their close listeners save their settings while the user's session is valid;
     * then the connection's state change makes the UIs show the login window.
     */
    public void logout() {
        UI current = UI.getCurrent();
        Set<UI> uis = new LinkedHashSet<>();
        uis.add(current);
        if (VaadinSession.getCurrent() != null) {
            uis.addAll(VaadinSession.getCurrent().getUIs());
        }
        try {
            for (UI ui : uis) {
                if (ui instanceof AppUI) {
                    UI.setCurrent(ui);
                    List<Window> windows = new ArrayList<>(((AppUI) ui).getScreens().getOpenWindows());
                    Collections.reverse(windows);
                    windows.forEach(w -> w.close(Window.CLOSE_ACTION_ID, true));
                }
            }
        } finally {
            UI.setCurrent(current);
            if (connection != null) {
                connection.logout();
            }
        }
    }
}
