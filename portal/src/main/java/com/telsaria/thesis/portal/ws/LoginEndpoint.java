/*
 * Handles a SOAP login request carrying login, password, client address and locale, and answers
 * with a LoginResponse element holding the new session id. invokeInternal first calls
 * preProcessRequest, whose map can switch password decryption and the portal-integration check,
 * then processRequest. When a positive attempt limit is set, failed logins are counted per address
 * and login pair in a concurrent map, and a password that already reached the limit is refused
 * before the login service is called.
 */
package com.telsaria.thesis.portal.ws;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.portal.reminder.ws.Authentication;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class LoginEndpoint extends AbstractDom4jPayloadEndpoint {
	
	private LoginWebService service;

    private String schema;

    private boolean usePasswordDecryption = true;

    protected static final int INITIAL_USERS_QUANTITY = 1024;

    protected int maximumAllowedUnsuccessfulLoginAttemptsCount;
    /**
     * Keys are (address, login) pairs; an entry remembers the last failed password, how many times
     * in a row it failed and the message of that failure.
     */
    protected Map<Pair<String, String>, AttemptInfo> attemptInfoMap = new ConcurrentHashMap<>(INITIAL_USERS_QUANTITY);

    public static final String PORTAL_INTEGRATION_IS_DISABLED = "Portal Integration is disabled";

    protected Element processRequest(Element requestElement, Document responseDocument, Map<String, Object> preProcessResult) throws Exception {

        // The login, address, password and locale elements must all be present: dom4j's element
        // returns null for a missing child and getText then throws.
        String login = requestElement.element("login").getText();
        if (StringUtils.startsWith(login, "\\"))
            login = StringUtils.substringAfter(login, "\\");

        if (service.getAssistantBlackList().contains(login)) {
            throw new LoginException(String.format("401: Access denied. User login '%s' in black list", login));
        }

        String address = requestElement.element("address").getText();
        String password = requestElement.element("password").getText();

        AttemptInfo attemptInfo = null;
        Pair<String, String> ipLoginPair = null;
        // ipLoginPair and attemptInfo are set only when counting is on; otherwise both stay null.
        if (isControlFailedLoginAttempts()) {
            ipLoginPair = new Pair<>(address, login);
            attemptInfo = attemptInfoMap.get(ipLoginPair);
            if(attemptInfo != null) {
                // Counting is tied to one password: a request repeating the stored failed password
                // is checked against the limit, while any other password drops the entry and gets
                // a fresh try. With a limit of 3, three failures with password p block a fourth
                // request with p, but a request with q still reaches the service.
                if(StringUtils.equals(attemptInfo.oldPassword, password)) {
                    checkAttempt(attemptInfo, ipLoginPair);
                } else {
                    attemptInfoMap.remove(ipLoginPair);
                    attemptInfo = null;
                }
            }
        }

        Locale locale = LocaleProvider.get(requestElement.element("locale").getText());

        // The default comes from the usePasswordDecryption property; a Boolean stored under
        // "doDecryption" in the pre-process map overrides it.
        Boolean doDecryption = usePasswordDecryption;
        if (null != preProcessResult && preProcessResult.containsKey("doDecryption")) {
            doDecryption = (Boolean) preProcessResult.get("doDecryption");
        }

        UUID sessionId;
        try {
            sessionId = getService().login(login, password, locale, address, doDecryption).getId();
        } catch (LoginException e) {
            // Only LoginException is counted; other exceptions from the service pass through
            // without touching the map.
            registerFailedAttempt(ipLoginPair, attemptInfo, password, e);
            throw e;
        }

        Boolean fromPortalLogin = Boolean.FALSE;
        if (null != preProcessResult && preProcessResult.containsKey("fromPortalLogin")) {
            fromPortalLogin = (Boolean) preProcessResult.get("fromPortalLogin");
        }
        // Unboxes fromPortalLogin, so a null value stored under that key throws
        // NullPointerException.
        if (fromPortalLogin) {
            checkPortalIntegrationEnabled(sessionId);
        }

        AppContext.getSecurityContext();

        Element element = responseDocument.addElement("LoginResponse", getSchema());
        element.setText(sessionId.toString());
        return element;
    }

    /**
     * Runs under the new session through Authentication; if the ts_PortalIntegrationService bean
     * is absent or reports integration disabled, the session is logged out and the login fails.
     * The finally block calls forget even when the check throws.
     */
    protected void checkPortalIntegrationEnabled(UUID sessionId) throws Exception {
        try {
            Authentication.authenticate(sessionId);

            PortalIntegrationService portalIntegrationService =
                    (PortalIntegrationService) AppBeans.get("ts_PortalIntegrationService");

            if (null == portalIntegrationService
                    || !portalIntegrationService.getIntegrationEnabled()) {

                service.logout(sessionId);
                throw new LoginException(PORTAL_INTEGRATION_IS_DISABLED);
            }
        } finally {
            Authentication.forget();
        }
    }

    /**
     * Returns null here, so processRequest uses the defaults: decryption from
     * usePasswordDecryption and no portal-integration check.
     */
    protected Map<String, Object> preProcessRequest(Element requestElement, Document responseDocument) throws Exception {
        return null;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        return processRequest(requestElement, responseDocument, preProcessRequest(requestElement, responseDocument));
    }

    public LoginWebService getService() {
		return service;
	}
	public void setService(LoginWebService service) {
		this.service = service;
	}

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public boolean isUsePasswordDecryption() {
        return usePasswordDecryption;
    }

    public void setUsePasswordDecryption(boolean usePasswordDecryption) {
        this.usePasswordDecryption = usePasswordDecryption;
    }

    public int getMaximumAllowedUnsuccessfulLoginAttemptsCount() {
        return maximumAllowedUnsuccessfulLoginAttemptsCount;
    }

    public void setMaximumAllowedUnsuccessfulLoginAttemptsCount(int maximumAllowedUnsuccessfulLoginAttemptsCount) {
        this.maximumAllowedUnsuccessfulLoginAttemptsCount = maximumAllowedUnsuccessfulLoginAttemptsCount;
    }

    /**
     * Resets every counter, unblocking all pairs; always returns true.
     */
    public boolean clearLoginRequestsCache() {
        attemptInfoMap.clear();
        return true;
    }

    /**
     * A limit of zero or less turns attempt counting off.
     */
    protected boolean isControlFailedLoginAttempts() {
        return maximumAllowedUnsuccessfulLoginAttemptsCount > 0;
    }

    protected void checkAttempt(AttemptInfo attemptInfo, Pair<String, String> ipLoginPair) throws LoginException {
        // Blocks once the counter reaches the limit, reusing the stored failure message, or a
        // generic one if that message is empty.
        if(attemptInfo.attemptCounter >= maximumAllowedUnsuccessfulLoginAttemptsCount) {
            logger.info(String.format("LoginRequest from address: '%s' of user: '%s' was blocked. All LoginRequest from user are blocked after %d " +
                    "unsuccessful attempt.", ipLoginPair.getFirst(), ipLoginPair.getSecond(),
                    maximumAllowedUnsuccessfulLoginAttemptsCount));

            if(StringUtils.isEmpty(attemptInfo.loginException)) {
                throw new LoginException(String.format("Unknown login name or bad password: %s", ipLoginPair.getSecond()));
            } else {
                throw new LoginException(attemptInfo.loginException);
            }
        }
    }

    protected void registerFailedAttempt(Pair<String, String> ipLoginPair, AttemptInfo attemptInfo, String password, LoginException e) {
        if (isControlFailedLoginAttempts()) {
            // compute replaces the entry atomically: it starts at 1 when there is no entry or its
            // password differs, and otherwise adds 1. The guard also keeps a null pair out of the
            // map, which ConcurrentHashMap would reject.
            attemptInfoMap.compute(ipLoginPair, (key, current) ->
                    current == null || !StringUtils.equals(current.oldPassword, password)
                            ? new AttemptInfo(password, 1, e.getMessage())
                            : new AttemptInfo(password, current.attemptCounter + 1, e.getMessage()));
        }
    }

    protected static class AttemptInfo {
        protected final String oldPassword;
        protected final int attemptCounter;
        protected final String loginException;

        protected AttemptInfo(String oldPassword, int attemptCounter, String loginException) {
            this.oldPassword = oldPassword;
            this.attemptCounter = attemptCounter;
            this.loginException = loginException;
        }
    }
}
