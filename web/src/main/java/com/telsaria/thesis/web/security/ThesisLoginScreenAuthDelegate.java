/*
 * Login-screen delegate scoped to the Vaadin session that writes three remember-me cookies after a
 * login: a flag, the login, and a token. The login is URL-encoded as UTF-8 and then Java-escaped.
 * The password cookie holds a token that ThesisAdditionalUserManagementService generates from the
 * user id and the given date, not the password itself. If the connection is not authenticated or
 * remember-me is turned off in the web config, the cookies are reset instead.
 */
package com.telsaria.thesis.web.security;

import com.telsaria.bali.util.URLEncodeUtils;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.security.LoginScreenAuthDelegate;
import com.telsaria.thesis.security.app.ThesisAdditionalUserManagementService;

import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ThesisLoginScreenAuthDelegate.NAME)
@Scope("vaadin")
public class ThesisLoginScreenAuthDelegate extends LoginScreenAuthDelegate {

    public static final String NAME = "thesis_ThesisLoginScreenAuthDelegate";

    @Inject
    protected ThesisAdditionalUserManagementService thesisAdditionalUserManagementService;

    public void setRememberMeCookies(String login, Date dt) {
        if (connection.isAuthenticated() && webConfig.getRememberMeEnabled()) {
            // All three cookies get the same lifetime in seconds, taken from the global config.
            final int rememberMeExpiration = globalConfig.getRememberMeExpirationTimeoutSec();
            app.addCookie("rememberMe", Boolean.TRUE.toString(), rememberMeExpiration);

            String encodedLogin = URLEncodeUtils.encodeUtf8(login);
            app.addCookie("rememberMe.Login", StringEscapeUtils.escapeJava(encodedLogin), rememberMeExpiration);

            UserSession session = connection.getSession();
            // Reaching this means the connection reports itself authenticated but has no user
            // session to take the user from.
            if(session == null) {
                throw new IllegalStateException("Unable to get session after login");
            }

            //use thesisAdditionalUserManagementService to generate the remember-me token
            User user = session.getUser();
            // The date comes from the caller, so the same user and date give the token the service
            // derives from them.
            String rememberMeToken = thesisAdditionalUserManagementService.generateRememberMeToken(user.getId(), dt);
            app.addCookie("rememberMe.Password", rememberMeToken, rememberMeExpiration);
        } else {
            resetRememberCookies();
        }
    }
}
