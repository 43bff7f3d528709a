/* Stand-in for the framework (cuba portal tier's REST API), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal.restapi;

import com.telsaria.cuba.core.global.AppBeans;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

import javax.servlet.*;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.Map;

/**
 * Runs a REST request that an OAuth2 access token authenticated under the middleware session the token was issued
 * for (the "sessionId" the user authentication's details carry); a token whose session is gone is refused (401).
 */
public class OAuthSessionFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (!(authentication instanceof OAuth2Authentication) || ((OAuth2Authentication) authentication).getUserAuthentication() == null) {
            chain.doFilter(request, response);
            return;
        }
        Object details = ((OAuth2Authentication) authentication).getUserAuthentication().getDetails();
        Object sessionId = details instanceof Map ? ((Map<?, ?>) details).get("sessionId") : null;
        com.telsaria.cuba.portal.restapi.Authentication restAuthentication = AppBeans.get(com.telsaria.cuba.portal.restapi.Authentication.NAME);
        // the session looks itself up
        com.telsaria.cuba.core.sys.AppContext.setSecurityContext(sessionId == null ? null
                : new com.telsaria.cuba.core.sys.SecurityContext(java.util.UUID.fromString(sessionId.toString())));
        if (sessionId == null || !restAuthentication.begin(sessionId.toString())) {
            com.telsaria.cuba.core.sys.AppContext.setSecurityContext(null);
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "No user session");
            return;
        }
        try {
            chain.doFilter(request, response);
        } finally {
            restAuthentication.end();
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
