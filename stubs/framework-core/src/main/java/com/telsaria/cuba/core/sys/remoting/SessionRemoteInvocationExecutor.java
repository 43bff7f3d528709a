/* Stand-in for the framework (cuba core tier's remoting), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.remoting;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.app.UserSessionsAPI;
import com.telsaria.cuba.security.global.NoUserSessionException;
import com.telsaria.cuba.security.global.UserSession;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationExecutor;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * Runs a service call of a client tier under the user session whose id the call carries (attribute
 * "userSessionId"); a call without one runs without a session (logins); an id of no live session fails with
 * {@link NoUserSessionException}.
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
            if (session == null)
                throw new NoUserSessionException(sessionId);
            AppContext.setSecurityContext(new SecurityContext(session));
        }
        try {
            return invocation.invoke(targetObject);
        } finally {
            AppContext.setSecurityContext(null);
        }
    }
}
