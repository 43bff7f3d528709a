/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.security.ExternalUserCredentials;
import com.telsaria.cuba.web.security.LoginProvider;
import com.vaadin.server.VaadinSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * The web UI's connection to the middleware. Logging in asks the LoginProvider beans of the application
 * context in their order: the first that supports the credentials' class and answers logs the user in.
 * The session is kept in the Vaadin session (attribute UserSession) and set as the thread's security
 * context; listeners hear of each change.
 */
public class DefaultConnection implements Connection {

    private static final long serialVersionUID = 1L;

    protected UserSession session;
    protected final List<Consumer<StateChangeEvent>> stateChangeListeners = new ArrayList<>();
    protected final List<Consumer<UserSubstitutedEvent>> substitutionListeners = new ArrayList<>();

    @Override
    public void login(Credentials credentials) throws LoginException {
        List<LoginProvider> providers = new ArrayList<>(
                AppContext.getApplicationContext().getBeansOfType(LoginProvider.class).values());
        AnnotationAwareOrderComparator.sort(providers);
        for (LoginProvider provider : providers) {
            if (provider.supports(credentials.getClass())) {
                AuthenticationDetails details = provider.login(credentials);
                if (details != null) {
                    setSession(details.getSession());
                    return;
                }
            }
        }
        throw new LoginException("Unable to log in: no login provider takes " + credentials.getClass().getSimpleName());
    }

    /** Logs in a user already authenticated by the directory (single sign-on). */
    public void loginActiveDirectory(String login, Locale locale) throws LoginException {
        login(new ExternalUserCredentials(login, locale));
    }

    @Override
    public void logout() {
        if (session == null) {
            return;
        }
        try {
            AuthenticationService authenticationService = AppBeans.get(AuthenticationService.NAME);
            authenticationService.logout();
        } finally {
            setSession(null);
        }
    }

    protected void setSession(UserSession newSession) {
        UserSession previous = this.session;
        this.session = newSession;
        this.anonymous = false;
        VaadinSession vaadinSession = VaadinSession.getCurrent();
        if (vaadinSession != null) {
            vaadinSession.setAttribute(UserSession.class, newSession);
        }
        AppContext.setSecurityContext(newSession == null ? null : new SecurityContext(newSession));
        StateChangeEvent event = new StateChangeEvent(this, newSession != null, previous);
        for (Consumer<StateChangeEvent> listener : new ArrayList<>(stateChangeListeners)) {
            listener.accept(event);
        }
    }

    /**
     * Works on as the substituted user: the session the core returns (same id, the substituted user's rights) is kept
     * and set as the security context; the substitution listeners hear of it.
     */
    public void substituteUser(com.telsaria.cuba.security.entity.User substitutedUser) {
        session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME).substituteUser(substitutedUser);
        VaadinSession vaadinSession = VaadinSession.getCurrent();
        if (vaadinSession != null) {
            vaadinSession.setAttribute(UserSession.class, session);
        }
        AppContext.setSecurityContext(new SecurityContext(session));
        UserSubstitutedEvent event = new UserSubstitutedEvent(this);
        for (Consumer<UserSubstitutedEvent> listener : new ArrayList<>(substitutionListeners)) {
            listener.accept(event);
        }
    }

    @Override
    public boolean isConnected() {
        return session != null;
    }

    @Override
    public boolean isAuthenticated() {
        return session != null && !session.isSystem() && !anonymous;
    }

    @Override
    public UserSession getSession() {
        return session;
    }

    @Override
    public void addStateChangeListener(Consumer<StateChangeEvent> listener) {
        stateChangeListeners.add(listener);
    }

    @Override
    public void addUserSubstitutionListener(Consumer<UserSubstitutedEvent> listener) {
        substitutionListeners.add(listener);
    }

    /** Whether the session is the anonymous user's (before a login). */
    protected boolean anonymous;

    /**
     * Connects with the anonymous user's session (login "cuba.anonymousLogin", default "anonymous", as a trusted
     * client of the middleware): the login window and what it needs run under it until a user logs in. Nobody is
     * authenticated then; no listener hears of it. A middleware that refuses leaves the connection without a session.
     */
    public void loginAnonymous(Locale locale) {
        String password = AppContext.getProperty("cuba.trustedClientPassword");
        if (password == null || AppContext.getApplicationContext() == null
                || !AppContext.getApplicationContext().containsBean(AuthenticationService.NAME)) {
            return;
        }
        String login = AppContext.getProperty("cuba.anonymousLogin") != null
                ? AppContext.getProperty("cuba.anonymousLogin") : "anonymous";
        try {
            AuthenticationService authenticationService = AppBeans.get(AuthenticationService.NAME);
            UserSession anonymousSession = authenticationService.login(
                    new com.telsaria.cuba.security.auth.TrustedClientCredentials(login, password, locale)).getSession();
            this.session = anonymousSession;
            this.anonymous = true;
            VaadinSession vaadinSession = VaadinSession.getCurrent();
            if (vaadinSession != null) {
                vaadinSession.setAttribute(UserSession.class, anonymousSession);
            }
            AppContext.setSecurityContext(new SecurityContext(anonymousSession));
        } catch (LoginException | RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(DefaultConnection.class).warn("No anonymous session: {}", e.toString());
        }
    }
}
