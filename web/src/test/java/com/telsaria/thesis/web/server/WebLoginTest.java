package com.telsaria.thesis.web.server;

import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.thesis.security.app.ThesisAdditionalUserManagementService;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.security.ThesisLoginScreenAuthDelegate;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The login window's login (ThesisLoginScreenAuthDelegate, as ThesisLoginWindow.login calls it) in the web client's
 * application of one browser session, against the running core.
 */
class WebLoginTest extends WebScreensTestSupport {

    @Test
    void adminLogsInWithTheRightPassword() throws Exception {
        DocflowApp app = newApp();
        assertFalse(app.getConnection().isAuthenticated());

        delegate().doLogin("admin", "admin", Locale.ENGLISH, loginParams());

        assertTrue(app.getConnection().isAuthenticated());
        assertEquals("admin", app.getConnection().getSession().getUser().getLogin());
    }

    @Test
    void aWrongPasswordIsRefused() throws Exception {
        DocflowApp app = newApp();

        LoginException e = assertThrows(LoginException.class,
                () -> delegate().doLogin("admin", "wrong", Locale.ENGLISH, loginParams()));
        // the core's refusal of the credentials names the login
        assertTrue(e.getMessage().contains("'admin'"), e.getMessage());

        assertFalse(app.getConnection().isAuthenticated());
    }

    @Test
    void logoutReturnsToTheAnonymousLoginState() throws Exception {
        DocflowApp app = newApp();
        delegate().doLogin("admin", "admin", Locale.ENGLISH, loginParams());
        assertTrue(app.getConnection().isAuthenticated());

        // the main window's logout button (WebLogoutButton) logs the application out
        app.logout();

        // nobody is authenticated: the top-level window is the login window again, run under the anonymous session
        assertFalse(app.getConnection().isAuthenticated());
        assertEquals("anonymous", app.getConnection().getSession().getUser().getLogin());
    }

    @Test
    void theRememberMeTokenOfALoginLogsInAnotherBrowser() throws Exception {
        DocflowApp app = newApp();
        delegate().doLogin("admin", "admin", Locale.ENGLISH, loginParams());
        // the token ThesisLoginScreenAuthDelegate.setRememberMeCookies keeps in the "rememberMe.Password" cookie
        String token = context.getBean(ThesisAdditionalUserManagementService.class)
                .generateRememberMeToken(app.getConnection().getSession().getUser().getId(), new Date());

        DocflowApp other = newApp();
        assertThrows(LoginException.class, () -> delegate().doRememberMeLogin("admin", "wrong", Locale.ENGLISH));
        delegate().doRememberMeLogin("admin", token, Locale.ENGLISH);

        assertTrue(other.getConnection().isAuthenticated());
        assertEquals("admin", other.getConnection().getSession().getUser().getLogin());
    }

    /** The application of a new browser session, as the UI makes it (autowired, then started with the locale). */
    private static DocflowApp newApp() throws Exception {
        WebTestClient.newVaadinSession();
        DocflowApp app = new DocflowApp();
        context.getAutowireCapableBeanFactory().autowireBean(app);
        Method init = com.telsaria.cuba.web.App.class.getDeclaredMethod("init", Locale.class);
        init.setAccessible(true);
        init.invoke(app, Locale.ENGLISH);
        return app;
    }

    /** The delegate of the browser session (scope "vaadin"), bound to its application. */
    private static ThesisLoginScreenAuthDelegate delegate() {
        return context.getBean(ThesisLoginScreenAuthDelegate.class);
    }

    private static HashMap<String, Object> loginParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("clientType", "WEB");
        return params;
    }
}
