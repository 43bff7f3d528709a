/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.web.security.events.AppLoggedInEvent;
import com.telsaria.cuba.web.security.events.AppStartedEvent;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import java.util.Locale;

import javax.inject.Inject;

/**
 * The web client application of one Vaadin session: it makes the connection, re-creates the top-level
 * window of the session's UIs when the user logs in or out (the login window "loginWindow" while not
 * authenticated, then the main window "mainWindow"), and publishes AppStartedEvent (where trusted logins
 * happen) and AppLoggedInEvent; after a login the current UI handles the link kept until then.
 */
public class DefaultApp extends App implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final String LOGIN_WINDOW_ID = "loginWindow";
    public static final String MAIN_WINDOW_ID = "mainWindow";

    @Inject
    protected WebConfig webConfig;

    @Inject
    protected GlobalConfig globalConfig;

    @Override
    protected void init(Locale requestLocale) {
        super.init(requestLocale);
        VaadinSession session = VaadinSession.getCurrent();
        if (session != null) {
            bind(session);
        }
        connection = createConnection();
        if (connection instanceof DefaultConnection) {
            ((DefaultConnection) connection).loginAnonymous(locale);
        }
        connection.addStateChangeListener(event -> {
            try {
                connectionStateChanged(event);
            } catch (LoginException e) {
                throw new IllegalStateException(e);
            }
        });
        connection.addUserSubstitutionListener(this::userSubstituted);
        initExceptionHandlers(false);
    }

    protected Connection createConnection() {
        if (AppContext.getApplicationContext() != null
                && AppContext.getApplicationContext().containsBean(Connection.NAME)) {
            return AppBeans.getPrototype(Connection.NAME);
        }
        return new DefaultConnection();
    }

    /** Sets up the exception handlers for a connected or not connected user; drops the previous ones. */
    protected void initExceptionHandlers(boolean isConnected) {
        exceptionHandlers.removeAll();
    }

    /** The login or logout of the connection: the exception handlers and the windows of every UI follow it. */
    public void connectionStateChanged(Connection.StateChangeEvent event) throws LoginException {
        if (!event.isConnected() && connection instanceof DefaultConnection) {
            // after a logout the login window runs under the anonymous session again
            ((DefaultConnection) connection).loginAnonymous(locale);
        }
        initExceptionHandlers(event.isConnected());
        VaadinSession session = VaadinSession.getCurrent();
        if (session != null) {
            for (UI ui : session.getUIs()) {
                if (ui instanceof AppUI) {
                    ((AppUI) ui).setUserSession(connection.getSession());
                    createTopLevelWindow((AppUI) ui);
                }
            }
        } else if (AppUI.getCurrent() != null) {
            AppUI.getCurrent().setUserSession(connection.getSession());
            createTopLevelWindow(AppUI.getCurrent());
        }
        if (connection.isAuthenticated() && AppContext.getApplicationContext() != null) {
            AppContext.getApplicationContext().publishEvent(new AppLoggedInEvent(this));
        }
        if (connection.isAuthenticated() && AppUI.getCurrent() != null) {
            // the link the user came with, kept until the login
            AppUI.getCurrent().processKeptLink();
        }
    }

    /** The user switched to a substituted user: the windows are made anew under the connection's new session. */
    protected void userSubstituted(Connection.UserSubstitutedEvent event) {
        if (AppUI.getCurrent() != null) {
            AppUI.getCurrent().setUserSession(connection.getSession());
            createTopLevelWindow(AppUI.getCurrent());
        }
    }

    /** Publishes AppStartedEvent: listeners may log the user in without the login window. */
    @Override
    public void loginOnStart() {
        if (AppContext.getApplicationContext() != null) {
            AppContext.getApplicationContext().publishEvent(new AppStartedEvent(this));
        }
    }

    /** Shows the login window while the user is not authenticated, the main window after. */
    @Override
    public void createTopLevelWindow(AppUI ui) {
        String windowId = connection != null && connection.isAuthenticated() ? MAIN_WINDOW_ID : LOGIN_WINDOW_ID;
        WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
        WindowInfo windowInfo = windowConfig.getWindowInfo(windowId);
        Window window = ui.getScreens().openWindow(windowInfo, new WindowManager.OpenType(OpenMode.ROOT));
        ui.setTopLevelWindow(window);
    }
}
