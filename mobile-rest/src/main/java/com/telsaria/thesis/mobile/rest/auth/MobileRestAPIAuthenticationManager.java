/*
 * Builds the two objects that both mobile REST login paths return to Spring Security. The first is
 * a client user session bound to the current thread's security context. The second is a
 * username/password token whose details map records that session's id and the request locale.
 * Callers log in to the platform, pass the session to createClientUserSession, then pass the
 * result to createAuthenticationToken.
 */
package com.telsaria.thesis.mobile.rest.auth;

import com.google.common.collect.Maps;
import com.telsaria.cuba.client.ClientUserSession;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.global.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.ManagedBean;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

@ManagedBean(MobileRestAPIAuthenticationManager.NAME)
public class MobileRestAPIAuthenticationManager {
    public static final String NAME = "thesis_mobileRestAPIAuthenticationManager";

    public static final String CLIENT_INFO = "Mobile";

    public ClientUserSession createClientUserSession(UserSession userSession) {
        // The security context is set before the session is wrapped, so platform calls made later
        // on this thread run as the logged-in user.
        AppContext.setSecurityContext(new SecurityContext(userSession));
        ClientUserSession session = new ClientUserSession(userSession);
        // Every session made here is labelled with the same client info string, "Mobile".
        session.setClientInfo(CLIENT_INFO);
        return session;
    }

    public UsernamePasswordAuthenticationToken createAuthenticationToken(
            Object principal, Object credentials, Map<String, String> details,
            UserSession session, Locale locale) {
        // The authority list comes from getRoleUserAuthorities, which is empty here. The token
        // therefore carries no granted authorities unless a subclass overrides that method.
        UsernamePasswordAuthenticationToken result =
                new UsernamePasswordAuthenticationToken(principal, credentials, getRoleUserAuthorities());

        // The authorization-code path passes null details, so a fresh map is created. Otherwise
        // the caller's map is filled in place, and any existing "sessionId" or "requestLocale"
        // entries are overwritten.
        if (details == null) {
            details = Maps.newHashMap();
        }

        details.put("sessionId", session.getId().toString());
        details.put("requestLocale", locale.toString());

        result.setDetails(details);
        return result;
    }

    protected List<GrantedAuthority> getRoleUserAuthorities() {
        return new ArrayList<>();
    }
}
