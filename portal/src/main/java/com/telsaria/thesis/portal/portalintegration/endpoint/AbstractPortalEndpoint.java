/*
 * Base for the portal SOAP payload endpoints. invokeInternal runs an optional pre-processing step
 * and hands its map result to the subclass's processRequest. Subclasses that act for a portal user
 * call substituteUser from preProcessRequest. It admits the current session only if its user holds
 * the role PortalIntegrationRole, then finds the active user named in the portalUserLogin element
 * and puts that user into the current session.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.PortalIntegrationService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public abstract class AbstractPortalEndpoint extends AbstractDom4jPayloadEndpoint {

    public static final String PORTAL_INTEGRATION_ROLE_NAME = "PortalIntegrationRole";

    /**
     * Namespace for response elements, used by the subclasses and by the auth-type and crypt-type
     * endpoints.
     */
    protected static String SCHEMA_URI = "http://www.telsaria.com/schema/thesis/portalIntegration";

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        // The default preProcessRequest returns null, so every processRequest must accept a null
        // map.
        final Map<String, Object> preProcessResult = preProcessRequest(requestElement, responseDocument);
        return processRequest(requestElement, responseDocument, preProcessResult);
    }

    protected Map<String, Object> preProcessRequest(Element requestElement, Document responseDocument) throws Exception {
        return null;
    }

    protected abstract Element processRequest(Element requestElement, Document responseDocument,
                                              Map<String, Object> preProcessResult) throws Exception ;

    /**
     * Needs a portalUserLogin child element. The login is lower-cased and matched against
     * loginLowerCase, so "JSmith" and "jsmith" find the same active user. No match throws
     * IllegalArgumentException, and with several matches the first loaded is used. A session
     * without the portal role gets LoginException "Access denied" before any lookup.
     */
    protected void substituteUser(Element requestElement) throws Exception {
        if (checkCurrentSessionUser()) {
            final String login = requestElement.element("portalUserLogin").getText();
            DataService dataService = AppBeans.get(DataService.class);
            LoadContext<User> ctx = new LoadContext(User.class);
            ctx.setQueryString("select u from sec$User u where u.loginLowerCase = :login and u.active = true")
                    .setParameter("login", login.toLowerCase());
            List<User> users = dataService.loadList(ctx);
            if (users.isEmpty()) {
                throw new IllegalArgumentException("User with login " + login.toLowerCase() + " not found");
            } else {
                final PortalIntegrationService portalIntegrationService = AppBeans.get(PortalIntegrationService.class);
                final UserSession userSession = portalIntegrationService.substituteUser(users.get(0));
                final UserSessionSource userSessionSource = AppBeans.get("cuba_UserSessionSource");
                // The current session's user is replaced with the substituted user of the session
                // the service returns. Code later in this request that reads the session user sees
                // the portal user instead.
                userSessionSource.getUserSession().setUser(userSession.getSubstitutedUser());
            }
        } else {
            throw new LoginException("Access denied");
        }
    }

    /**
     * Hook that subclasses may override to change the access check; by default it requires the
     * portal integration role.
     */
    protected boolean checkCurrentSessionUser() {
        return isPortalUser();
    }

    /**
     * Returns true only when one of the session user's roles is named exactly
     * PortalIntegrationRole. Any exception while reading the session, user or roles is logged at
     * info, with the stack trace at debug, and yields false instead of propagating.
     */
    private boolean isPortalUser() {
        try {
            final UserSessionSource userSessionSource = AppBeans.get("cuba_UserSessionSource");
            User portalUser = userSessionSource.getUserSession().getUser();
            for (UserRole ur : portalUser.getUserRoles()) {
                if (PORTAL_INTEGRATION_ROLE_NAME.equals(ur.getRole().getName())) {
                    return true;
                }
            }
            logger.info("Portal integration invalid operation: user \"" + portalUser.getName() + "\"" +
                    "of portal session has no role \"" + PORTAL_INTEGRATION_ROLE_NAME + "\"");
            return false;

        } catch (Exception e) {
            logger.info("An error has been occurred while trying to substitute: " + e.getMessage());
            logger.debug(ExceptionUtils.getStackTrace(e));
        }

        return false;
    }

}
