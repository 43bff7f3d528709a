/* Stand-in for the framework (cuba client tiers' remoting), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client.sys.remoting;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationFactory;

/**
 * Makes the HTTP-invoker call of a middleware service carry the id of the calling thread's user session
 * (attribute {@link #SESSION_ID_ATTR}), under which the middleware runs the call.
 */
public class SessionRemoteInvocationFactory implements RemoteInvocationFactory {

    public static final String SESSION_ID_ATTR = "userSessionId";

    @Override
    public RemoteInvocation createRemoteInvocation(MethodInvocation methodInvocation) {
        RemoteInvocation invocation = new RemoteInvocation(methodInvocation);
        SecurityContext securityContext = AppContext.getSecurityContext();
        if (securityContext != null && securityContext.getSessionId() != null)
            invocation.addAttribute(SESSION_ID_ATTR, securityContext.getSessionId());
        return invocation;
    }
}
