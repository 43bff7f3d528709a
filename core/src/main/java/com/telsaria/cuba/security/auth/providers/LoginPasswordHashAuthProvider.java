/*
 * Authenticates a user from a login and an already hashed password, reusing the Thesis login
 * lookup. authenticate resolves the locale, loads the user and verifies the hash, then creates a
 * session, applies client parameters and runs the access check, in that order. checkPasswordHash
 * chooses the user's hash module: the legacy one named in application properties, or the module
 * that matches the user's stored method. It then decides whether the submitted hash is compared as
 * it is or hashed again with the user id as salt.
 */
package com.telsaria.cuba.security.auth.providers;

import com.google.common.base.Strings;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.encryption.EncryptionModule;
import com.telsaria.cuba.core.sys.encryption.Md5EncryptionModule;
import com.telsaria.cuba.core.sys.encryption.UnsupportedHashMethodException;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.SimpleAuthenticationDetails;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.auth.LoginPasswordHashCredentials;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("thesis_LoginPasswordHashAuthProvider")
public class LoginPasswordHashAuthProvider extends ThesisLoginPasswordAuthenticationProvider {

    public LoginPasswordHashAuthProvider(Persistence persistence, Messages messages) {
        super(persistence, messages);
    }

    @SuppressWarnings("deprecation")
    @Override
    public AuthenticationDetails authenticate(Credentials credentials) throws LoginException {
        // The cast throws ClassCastException for any other credentials type. supports() is what
        // limits this provider to LoginPasswordHashCredentials and its subclasses.
        LoginPasswordHashCredentials loginAndPasswordHash = (LoginPasswordHashCredentials) credentials;

        String login = loginAndPasswordHash.getLogin();
        Map<String, Object> params = loginAndPasswordHash.getParams();

        // A null locale on the credentials falls back to the default locale from the message
        // tools, so error texts still get a locale when the client sends none.
        Locale credentialsLocale = loginAndPasswordHash.getLocale() == null
                ? messages.getTools().getDefaultLocale()
                : loginAndPasswordHash.getLocale();
        // An empty login, an unknown user and a wrong hash all raise the same invalid-credentials
        // message, so the caller cannot tell which check failed.
        if (Strings.isNullOrEmpty(login)) {
            throw new LoginException(getInvalidCredentialsMessage(login, credentialsLocale));
        }

        checkUserCredentials(credentials);
        User user = loadUser(login, params);
        if (user == null) {
            throw new LoginException(getInvalidCredentialsMessage(login, credentialsLocale));
        }

        if (!checkPasswordHash(user, loginAndPasswordHash.getPasswordHash())) {
            throw new LoginException(getInvalidCredentialsMessage(login, credentialsLocale));
        }

        // The session is built only after the hash matches. Client parameters are applied to it
        // before the access check receives it inside the authentication details.
        Locale userLocale = getUserLocale(loginAndPasswordHash, user);
        UserSession session = userSessionManager.createSession(user, userLocale, false,
                loginAndPasswordHash.getSecurityScope());

        setClientSessionParams(loginAndPasswordHash, session);

        AuthenticationDetails authenticationDetails = new SimpleAuthenticationDetails(session);
        checkUserAccess(loginAndPasswordHash, authenticationDetails);

        return authenticationDetails;
    }

    /**
     * When external authentication is enabled, the user is looked up by the converted login first.
     * If that login is blank or finds nobody, the login exactly as given is used instead; null
     * means neither form matched.
     */
    @Nullable
    @Override
    protected User loadUser(String login, Map<String, Object> params) throws LoginException {
        if (activeDirectoryWorker.externalAuthenticationEnabled()) {
            String convertedLogin = thesisAuthenticationHelper.convertLoginString(login);
            if (StringUtils.isNotBlank(convertedLogin)) {
                User user = super.loadUser(convertedLogin, params);
                if (user != null) {
                    return user;
                }
            }
        }
        return super.loadUser(login, params);
    }

    protected boolean checkPasswordHash(User user, String plainPasswordHash) {
        String algorithm = user.getPasswordEncryption();
        EncryptionModule currentEncryptionModule;

        // A user with no stored method is checked with the legacy module, whose bean name is read
        // from the cuba.legacyPasswordEncryptionModule property.
        if (Strings.isNullOrEmpty(algorithm)) {
            currentEncryptionModule = AppBeans.get(AppContext.getProperty("cuba.legacyPasswordEncryptionModule"));
        } else {
            currentEncryptionModule = getEncryptionModule(algorithm);
        }

        // With an MD5 module the submitted hash is compared with the stored password directly.
        // With any other module it is hashed once more, salted with the user id string, before the
        // comparison.
        String passwordHashWithSalt = usePlainHashForPasswordCheck(currentEncryptionModule)
                ? plainPasswordHash
                : currentEncryptionModule.getHash(plainPasswordHash, user.getId().toString());

        return StringUtils.equals(user.getPassword(), passwordHashWithSalt);
    }

    protected boolean usePlainHashForPasswordCheck(EncryptionModule encryptionModule) {
        return encryptionModule instanceof Md5EncryptionModule;
    }

    /**
     * Returns the first EncryptionModule bean whose hash method equals the given name and throws
     * UnsupportedHashMethodException when none does.
     */
    protected EncryptionModule getEncryptionModule(String encryptionMethod) {
        Map<String, EncryptionModule> encryptionModules = AppBeans.getAll(EncryptionModule.class);

        return encryptionModules.values().stream()
                .filter(module -> Objects.equals(module.getHashMethod(), encryptionMethod))
                .findFirst()
                .orElseThrow(UnsupportedHashMethodException::new);
    }

    @Override
    public boolean supports(Class<?> credentialsClass) {
        return LoginPasswordHashCredentials.class.isAssignableFrom(credentialsClass);
    }

    @Override
    public int getOrder() {
        // Reports one more than the parent provider's order.
        return super.getOrder() + 1;
    }
}
