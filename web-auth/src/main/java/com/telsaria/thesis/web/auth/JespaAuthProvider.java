package com.telsaria.thesis.web.auth;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * External authentication for single sign-on set-ups: logins and passwords are checked against the
 * LDAP directory set in TsWebAuthConfig, and the web and portal filters hand their requests to
 * doFilter. The NTLM handshake of the Jespa library is not part of this build, so a request goes
 * on with the user principal the servlet container has set, if any.
 */
public class JespaAuthProvider extends AbstractLdapAuthProvider {

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(request, response);
    }
}
