package com.telsaria.thesis.web.server;

import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.security.ThesisLoginScreenAuthDelegate;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.context.ApplicationContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

/**
 * A browser session of the web client against the running core with {@code admin} logged in (as the login window
 * does it), and the project's window manager, which opens the screens by their ids from web-screens.xml. The server
 * tests extend it: the core and the web client start once, and each test's session and UI are unbound after it.
 */
abstract class WebScreensTestSupport {

    protected static ApplicationContext context;

    /** Vaadin keeps the current session and UI weakly: the test holds them while it runs. */
    private static final java.util.List<Object> held = new java.util.ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        context = WebTestClient.start();
    }

    @AfterEach
    void unbind() {
        UI.setCurrent(null);
        VaadinSession.setCurrent(null);
    }

    static ThesisWebWindowManagerImpl loginAdmin(ApplicationContext context) throws Exception {
        return login(context, "admin", "admin");
    }

    /**
     * A new browser session whose UI (of that session), with the project's window manager, is bound to this thread; the user logs in
     * there as the login window does it (a failed login throws). App.getInstance() is its application.
     */
    static ThesisWebWindowManagerImpl login(ApplicationContext context, String login, String password) throws Exception {
        UI.setCurrent(null);
        VaadinSession session = WebTestClient.newVaadinSession();
        DocflowApp app = new DocflowApp();
        held.add(session);
        context.getAutowireCapableBeanFactory().autowireBean(app);
        Method init = App.class.getDeclaredMethod("init", Locale.class);
        init.setAccessible(true);
        init.invoke(app, Locale.ENGLISH);

        // the browser's UI of that application, bound to this thread, with the project's window manager
        AppUI ui = context.getBean(AppUI.NAME, AppUI.class);
        Field appField = AppUI.class.getDeclaredField("app");
        appField.setAccessible(true);
        appField.set(ui, app);
        ui.setSession(session);
        held.add(ui);
        UI.setCurrent(ui);
        ThesisWebWindowManagerImpl windowManager = new ThesisWebWindowManagerImpl(ui);
        context.getAutowireCapableBeanFactory().autowireBean(windowManager);
        ui.setScreens(windowManager);
        // before the login the browser's UI holds the anonymous session
        ui.setUserSession(app.getConnection().getSession());

        HashMap<String, Object> params = new HashMap<>();
        params.put("clientType", "WEB");
        context.getBean(ThesisLoginScreenAuthDelegate.class).doLogin(login, password, Locale.ENGLISH, params);
        ui.setUserSession(app.getConnection().getSession());
        // the main window the login opens (here without its panes), which e.g. the card browsers ask to reload the folders
        app.setMainWindow(new com.telsaria.thesis.web.app.mainwindow.ThesisAppMainWindow());
        return windowManager;
    }

    /** The text as the browser types it into a text field: a change of the user's. */
    static void typeInto(com.vaadin.ui.TextField field, String text) throws Exception {
        java.lang.reflect.Method typed = com.vaadin.ui.AbstractField.class.getDeclaredMethod("setValue", Object.class, boolean.class);
        typed.setAccessible(true);
        typed.invoke(field, text, true);
    }
}
