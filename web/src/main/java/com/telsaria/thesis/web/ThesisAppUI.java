/*
 * Vaadin UI for the application, pushed over WebSocket with XHR fallback and kept across browser
 * refreshes. When the Spring context is injected it installs its own dialogs, notifications,
 * screens, routing, history and URL change handling. On init it then binds or creates the App,
 * restores or expires the user session, registers a JavaScript barcode callback, and, when push is
 * enabled, subscribes to card comment broadcasts. Each broadcast comment runs under the UI lock
 * with the user's security context and goes to listeners registered for that card's id.
 * Notifications added as extensions are tracked weakly so closeNotifications can close those still
 * alive.
 */
package com.telsaria.thesis.web;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.gui.Dialogs;
import com.telsaria.cuba.gui.Fragments;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.Screens;
import com.telsaria.cuba.gui.UrlRouting;
import com.telsaria.cuba.gui.WebBrowserTools;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.navigation.NavigationState;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.Connection;
import com.telsaria.cuba.web.WebConfig;
import com.telsaria.cuba.web.sys.WebBrowserToolsImpl;
import com.telsaria.cuba.web.sys.WebFragments;
import com.telsaria.cuba.web.sys.WebNotifications;
import com.telsaria.cuba.web.sys.WebUrlRouting;
import com.telsaria.cuba.web.sys.navigation.History;
import com.telsaria.cuba.web.sys.navigation.UrlChangeHandler;
import com.telsaria.cuba.web.sys.navigation.WebHistory;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.web.sys.BarCodeBootstrapListener;
import com.telsaria.thesis.web.sys.CardMessageBroadcaster;
import com.telsaria.thesis.web.sys.ThesisLocaleService;
import com.telsaria.thesis.web.sys.TsWebDialogs;
import com.telsaria.thesis.web.ui.common.avatar.AvatarTools;
import com.telsaria.thesis.web.ui.tools.AssistantIntegrationTools;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.telsaria.workflow.core.entity.Card;
import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Push;
import com.vaadin.event.ActionManager;
import com.vaadin.server.Extension;
import com.vaadin.server.LocaleService;
import com.vaadin.server.Page;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.server.VaadinRequest;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.Component;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

/**
 * WEBSOCKET_XHR sends server-to-client messages over the WebSocket and client-to-server requests
 * over XHR; PreserveOnRefresh keeps this UI instance when the browser page is refreshed.
 */
@Push(transport = Transport.WEBSOCKET_XHR)
@PreserveOnRefresh
public class ThesisAppUI extends AppUI implements CardMessageBroadcaster.CardCommentBroadcastListener {

    private static final Log log = LogFactory.getLog(ThesisAppUI.class);

    protected CardMessageBroadcaster cardMessageBroadcaster;
    protected AssistantIntegrationTools assistantIntegrationTools;
    /**
     * Listener sets keyed by card id. Each set is backed by a WeakHashMap, so a listener
     * referenced nowhere else can be collected and silently leave its set. The outer map is
     * concurrent, but the inner sets are plain weak sets.
     */
    protected Map<UUID, Set<CardCommentListener>> cardCommentListeners = new ConcurrentHashMap<>();

    protected VoiceControlManager voiceControlManager;
    /**
     * Weak references, so tracking a notification here does not keep it in memory after it is
     * discarded; entries are only removed by closeNotifications.
     */
    protected List<WeakReference<Notification>> shownNotifications = new ArrayList<>();
    /**
     * Built in a field initializer from this UI's shared locale service state, and returned by
     * getLocaleService in place of the inherited service.
     */
    protected final LocaleService extLocaleService = new ThesisLocaleService(this, getState(false).localeServiceState);

    protected String defaultAvatarPath;

    /**
     * Returns null when no UI is current, and throws ClassCastException when the current UI is of
     * another class.
     */
    public static ThesisAppUI getCurrent() {
        return (ThesisAppUI) UI.getCurrent();
    }

    @Override
    public LocaleService getLocaleService() {
        return extLocaleService;
    }

    @Override
    public void setUserSession(UserSession userSession) {
        super.setUserSession(userSession);
        // A null session keeps the previous manager. Otherwise a new prototype instance is created
        // for each session and must be initialised before use.
        if (userSession != null) {
            voiceControlManager = AppBeans.getPrototype("ts_VoiceControlManager");
            voiceControlManager.init();
        }
    }

    @Override
    public void setFocusedComponent(Component.Focusable focusedComponent) {
        super.setFocusedComponent(focusedComponent);
        // Standard commands are registered first, then the companion is attached to the actions
        // registry of the VoiceControlManager singleton, not to the per-session field. The
        // component is dereferenced for its connector id, so it must not be null.
        VoiceCompanionsRepository.voiceCompanion(focusedComponent).registerStandardCommands();
        VoiceCompanionsRepository.voiceCompanion(focusedComponent)
                .attach(VoiceControlManager.getInstance().getActionsRegistry());
        VoiceControlFocusManager.getInstance().serverFocusChanged(focusedComponent.getConnectorId());
    }

    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        super.paintContent(target);
    }

    @Override
    public void addWindow(Window window) throws IllegalArgumentException, NullPointerException {
        super.addWindow(window);
    }

    @Override
    public boolean removeWindow(Window window) {
        return super.removeWindow(window);
    }

    public VoiceControlManager getVoiceControlManager() {
        return voiceControlManager;
    }

    @Override
    public ActionManager getActionManager() {
        return super.getActionManager();
    }

    @Override
    protected void addExtension(Extension extension) {
        // Only notifications are tracked; every extension is still passed to the superclass.
        if (extension instanceof Notification) {
            shownNotifications.add(new WeakReference<>((Notification) extension));
        }
        super.addExtension(extension);
    }

    public void closeNotifications() {
        // Entries whose notification has already been collected yield null and are skipped. The
        // list is cleared afterwards, so a second call closes nothing.
        shownNotifications.stream()
                .map(Reference::get)
                .filter(Objects::nonNull)
                .forEach(Notification::close);

        shownNotifications.clear();
    }

    //custom services definition
    @Inject
    protected void setApplicationContext(ApplicationContext applicationContext) {
        // Each service is created bound to this UI, autowired from the context, then installed, in
        // this order for all eight services.
        Dialogs dialogs = new TsWebDialogs(this);
        autowireContext(dialogs, applicationContext);
        setDialogs(dialogs);

        Notifications notifications = new WebNotifications(this);
        autowireContext(notifications, applicationContext);
        setNotifications(notifications);

        WebBrowserTools webBrowserTools = new WebBrowserToolsImpl(this);
        autowireContext(webBrowserTools, applicationContext);
        setWebBrowserTools(webBrowserTools);

        Fragments fragments = new WebFragments(this);
        autowireContext(fragments, applicationContext);
        setFragments(fragments);

        Screens screens = new ThesisWebWindowManagerImpl(this);
        autowireContext(screens, applicationContext);
        setScreens(screens);

        UrlRouting urlRouting = new WebUrlRouting(this);
        autowireContext(urlRouting, applicationContext);
        setUrlRouting(urlRouting);

        History history = new WebHistory(this);
        autowireContext(history, applicationContext);
        setHistory(history);

        UrlChangeHandler urlChangeHandler = new UrlChangeHandler(this);
        autowireContext(urlChangeHandler, applicationContext);
        setUrlChangeHandler(urlChangeHandler);
        // The intersection cast makes the method reference Serializable, so the listener can be
        // stored with a serialized session; browser back and forward then reach the URL change
        // handler.
        getPage().addPopStateListener((Page.PopStateListener & Serializable)
                urlChangeHandler::handleUrlChange);
    }

    @Override
    protected void init(VaadinRequest request) {
        // Runs the app and session setup first, so that the later steps find them in place.
        init_(request);
        initBarCodeJsFunction();
        // Without push the broadcaster stays null. This UI then receives no comment broadcasts,
        // and detach skips unregistering.
        if (AppBeans.get(Configuration.class).getConfig(WebConfig.class).getPushEnabled()) {
            cardMessageBroadcaster = AppBeans.get("thesis_CardMessageBroadcaster");
            cardMessageBroadcaster.register(this);
        }

        assistantIntegrationTools = AppBeans.get(AssistantIntegrationTools.class);
        assistantIntegrationTools.addGetAssistantIdFunction();
        defaultAvatarPath = AppBeans.get(AvatarTools.class).getDefaultAvatarUrl();
    }

    @Override
    public void detach() {
        if (cardMessageBroadcaster != null) {
            // Unregisters before the superclass detach, so the broadcaster stops delivering to a
            // UI that is going away.
            cardMessageBroadcaster.unregister(this);
        }
        super.detach();
    }

    /**
     * Hook for barcode js bootstrapping
     */
    protected void initBarCodeJsFunction() {
        JavaScript.getCurrent().addFunction(BarCodeBootstrapListener.BAR_CODE_FUNCTION_NAME, (JavaScriptFunction & Serializable) arguments -> {
            try {
                // The single argument is expected to hold two decimal longs separated by a space,
                // the UUID's most and least significant bits; "1 2" gives new UUID(1, 2). Fewer
                // than two parts are ignored, extra parts are dropped, and parse failures are only
                // logged.
                String[] strings = arguments.getString(0).split(" ");

                if (strings.length < 2)
                    return;

                UUID id = new UUID(Long.parseLong(strings[0]), Long.parseLong(strings[1]));
                doBarCodeFunctionById(id);
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
            }
        });
    }

    protected void doBarCodeFunctionById(UUID id) {
        // Loads the card with the minimal view; an id with no matching card yields null, and
        // nothing is opened.
        LoadContext<Card> ctx = new LoadContext<>(Card.class).setView("_minimal");
        ctx.setQueryString("select c from wf$Card c where c.id = :id").setParameter("id", id);
        Card card = AppBeans.get(DataService.class).load(ctx);
        if (card == null)
            return;

        // The editor screen id is the card's meta class name plus ".edit", and the editor opens in
        // a new tab.
        WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo(card.getMetaClass().getName() + ".edit");
        App.getInstance().getWindowManager().openEditor(windowInfo, (Entity) card, WindowManager.OpenType.NEW_TAB);
    }

    public void addCardMessageListener(UUID cardId, CardCommentListener messageListener) {
        // computeIfAbsent creates the weak set atomically on first use; adding the same listener
        // twice leaves a single entry.
        cardCommentListeners.computeIfAbsent(cardId, i -> Collections.newSetFromMap(new WeakHashMap<>()))
                .add(messageListener);
    }

    public void removeCardMessageListener(UUID cardId, CardCommentListener messageListener) {
        // An emptied set stays in the map under its card id.
        Set<CardCommentListener> listeners = cardCommentListeners.get(cardId);
        if (CollectionUtils.isNotEmpty(listeners)) {
            listeners.remove(messageListener);
        }
    }

    @Override
    public void receiveBroadcast(TsCardComment message) {
        // access runs the delivery under this UI's session lock, possibly on a broadcaster thread.
        // The thread's security context is replaced by one for the session's user and restored in
        // finally, even if a listener throws. Without a user session the comment is dropped.
        access(() -> {
            SecurityContext oldSecurityContext = AppContext.getSecurityContext();
            try {
                UserSession userSession = getSession().getAttribute(UserSession.class);
                if (userSession != null) {
                    AppContext.setSecurityContext(new SecurityContext(userSession));

                    Set<CardCommentListener> listeners = cardCommentListeners.get(message.getCard().getId());
                    if (CollectionUtils.isNotEmpty(listeners)) {
                        // Iterates over a copy so a listener that removes itself during delivery
                        // does not cause a ConcurrentModificationException.
                        for (CardCommentListener listener : Lists.newArrayList(listeners)) {
                            listener.receiveMessage(message);
                        }
                    }
                }
            } finally {
                AppContext.setSecurityContext(oldSecurityContext);
            }
        });
    }

    public interface CardCommentListener {
        void receiveMessage(TsCardComment message);
    }

    @SuppressWarnings("unused")
    public String getDefaultAvatarPath() {
        return defaultAvatarPath;
    }

    protected void init_(VaadinRequest request) {
        log.trace(String.format("Initializing UI %s", getClass().getSimpleName()));

        // The navigation state is captured before any setup, so processExternalLink still sees the
        // URL that was requested.
        final NavigationState requestedState = getUrlRouting().getState();

        try {
            testMode = globalConfig.getTestMode();
            performanceTestMode = globalConfig.getPerformanceTestMode();
            setErrorHandler(this);
            setTabIndex(-1);

            initJsLibraries();
            initInternalComponents();

            if (!App.isBound()) {
                // When no App is bound to the session, one is created, initialised with the
                // request locale and announced through the initialised event. A non-DocflowApp
                // result throws here and is handled by the catch.
                DocflowApp app = (DocflowApp) createApplication();
                app.init(request.getLocale());
                this.app = app;
                publishAppInitializedEvent(app);
            } else {
                this.app = App.getInstance();
            }

            trustedClientService.healthCheck();

            boolean showSessionExpiredNotification = false;
            Connection connection = app.getConnection();
            // A connection whose session is no longer alive is logged out; the session then taken
            // from the connection is the post-logout one.
            if (connection != null && !isUserSessionAlive(connection)) {
                connection.logout();
                showSessionExpiredNotification = true;
            }

            if (connection != null) {
                setUserSession(connection.getSession());
            }

            setupUI();

            // The flag is only true when the connection is non-null, and the message is shown only
            // if setup left the user unauthenticated.
            if (showSessionExpiredNotification && !connection.isAuthenticated()) {
                Notification.show(messages.getMainMessage("app.sessionExpiredCaption"),
                        messages.getMainMessage("app.sessionExpiredMessage"),
                        Notification.Type.HUMANIZED_MESSAGE);
            }
        } catch (Exception e) {
            // On any failure the error is shown and processExternalLink is skipped.
            log.error("Unable to init ui", e);
            showCriticalExceptionMessage(e);
            return;
        }


        processExternalLink(request, requestedState);
    }

    @Override
    protected void setupUI() throws LoginException {
        Connection connection = app.getConnection();
        // When the connection holds a system session, loginOnStart is tried first. If the
        // connection is still unauthenticated afterwards, a top-level window is created for this
        // UI. Any other connection state uses the inherited setup.
        if (connection.isConnected() && connection.getSession() != null && connection.getSession().isSystem()) {
            app.loginOnStart();
            if (!connection.isAuthenticated()) {
                app.createTopLevelWindow(this);
            }
        } else {
            super.setupUI();
        }
    }
}
