/*
 * Carries out web-service login and logout against the authentication service. When external
 * Active Directory authentication is on, a non-blank password is first checked by the AD auth
 * provider and then followed by a trusted-client login, and any error falls back to
 * hashed-password login. A blank password instead requires the principal bound to the dispatcher
 * servlet's thread to match the login. With external authentication off, a plain hash login is
 * used. Each successful route wraps the session in a ClientUserSession, installs it as this
 * thread's security context and tags it with the address and WEB_SERVICE.
 */
package com.telsaria.thesis.portal.ws;

import com.telsaria.cuba.client.ClientUserSession;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.auth.LoginPasswordHashCredentials;
import com.telsaria.thesis.portal.reminder.ws.ThesisMessageDispatcherServlet;
import com.telsaria.thesis.web.auth.JespaAuthProvider;
import com.telsaria.thesis.web.auth.ThesisActiveDirectoryHelper;
import com.telsaria.thesis.web.auth.ThesisAuthProvider;
import com.telsaria.thesis.web.auth.TsDomainAliasesResolver;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.testng.collections.Maps;

public class LoginWebServiceBean implements LoginWebService {

    protected static final char[] DOMAIN_SEPARATORS = new char[]{'\\', '@'};

    /**
     * Injected through setEncryptService and used by doLogin and doADLogin to decrypt incoming
     * passwords.
     */
    protected EncryptWebService encryptServiceBean;

    /**
     * Filled on the first getAssistantBlackList call and reused afterwards.
     */
    protected List<String> assistantBlackList;

    private Log log = LogFactory.getLog(getClass());


    @Override
    public void setEncryptService(EncryptWebService encryptServiceBean) {
        this.encryptServiceBean = encryptServiceBean;
    }

    @Override
    public UserSession login(String loginName,
                             String password,
                             Locale locale,
                             String address,
                             Boolean doDecryption) throws LoginException {
        // A null flag is treated as true, so callers that omit it get decryption.
        if (doDecryption == null) {
            doDecryption = true;
        }

        UserSession userSession;
        AuthenticationService authenticationService = AppBeans.get("cuba_AuthenticationService");
        if (ThesisActiveDirectoryHelper.useExternalAuthentication()) {
            loginName = getLoginName(loginName, locale);
            if (StringUtils.isNotBlank(password)) {
                try {
                    userSession = doADLogin(loginName, password, locale);
                    // Marks this user as an AD user, which makes doStandardLogin refuse the
                    // password route for them later.
                    ThesisActiveDirectoryHelper.setUserUseActiveDirectory(loginName);

                } catch (Exception ex) {
                    // Any exception from the AD check or the trusted login lands here, and the
                    // normalized name is retried through the hash-password route.
                    log.debug("Error in external auth", ex);
                    //if ad authentication fails, try standard auth
                    userSession = doStandardLogin(loginName, password, locale, doDecryption);
                }
            } else {
                // With a blank password, the caller must already hold a principal on this thread;
                // when the ThreadLocal is absent the principal is null and the login is rejected
                // below.
                ThreadLocal<Principal> principalThreadLocal = ThesisMessageDispatcherServlet.getInstance().getUserPrincipal();
                Principal userPrincipal = principalThreadLocal != null ? principalThreadLocal.get() : null;
                if (!userEqualsIgnoreCase(loginName, userPrincipal)) {
                    throw new LoginException(AppBeans.get(Messages.class).formatMessage(JespaAuthProvider.class,
                            "activeDirectory.authenticationError", locale, "bad login or password"));
                }
                // The configured trusted-client password lets the core accept the login without
                // the user's own password.
                String trustedPassword = AppBeans.get(Configuration.class).getConfig(TsWebAuthConfig.class).getTrustedClientPassword();
                userSession = authenticationService.login(new TrustedClientCredentials(loginName, trustedPassword,
                        locale, getAdditionalCredentialParameters())).getSession();
                ThesisActiveDirectoryHelper.setUserUseActiveDirectory(loginName);
            }
        } else {
            // Here the password is passed unchanged as the hash credential, and doDecryption has
            // no effect on this route.
            userSession = authenticationService.login(new LoginPasswordHashCredentials(loginName,
                    password, locale, getAdditionalCredentialParameters())).getSession();
        }
        ClientUserSession session = new ClientUserSession(userSession);
        // The context is bound to the current thread, so later calls in this request run as the
        // new session.
        AppContext.setSecurityContext(new SecurityContext(session));

        session.setAddress(address);
        session.setClientInfo(WEB_SERVICE);
        return session;
    }

    protected UserSession doStandardLogin(String loginName, String password, Locale locale, Boolean doDecryption) throws LoginException {
        UserSession userSession = null;
        // Users recorded as AD users get no session here, and the null session leads to the
        // LoginException below.
        if (ThesisActiveDirectoryHelper.isUserUseActiveDirectory(loginName)) {
            log.info(String.format("User with login %s can enter the system only through AD", loginName));
        } else {
            userSession = doLogin(loginName, password, locale, doDecryption);
        }
        if (userSession == null) {
            throw new LoginException(AppBeans.get(Messages.class).formatMessage(JespaAuthProvider.class,
                    "activeDirectory.authenticationError", locale, "bad login or password"));
        }
        return userSession;
    }

    protected UserSession doLogin(String loginName, String password, Locale locale, Boolean doDecryption) throws LoginException {
        AuthenticationService authenticationService = AppBeans.get("cuba_AuthenticationService");
        UserSession userSession;
        // When true, the password is decrypted and then turned into a plain hash before login;
        // when false, it is assumed to be the hash already.
        if (doDecryption) {
            PasswordEncryption passwordEncryption = AppBeans.get("cuba_PasswordEncryption");

            String encodePassword = passwordEncryption.getPlainHash(encryptServiceBean.decrypt(password));

            userSession = authenticationService.login(new LoginPasswordHashCredentials(loginName,
                    encodePassword, locale, getAdditionalCredentialParameters())).getSession();
        } else {
            userSession = authenticationService.login(new LoginPasswordHashCredentials(loginName,
                    password, locale, getAdditionalCredentialParameters())).getSession();
        }
        return userSession;
    }

    protected UserSession doADLogin(String loginName, String password, Locale locale) throws LoginException {
        AuthenticationService authenticationService = AppBeans.get("cuba_AuthenticationService");
        ThesisAuthProvider authProvider = (ThesisAuthProvider) AppBeans.get("thesis_authProvider");
        // The decrypted password is tried first; if decryption or that check throws, the raw
        // password is tried, and a second failure propagates to the caller's catch.
        try {
            authProvider.authenticate(loginName, encryptServiceBean.decrypt(password), locale);
        } catch (Exception e) {
            authProvider.authenticate(loginName, password, locale);
        }
        String trustedPassword = AppBeans.get(Configuration.class).getConfig(TsWebAuthConfig.class).getTrustedClientPassword();
        return authenticationService.login(new TrustedClientCredentials(loginName, trustedPassword,
                locale, getAdditionalCredentialParameters())).getSession();
    }

    private boolean userEqualsIgnoreCase(String loginName, Principal userPrincipal) {
        // All three checks must pass, and the names are compared without regard to case, so
        // "DOM\JDoe" matches a principal named "dom\jdoe".
        return userPrincipal != null && StringUtils.isNotBlank(loginName) && StringUtils.equalsIgnoreCase(loginName, userPrincipal.getName());
    }

    private String getLoginName(String loginName, Locale locale) throws LoginException {

        // Names with neither separator come back unchanged, for example "jdoe".
        if (!StringUtils.containsAny(loginName, DOMAIN_SEPARATORS)) {
            return loginName;
        }

        TsDomainAliasesResolver aliasesResolver = (TsDomainAliasesResolver) AppBeans.get("thesis_TsDomainResolver");
        String domain, userName;
        // '@' is checked before '\', so "DOM\jdoe@alias" takes this branch, giving the domain from
        // "alias" and the user name "DOM\jdoe".
        int atSignPos = loginName.indexOf("@");
        if (atSignPos >= 0) {
            String domainAlias = loginName.substring(atSignPos + 1);
            domain = aliasesResolver.getDomainName(domainAlias).toUpperCase();
            userName = loginName.substring(0, atSignPos);
        } else {
            int slashPos = loginName.indexOf('\\');
            if (slashPos <= 0) {
                log.error(AppBeans.get(Messages.class).formatMessage(JespaAuthProvider.class,
                        "activeDirectory.invalidName", locale, loginName));
            }
            String domainAlias = loginName.substring(0, slashPos);
            domain = aliasesResolver.getDomainName(domainAlias).toUpperCase();
            userName = loginName.substring(slashPos + 1);
        }

        // Example: for "jdoe@corp", if the resolver returns "corp.local" for "corp", the result is
        // "CORP.LOCAL\jdoe".
        loginName = domain + "\\" + userName;
        return loginName;
    }

    @Override
    public void logout(UUID sessionId) {
        AuthenticationService authenticationService = AppBeans.get("cuba_AuthenticationService");
        // Binding the context to the given id makes logout end that session rather than whatever
        // session the thread held before.
        AppContext.setSecurityContext(new SecurityContext(sessionId));
        authenticationService.logout();
    }

    @Override
    public List<String> getAssistantBlackList() {
        // The property is read only once. Its value is split on commas without trimming, so "a, b"
        // yields "a" and " b", and a blank property leaves an empty list.
        if (assistantBlackList == null) {
            assistantBlackList = new ArrayList<>();
            String assistantBlackListProperty = AppContext.getProperty("thesis.portal.assistantBlackList");
            if (StringUtils.isNotBlank(assistantBlackListProperty)) {
                assistantBlackList = Arrays.asList(assistantBlackListProperty.split(","));
            }
        }
        return assistantBlackList;
    }

    protected Map<String, Object> getAdditionalCredentialParameters() {
        // A new map is built on each call, so every credentials object carries its own clientType
        // entry.
        Map map = Maps.newHashMap();
        map.put("clientType", "system$x-p-compatible");
        return map;
    }
}
