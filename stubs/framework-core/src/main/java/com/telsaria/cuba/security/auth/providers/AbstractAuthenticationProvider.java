/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth.providers;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.auth.AbstractCredentials;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.AuthenticationProvider;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.security.sys.UserSessionManager;
import org.springframework.core.Ordered;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** What the login providers share: loading the user of a login from sec$User, the user's locale, the session's client data. */
public abstract class AbstractAuthenticationProvider implements AuthenticationProvider, Ordered {

    /** The order of the platform's own providers; a project's provider puts itself after by adding to it. */
    public static final int HIGHEST_PLATFORM_PRECEDENCE = 100;

    protected final Persistence persistence;
    protected final Messages messages;

    @Inject
    protected UserSessionManager userSessionManager;

    protected AbstractAuthenticationProvider(Persistence persistence, Messages messages) {
        this.persistence = persistence;
        this.messages = messages;
    }

    /**
     * The user of that login (compared in lower case), or null where there is none or the user is not
     * active.
     */
    @Nullable
    protected User loadUser(String login, Map<String, Object> params) throws LoginException {
        if (login == null)
            return null;
        List<User> users = persistence.callInTransaction(em ->
                em.createQuery("select u from sec$User u where u.loginLowerCase = :login and u.deleteTs is null",
                        User.class)
                        .setParameter("login", login.toLowerCase())
                        .getResultList());
        if (users.isEmpty())
            return null;
        User user = users.get(0);
        return Boolean.FALSE.equals(user.getActive()) ? null : user;
    }

    /** The user's own language where set, else the locale of the credentials, else the default locale. */
    protected Locale getUserLocale(AbstractCredentials credentials, User user) {
        if (user.getLanguage() != null && !user.getLanguage().isEmpty())
            return Locale.forLanguageTag(user.getLanguage());
        if (credentials.getLocale() != null)
            return credentials.getLocale();
        return messages.getTools().getDefaultLocale();
    }

    protected String getInvalidCredentialsMessage(String login, Locale locale) {
        return String.format(messages.getMessage(AuthenticationService.class,
                "LoginException.InvalidLoginOrPassword", locale), login);
    }

    /** Rejects credentials without a login. */
    protected void checkUserCredentials(Credentials credentials) throws LoginException {
        if (credentials.getUserIdentifier() == null || credentials.getUserIdentifier().isEmpty())
            throw new LoginException("Empty login");
    }

    /** Rejects a session whose user has been made inactive meanwhile. */
    protected void checkUserAccess(Credentials credentials, AuthenticationDetails authenticationDetails)
            throws LoginException {
        User user = authenticationDetails.getSession().getUser();
        if (Boolean.FALSE.equals(user.getActive()))
            throw new LoginException(getInvalidCredentialsMessage(user.getLogin(),
                    authenticationDetails.getSession().getLocale()));
    }

    /** Takes the client's address ("ipAddress") and description ("clientInfo") from the credentials' params. */
    protected void setClientSessionParams(AbstractCredentials credentials, UserSession session) {
        Map<String, Object> params = credentials.getParams();
        if (params == null)
            return;
        Object address = params.get("ipAddress");
        if (address != null)
            session.setAddress(address.toString());
        Object clientInfo = params.get("clientInfo");
        if (clientInfo != null)
            session.setClientInfo(clientInfo.toString());
    }

    /** Makes the session of a checked user with the data of the credentials. */
    protected AuthenticationDetails createSession(AbstractCredentials credentials, User user, boolean system)
            throws LoginException {
        UserSession session = userSessionManager.createSession(user, getUserLocale(credentials, user), system);
        setClientSessionParams(credentials, session);
        AuthenticationDetails details = new com.telsaria.cuba.security.auth.SimpleAuthenticationDetails(session);
        checkUserAccess(credentials, details);
        return details;
    }

    @Override
    public int getOrder() {
        return HIGHEST_PLATFORM_PRECEDENCE + 10;
    }
}
