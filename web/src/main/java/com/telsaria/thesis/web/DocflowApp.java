/*
 * Web application class that adds licence- and configuration-driven behaviour to the default app.
 * On login it first tries to adopt a session handed over by a portal; otherwise it checks the
 * licensed edition before the standard login. Whenever a connection changes state or a user is
 * substituted, it removes screen and entity-operation permissions from the session's joined role
 * according to licensing flags and configuration. After the top-level window is built it starts a
 * repeating timer that shows pending session messages, and it passes heartbeats on only while such
 * messages exist or inactive sessions are not to be closed.
 */
package com.telsaria.thesis.web;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.client.ClientUserSession;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.app.TrustedClientService;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.security.role.PermissionsUtils;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.Connection;
import com.telsaria.cuba.web.DefaultApp;
import com.telsaria.cuba.web.sys.RequestContext;
import com.telsaria.thesis.core.app.AppIntegrationService;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.app.SessionMessagesCheckCache;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.AppIntegrationConfig;
import com.telsaria.thesis.core.config.PortalIntegrationConfig;
import com.telsaria.thesis.core.config.StreamRegistrationConfig;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.web.app.mainwindow.ThesisAppMainWindow;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;
import com.telsaria.thesis.web.exception.CardTypeMissingExceptionHandler;
import com.telsaria.thesis.web.exception.LicensingExceptionHandler;
import com.telsaria.thesis.web.exception.OracleDateOutOfRangeExceptionHandler;
import com.telsaria.thesis.web.exception.PostgresDateOutOfRangeExceptionHandler;
import com.telsaria.thesis.web.exception.ProcessErrorExceptionHandler;
import com.telsaria.thesis.web.exception.StampExceptionHandler;
import com.telsaria.thesis.web.exception.TezisOCRExceptionHandler;
import com.telsaria.thesis.web.exception.ThesisDefaultExceptionHandler;
import com.telsaria.thesis.web.exception.UnsupportedSignatureExceptionHandler;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;

import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocflowApp extends DefaultApp {
    private static Log log = LogFactory.getLog(DocflowApp.class);

    /**
     * Repeating message timer, created in createTopLevelWindow and null until then.
     */
    protected Timer refreshTimer;
    /**
     * Tab component stored by callers through setLastTab; this class only keeps it.
     */
    protected Component lastTab;

    @Inject
    protected TaskmanService taskmanService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected AppIntegrationService appIntegrationService;

    @Inject
    protected UserSessionService userSessionService;

    @Inject
    protected ThesisConfig thesisConfig;

    @Inject
    protected LicensingService licensingService;

    @Inject
    protected OrgStructureService orgStructureService;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected ClientConfiguration configuration;

    @Inject
    protected SessionMessagesCheckCache sessionMessagesCheckCache;

    @Inject
    protected TsWebAuthConfig tsWebAuthConfig;

    @Inject
    protected TrustedClientService trustedClientService;

    /**
     * Main window supplied from outside through setMainWindow; null until that call.
     */
    private ThesisAppMainWindow mainWindow;

    /**
     * External principal held for callers; this class never reads it itself.
     */
    protected Principal externalUserPrincipal;

    /**
     * Works only when DocflowApp is the running App class; any other class makes the cast throw
     * ClassCastException.
     */
    public static DocflowApp getInstance() {
        return (DocflowApp) App.getInstance();
    }

    @Override
    protected void init(Locale requestLocale) {
        super.init(requestLocale);
        exceptionHandlers.addHandler(new LicensingExceptionHandler());
        exceptionHandlers.setDefaultHandler(new ThesisDefaultExceptionHandler());
    }

    @Override
    public void onHeartbeat() {
        // A disconnected app ignores the heartbeat entirely.
        if (!getConnection().isConnected()) {
            return;
        }
        // Without a session id the cache is not queried and hasMessages stays false.
        boolean hasMessages = AppContext.getSecurityContext().getSessionId() != null &&
                sessionMessagesCheckCache.hasMessages(AppContext.getSecurityContext().getSessionId());

        // The base heartbeat handling runs only when closing inactive sessions is switched off or
        // the session has pending messages; with closing on and no messages, the heartbeat is
        // dropped.
        if (!thesisConfig.getCloseInactiveSession() || hasMessages) {
            super.onHeartbeat();
        }
    }

    @Override
    public ThesisWebWindowManagerImpl getWindowManager() {
        // Assumes the window manager was configured as ThesisWebWindowManagerImpl; any other type
        // throws ClassCastException.
        return (ThesisWebWindowManagerImpl) super.getWindowManager();
    }

    @Override
    protected void initExceptionHandlers(boolean isConnected) {
        // Custom handlers are appended after the base handlers have been set up for the given
        // connection state.
        super.initExceptionHandlers(isConnected);
        addCustomExceptionHandlers();
    }

    protected void addCustomExceptionHandlers() {
        exceptionHandlers.addHandler(new LicensingExceptionHandler());
        exceptionHandlers.addHandler(new UnsupportedSignatureExceptionHandler());
        exceptionHandlers.addHandler(new CardTypeMissingExceptionHandler());
        exceptionHandlers.addHandler(new TezisOCRExceptionHandler());
        exceptionHandlers.addHandler(new OracleDateOutOfRangeExceptionHandler());
        exceptionHandlers.addHandler(new PostgresDateOutOfRangeExceptionHandler());
        exceptionHandlers.addHandler(new ProcessErrorExceptionHandler());
        exceptionHandlers.addHandler(new StampExceptionHandler());
    }

    @Override
    public void loginOnStart() {
        // A successful portal handover skips the edition check and the standard login.
        if (loginFromPortal()) {
            return;
        }

        // Editions other than 3 continue only when local service invocation is enabled; otherwise
        // System.exit(0) ends the process before any login.
        int edition = licensingService.getEdition();
        if (edition != 3) {
            if (!webConfig.getUseLocalServiceInvocation()) {
                System.exit(0);
            }
        }

        // For edition 1, external authentication is switched off through an app property before
        // the base login runs.
        if (edition == 1) {
            AppContext.setProperty("thesis.web.externalAuthentication", "false");
        }
        super.loginOnStart();
    }

    protected boolean loginFromPortal() {
        // Portal handover applies only when portal integration is enabled in configuration.
        ClientConfiguration configuration = AppBeans.get(ClientConfiguration.class);
        PortalIntegrationConfig portalIntegrationConfig = configuration.getConfigCached(PortalIntegrationConfig.class);
        if (portalIntegrationConfig.getIntegrationEnabled()) {

            // Request parameters come from the lastRequestParams attribute of the HTTP session. A
            // missing map or an empty portalSession means no handover, and the method returns
            // false.
            Map<String, Object> params = (Map<String, Object>) RequestContext.get().getSession().getAttribute("lastRequestParams");
            if (params != null) {
                String portalSession = (String) params.get("portalSession");
                if (!StringUtils.isEmpty(portalSession)) {
                    // The portal session id is parsed as a UUID and looked up through the trusted
                    // client service with the configured trusted client password. A
                    // RuntimeException while wrapping or storing that session is logged, and false
                    // sends the caller on to the normal login path.
                    UserSession userSession = trustedClientService.findSession(tsWebAuthConfig.getTrustedClientPassword(), UuidProvider.fromString(portalSession));
                    try {
                        setSessionInternal(new ClientUserSession(userSession));
                        return true;
                    } catch (RuntimeException e) {
                        log.error(ExceptionUtils.getStackTrace(e));
                        return false;
                    }
                }
            }
        }
        return false;
    }

    protected void setSessionInternal(ClientUserSession userSession) {
        // Stores the session in the Vaadin session and mirrors it into the AppContext security
        // context; null clears that context.
        VaadinSession.getCurrent().setAttribute(UserSession.class, userSession);
        if (userSession != null) {
            AppContext.setSecurityContext(new SecurityContext(userSession));
        }
        else {
            AppContext.setSecurityContext(null);
        }
    }

    public ThesisAppMainWindow getMainWindow() {
        return mainWindow;
    }

    public void setMainWindow(ThesisAppMainWindow mainWindow) {
        this.mainWindow = mainWindow;
    }

    @Override
    public void createTopLevelWindow(AppUI ui) {
        // The timer is attached to ui.getTopLevelWindow(), so it can only be added after the base
        // class has built that window. It is started right away.
        super.createTopLevelWindow(ui);

        refreshTimer = createRefreshTimer(true);
        if (refreshTimer != null) {
            ui.getTopLevelWindow().addTimer(refreshTimer);
            refreshTimer.start();
        }
    }

    @Override
    public void connectionStateChanged(Connection.StateChangeEvent event) throws LoginException {
        // Permissions are trimmed before the base class handles the state change.
        initPermissions(event.getConnection());
        super.connectionStateChanged(event);
    }

    public void initPermissions(Connection connection) {
        // Acts only for a connection that is connected, authenticated and has a session; otherwise
        // nothing is changed.
        if (connection.isConnected() && (connection.getSession() != null) && (connection.isAuthenticated())) {
            // For edition 1, the four listed screens are removed regardless of configuration.
            if (licensingService.getEdition() == 1) {
                removePermission(connection.getSession(), PermissionType.SCREEN, "wf$Design.browse");
                removePermission(connection.getSession(), PermissionType.SCREEN, "report$Report.browse");
                removePermission(connection.getSession(), PermissionType.SCREEN, "report$ReportGroup.browse");
                removePermission(connection.getSession(), PermissionType.SCREEN, "userMobileBrowse");
            }

            // The integration log screen needs both the licence flag and the AppIntegrationConfig
            // enabled flag. Either one being off removes it.
            if (!licensingService.getAppIntegrationEnabled() || !((AppIntegrationConfig) configuration.getConfigCached(AppIntegrationConfig.class)).getEnabled())
                removePermission(connection.getSession(), PermissionType.SCREEN, "df$AppIntegrationLog.browse");

            // With stream registration disabled, both the reservation number browser and the
            // streamRegistration screen are removed.
            if (!((StreamRegistrationConfig) configuration.getConfigCached(StreamRegistrationConfig.class)).getStreamRegistrationEnabled()) {
                removePermission(connection.getSession(), PermissionType.SCREEN, "df$ReservationNumber.browse");
                removePermission(connection.getSession(), PermissionType.SCREEN, "streamRegistration");
            }

            // Portal integration, like app integration, needs both the licence flag and the
            // configuration flag.
            if (!licensingService.getPortalIntegrationEnabled()
                    || !((PortalIntegrationConfig) configuration.getConfigCached(PortalIntegrationConfig.class)).getIntegrationEnabled()) {
                removePermission(connection.getSession(), PermissionType.SCREEN, "portalIntegration");
            }

            // The signature request form stays only when isCryptoProEnabled holds.
            if (!isCryptoProEnabled()) {
                removePermission(connection.getSession(), PermissionType.SCREEN, "certificationAuthoritySignatureRequestForm");
            }

            // Without the legal document licence, five screens are removed, together with the
            // create operation on both df$AccountDoc and df$PackageDoc.
            if (!licensingService.getLegalDocIntegrationEnabled()) {
                removePermission(connection.getSession(), PermissionType.SCREEN, "ts$OperatorEdm.browse");
                removePermission(connection.getSession(), PermissionType.SCREEN, "ts$SubscriberEdm.browse");
                removePermission(connection.getSession(), PermissionType.SCREEN, "ts$EdmSending.browse");
                removePermission(connection.getSession(), PermissionType.SCREEN, "createOutgoingFormalizedDocumentWindow");
                removePermission(connection.getSession(), PermissionType.SCREEN, "df$AccountDoc.screen");
                removePermission(connection.getSession(), PermissionType.ENTITY_OP, "df$AccountDoc:create");
                removePermission(connection.getSession(), PermissionType.SCREEN, "df$PackageDoc.screen");
                removePermission(connection.getSession(), PermissionType.ENTITY_OP, "df$PackageDoc:create");
            }

            // Write operations on imported entity types are removed on every call, independent of
            // the licence checks above.
            initAppIntegrationPermissions(connection.getSession());
        }
    }

    protected void removePermission(UserSession session, PermissionType type, String target) {
        // Writes 0 as the explicit value for target in the joined role's permissions of the given
        // type. Any earlier explicit value is replaced, so repeated calls give the same result.
        PermissionsUtils.getPermissionsByType(session.getJoinedRole(), type)
                .getExplicitPermissions().put(target, 0);
    }

    private boolean isCryptoProEnabled() {
        // Requires both the signature setting in TmConfig and the CryptoPro licence flag.
        return ((TmConfig) configuration.getConfigCached(TmConfig.class)).getUseSignature()
                && licensingService.getCryptoProIntegrationEnabled();
    }

    protected void initAppIntegrationPermissions(UserSession session) {
        // Each type yields three operation targets; for example, a type T gives T:create, T:update
        // and T:delete. An empty list changes nothing.
        List<String> importEntityTypes = appIntegrationService.getImportEntityTypes();
        for (String importEntityType : importEntityTypes) {
            removePermission(session, PermissionType.ENTITY_OP, importEntityType + ":create");
            removePermission(session, PermissionType.ENTITY_OP, importEntityType + ":update");
            removePermission(session, PermissionType.ENTITY_OP, importEntityType + ":delete");
        }
    }

    protected Timer createRefreshTimer(final boolean connected) {
        // The period is configured in seconds and the timer delay is in milliseconds, so a period
        // of 30 becomes a repeating 30000 ms delay.
        final int period = thesisConfig.getRefreshTimerPeriodSec();
        // The new timer is also stored in refreshTimer directly, so the field is set even before
        // the caller assigns the return value.
        refreshTimer = AppBeans.get(ComponentsFactory.class).createTimer();
        refreshTimer.setRepeating(true);
        refreshTimer.setDelay(period * 1000);
        refreshTimer.addActionListener(cubaTimer -> {
            // The connected flag is fixed when the timer is created. On each tick, messages are
            // fetched from the server only when the cache reports some for the current session id,
            // and non-null text is shown as an error notification.
            if (connected && sessionMessagesCheckCache.hasMessages(AppContext.getSecurityContext().getSessionId())) {
                log.debug("Ping session");
                String messages = userSessionService.getMessages();
                if (messages != null) {
                    getWindowManager().showNotification(messages, Frame.NotificationType.ERROR);
                }
            }
        });

        return refreshTimer;
    }

    public Timer getRefreshTimer() {
        return refreshTimer;
    }

    public Component getLastTab() {
        return lastTab;
    }

    public void setLastTab(Component lastTab) {
        this.lastTab = lastTab;
    }

    @Override
    protected void userSubstituted(Connection.UserSubstitutedEvent event) {
        // Uses the app's current connection rather than the event to trim permissions for the
        // substituted user's session. Voice recording is then stopped before the base class
        // handles the substitution.
        initPermissions(connection);
        VoiceControlManager.getInstance().stopRec();
        super.userSubstituted(event);
    }

    public Principal getExternalUserPrincipal() {
        return externalUserPrincipal;
    }

    public void setExternalUserPrincipal(Principal externalUserPrincipal) {
        this.externalUserPrincipal = externalUserPrincipal;
    }
}
