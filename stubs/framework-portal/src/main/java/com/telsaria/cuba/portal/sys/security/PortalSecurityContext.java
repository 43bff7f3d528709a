/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal.sys.security;

import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.global.UserSession;

/** The security context a portal request runs under. */
public class PortalSecurityContext extends SecurityContext {

    public PortalSecurityContext(UserSession session) {
        super(session);
    }
}
