/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal.sys.security;

import com.telsaria.cuba.core.global.UserSessionSourceImpl;

/** The portal's source of the current session: the one the request's security context holds. */
public class PortalUserSessionSource extends UserSessionSourceImpl {
}
