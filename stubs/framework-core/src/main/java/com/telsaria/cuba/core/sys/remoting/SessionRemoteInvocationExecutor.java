/* Stand-in for the framework (cuba core tier's remoting), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.remoting;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.app.UserSessionsAPI;
import com.telsaria.cuba.security.global.UserSession;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationExecutor;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * Runs a service call of a client tier under the user session whose id the call carries (attribute
 * "userSessionId"); a call without one runs without a session (logins); under the id of no live session a service
 * asking for the session fails with {@link com.telsaria.cuba.security.global.NoUserSessionException}.
 */
public class SessionRemoteInvocationExecutor implements RemoteInvocationExecutor {

    public static final String SESSION_ID_ATTR = "userSessionId";

    @Override
    public Object invoke(RemoteInvocation invocation, Object targetObject)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        UUID sessionId = (UUID) invocation.getAttribute(SESSION_ID_ATTR);
        if (sessionId == null) {
            AppContext.setSecurityContext(null);
        } else {
            UserSession session = AppBeans.get(UserSessionsAPI.class).getAndRefresh(sessionId, true);
            // a dead session: the call runs with its id only, a service asking for the session fails
            AppContext.setSecurityContext(session != null ? new SecurityContext(session) : new SecurityContext(sessionId));
        }
        try {
            return invocation.invoke(targetObject);
        } finally {
            AppContext.setSecurityContext(null);
        }
    }
}
