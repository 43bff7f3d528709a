/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.Dialogs;
import com.telsaria.cuba.gui.Fragments;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.Screens;
import com.telsaria.cuba.gui.UrlRouting;
import com.telsaria.cuba.gui.components.RootWindow;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.navigation.NavigationState;
import com.telsaria.cuba.gui.sys.TestIdManager;
import com.telsaria.cuba.security.app.TrustedClientService;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.sys.CubaHttpFilter;
import com.telsaria.cuba.web.sys.LinkHandler;
import com.telsaria.cuba.web.sys.WebScreens;
import com.telsaria.cuba.web.sys.navigation.History;
import com.telsaria.cuba.web.sys.navigation.UrlChangeHandler;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

/**
 * The Vaadin UI of the web client: it holds the App (made once per Vaadin session from the servlet's
 * "application" parameter and autowired), the user session, the UI services (window manager, dialogs,
 * notifications, browser tools, URL routing and history) and the top-level window; it hands its errors to
 * the App's exception handlers. Over the Vaadin theme it shows the styles of the application's theme (app.css).
 */
@StyleSheet("vaadin://themes/" + App.THEME + "/app.css")
public class AppUI extends UI implements ErrorHandler {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(AppUI.class);

    public static final String NAME = "cuba_AppUI";

    /** The servlet init parameter naming the App class. */
    public static final String APPLICATION_PARAM = "application";

    protected App app;
    protected UserSession userSession;
    protected WebScreens screens;
    protected Dialogs dialogs;
    protected Notifications notifications;
    protected com.telsaria.cuba.gui.WebBrowserTools webBrowserTools;
    protected Fragments fragments;
    protected UrlRouting urlRouting;
    protected History history;
    protected UrlChangeHandler urlChangeHandler;
    protected RootWindow topLevelWindow;
    protected final TestIdManager testIdManager = new TestIdManager();
    protected boolean testMode;
    protected boolean performanceTestMode;
    /** The inline CSS that HtmlAttributes applied, by component, sent again on a reload. */
    protected final Map<com.vaadin.ui.Component, String> appliedCss = new WeakHashMap<>();

    @Inject
    protected GlobalConfig globalConfig;

    @Inject
    protected Messages messages;

    @Inject
    protected TrustedClientService trustedClientService;

    @Inject
    protected UserSessionService userSessionService;

    public static AppUI getCurrent() {
        return (AppUI) UI.getCurrent();
    }

    @Override
    protected void init(VaadinRequest request) {
        try {
            setErrorHandler(this);
            if (!App.isBound()) {
                app = createApplication();
                app.init(request.getLocale());
                publishAppInitializedEvent(app);
            } else {
                app = App.getInstance();
            }
            if (app.getConnection() != null) {
                setUserSession(app.getConnection().getSession());
            }
            setupUI();
        } catch (Exception e) {
            log.error("Unable to init ui", e);
            showCriticalExceptionMessage(e);
        }
    }

    /** Makes the App of the servlet's "application" parameter and autowires it. */
    protected App createApplication() {
        String className = VaadinService.getCurrent() == null ? null
                : VaadinService.getCurrent().getDeploymentConfiguration()
                .getApplicationOrSystemProperty(APPLICATION_PARAM, null);
        if (StringUtils.isBlank(className)) {
            className = DefaultApp.class.getName();
        }
        try {
            App application = (App) Class.forName(className).getDeclaredConstructor().newInstance();
            if (AppContext.getApplicationContext() != null) {
                autowireContext(application, AppContext.getApplicationContext());
            }
            return application;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create the application " + className, e);
        }
    }

    protected void publishAppInitializedEvent(App app) {
    }

    protected void initJsLibraries() {
    }

    protected void initInternalComponents() {
    }

    /** Whether the middleware still knows the connection's session. */
    protected boolean isUserSessionAlive(Connection connection) {
        UserSession session = connection.getSession();
        if (session == null || userSessionService == null) {
            return true;
        }
        try {
            return userSessionService.getUserSession(session.getId()) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Tries the logins on start (single sign-on) when not connected, then shows the top-level window. */
    protected void setupUI() throws LoginException {
        if (!app.getConnection().isConnected()) {
            app.loginOnStart();
        }
        if (topLevelWindow == null) {
            app.createTopLevelWindow(this);
        }
    }

    /** A page (re)loaded in a browser tab whose UI is kept (@PreserveOnRefresh): the link it came with is handled too. */
    @Override
    protected void refresh(VaadinRequest request) {
        super.refresh(request);
        appliedCss.forEach(com.telsaria.cuba.web.gui.components.WebHtmlAttributes::execute);
        processExternalLink(request, getUrlRouting().getState());
    }

    /** Handles the link the page came with (kept in the HTTP session by CubaHttpFilter). */
    protected void processExternalLink(VaadinRequest request, NavigationState requestedState) {
        processKeptLink();
    }

    /**
     * Handles the kept link through the "cuba_LinkHandler" bean once the user is logged in, and forgets it; until
     * then it stays kept (the App calls this again after the login).
     */
    @SuppressWarnings("unchecked")
    public void processKeptLink() {
        WrappedSession session = VaadinSession.getCurrent() == null ? null : VaadinSession.getCurrent().getSession();
        if (session == null || app == null || !app.getConnection().isAuthenticated()
                || session.getAttribute(CubaHttpFilter.LAST_REQUEST_PARAMS_ATTR) == null) {
            return;
        }
        Map<String, String> params = new HashMap<>(
                (Map<String, String>) session.getAttribute(CubaHttpFilter.LAST_REQUEST_PARAMS_ATTR));
        String action = (String) session.getAttribute(CubaHttpFilter.LAST_REQUEST_ACTION_ATTR);
        session.removeAttribute(CubaHttpFilter.LAST_REQUEST_PARAMS_ATTR);
        session.removeAttribute(CubaHttpFilter.LAST_REQUEST_ACTION_ATTR);
        LinkHandler linkHandler = (LinkHandler) AppContext.getApplicationContext()
                .getBean(LinkHandler.NAME, app, action, params);
        try {
            linkHandler.handle();
        } catch (RuntimeException e) {
            // the link's failure is shown as the UI's error, not as the failure of the login that handles it
            error(new com.vaadin.server.ErrorEvent(e));
        }
    }

    protected void showCriticalExceptionMessage(Exception exception) {
        setContent(new Label("Unable to start the application: " + exception.getMessage()));
    }

    /**
     * Hands a UI error to the App's exception handlers, in this UI and with its user's security context: an error of
     * an access() from another thread (a background task's outcome) comes here after the access, with no UI bound.
     */
    @Override
    public void error(com.vaadin.server.ErrorEvent event) {
        Map<Class<?>, com.vaadin.util.CurrentInstance> previous = com.vaadin.util.CurrentInstance.setCurrent(this);
        com.telsaria.cuba.core.sys.SecurityContext securityContext = AppContext.getSecurityContext();
        if (securityContext == null && userSession != null) {
            AppContext.setSecurityContext(new com.telsaria.cuba.core.sys.SecurityContext(userSession));
        }
        try {
            if (app == null || !app.exceptionHandlers.handle(event)) {
                log.error("Unhandled UI error", event.getThrowable());
            }
        } finally {
            AppContext.setSecurityContext(securityContext);
            com.vaadin.util.CurrentInstance.restoreInstances(previous);
        }
    }

    /** Autowires a UI service or the App with the beans of the application context. */
    protected void autowireContext(Object instance, ApplicationContext applicationContext) {
        applicationContext.getAutowireCapableBeanFactory().autowireBean(instance);
    }

    public App getApp() {
        return app;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }

    public WebScreens getScreens() {
        if (screens == null) {
            screens = new WebScreens(this);
        }
        return screens;
    }

    public void setScreens(Screens screens) {
        this.screens = (WebScreens) screens;
    }

    public RootWindow getTopLevelWindow() {
        return topLevelWindow;
    }

    public void setTopLevelWindow(Window window) {
        this.topLevelWindow = window instanceof RootWindow ? (RootWindow) window : null;
        if (window != null) {
            setContent(createWindowContent(window));
        }
    }

    public Map<com.vaadin.ui.Component, String> getAppliedCss() {
        return appliedCss;
    }

    public TestIdManager getTestIdManager() {
        return testIdManager;
    }

    public boolean isTestMode() {
        return testMode;
    }

    /** Opens pages in the browser (target "_blank" unless the params name another). */
    public com.telsaria.cuba.gui.WebBrowserTools getWebBrowserTools() {
        if (webBrowserTools != null)
            return webBrowserTools;
        return (url, params) -> getPage().open(url,
                params != null && params.get("target") != null ? params.get("target").toString() : "_blank");
    }

    public void setWebBrowserTools(com.telsaria.cuba.gui.WebBrowserTools webBrowserTools) {
        this.webBrowserTools = webBrowserTools;
    }

    public Notifications getNotifications() {
        return notifications != null ? notifications : AppBeans.get(Notifications.NAME);
    }

    public void setNotifications(Notifications notifications) {
        this.notifications = notifications;
    }

    public Dialogs getDialogs() {
        return dialogs != null ? dialogs : AppBeans.get(Dialogs.NAME);
    }

    public void setDialogs(Dialogs dialogs) {
        this.dialogs = dialogs;
    }

    public void setFragments(Fragments fragments) {
        this.fragments = fragments;
    }

    public UrlRouting getUrlRouting() {
        if (urlRouting == null) {
            urlRouting = new com.telsaria.cuba.web.sys.WebUrlRouting(this);
        }
        return urlRouting;
    }

    public void setUrlRouting(UrlRouting urlRouting) {
        this.urlRouting = urlRouting;
    }

    public History getHistory() {
        return history;
    }

    public void setHistory(History history) {
        this.history = history;
    }

    public void setUrlChangeHandler(UrlChangeHandler urlChangeHandler) {
        this.urlChangeHandler = urlChangeHandler;
    }

    /** Whether the user can reach the component: no modal window is open, or the component is in the topmost one. */
    public boolean isAccessibleForUser(com.vaadin.ui.Component component) {
        com.vaadin.ui.Window topModal = null;
        for (com.vaadin.ui.Window window : getWindows()) {
            if (window.isModal()) {
                topModal = window;
            }
        }
        for (com.vaadin.ui.Component c = component; topModal != null && c != null; c = c.getParent()) {
            if (c == topModal) {
                return true;
            }
        }
        return topModal == null;
    }

    /** The browser content of a top-level window: its own components, top to bottom, the first one of full height expanded. */
    /** A window given no place opens in the middle of the page. */
    @Override
    public void addWindow(com.vaadin.ui.Window window) {
        if (window.getPositionX() < 0 && window.getPositionY() < 0) {
            window.center();
        }
        super.addWindow(window);
    }

    public com.vaadin.ui.Component createWindowContent(Window window) {
        // the layout the window was made with (what it unwraps to), else a new one
        com.vaadin.ui.VerticalLayout content = window.unwrap(com.vaadin.ui.VerticalLayout.class);
        if (content == null) {
            content = new com.vaadin.ui.VerticalLayout();
        }
        content.removeAllComponents();
        content.setSizeFull();
        content.setMargin(false);
        content.setSpacing(false);
        content.addStyleName("c-app-window");
        boolean expanded = false;
        for (com.telsaria.cuba.gui.components.Component component : window.getOwnComponents()) {
            com.vaadin.ui.Component vComponent = com.telsaria.cuba.web.gui.components.WebComponentsHelper.getComposition(component);
            if (vComponent == null) {
                continue;
            }
            content.addComponent(vComponent);
            if (component.getAlignment() != null) {
                try {
                    content.setComponentAlignment(vComponent, (com.vaadin.ui.Alignment)
                            com.vaadin.ui.Alignment.class.getField(component.getAlignment().name()).get(null));
                } catch (ReflectiveOperationException e) {
                    log.warn("Unknown alignment " + component.getAlignment());
                }
            }
            if (component.getHeight() == 100 && component.getHeightSizeUnit() == com.telsaria.cuba.gui.components.SizeUnit.PERCENTAGE) {
                content.setExpandRatio(vComponent, 1);
                expanded = true;
            }
        }
        if (!expanded) {
            // nothing fills the window: each component takes its own height, one under the other
            content.setHeightUndefined();
        }
        if (window.getCaption() != null && getPage() != null) {
            getPage().setTitle(window.getCaption());
        }
        return content;
    }
}
