/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.core.app.ServerConfig;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationManager;
import com.telsaria.cuba.security.auth.SystemUserCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link Authentication} by a stack of security contexts per thread. {@code begin(login)} sets a context
 * holding a session of that user from sec$User (the JMX user {@code cuba.jmxUserLogin} where login is null),
 * logged in by system credentials once and kept while it stays registered.
 */
@org.springframework.stereotype.Component(Authentication.NAME)
public class AuthenticationImpl implements Authentication {

    private static final Object NONE = new Object();

    private final ThreadLocal<Deque<Object>> previous = ThreadLocal.withInitial(ArrayDeque::new);

    /** The system session id of each login. */
    protected final Map<String, UUID> sessionIds = new ConcurrentHashMap<>();

    @Inject
    protected AuthenticationManager authenticationManager;

    @Inject
    protected UserSessionsAPI userSessions;

    @Inject
    protected Configuration configuration;

    @Override
    public void begin() {
        begin(null);
    }

    @Override
    public void begin(@Nullable String login) {
        SecurityContext current = AppContext.getSecurityContext();
        previous.get().push(current != null ? current : NONE);
        AppContext.setSecurityContext(new SecurityContext(getSystemSession(login)));
    }

    @Override
    public void end() {
        Deque<Object> stack = previous.get();
        Object prev = stack.isEmpty() ? NONE : stack.pop();
        AppContext.setSecurityContext(prev == NONE ? null : (SecurityContext) prev);
    }

    /** The registered session of that user (of the JMX user where login is null), logged in when there is none. */
    public UserSession getSystemSession(@Nullable String login) {
        if (login == null)
            login = configuration.getConfig(ServerConfig.class).getJmxUserLogin();
        UUID sessionId = sessionIds.get(login);
        UserSession session = sessionId == null ? null : userSessions.getAndRefresh(sessionId, true);
        if (session == null) {
            try {
                session = authenticationManager.login(new SystemUserCredentials(login)).getSession();
            } catch (LoginException e) {
                throw new RuntimeException("Unable to log in as " + login, e);
            }
            sessionIds.put(login, session.getId());
        }
        return session;
    }
}
