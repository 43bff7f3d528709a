/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.loginwindow;

import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PasswordField;
import com.telsaria.cuba.gui.components.RootWindow;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.WebConfig;
import com.telsaria.cuba.web.security.LoginScreenAuthDelegate;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The login window (screen "loginWindow"): login, password, locale and remember-me fields; login() logs the
 * user in through the auth delegate; a refused login is shown as an error notification with the reason.
 */
public class AppLoginWindow extends AbstractWindow implements RootWindow {

    private static final Log log = LogFactory.getLog(AppLoginWindow.class);

    /** The credentials typed before the window is made anew (locale change). */
    protected static final ThreadLocal<LoginScreenAuthDelegate.AuthInfo> authInfoThreadLocal = new ThreadLocal<>();

    @Inject
    protected LoginScreenAuthDelegate authDelegate;

    @Inject
    protected GlobalConfig globalConfig;

    @Inject
    protected WebConfig webConfig;

    protected App app;

    @Inject
    protected TextField<String> loginField;

    @Inject
    protected PasswordField passwordField;

    @Inject
    protected LookupField<Locale> localesSelect;

    @Inject
    protected CheckBox rememberMeCheckBox;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        if (app == null && App.isBound()) {
            app = App.getInstance();
        }
        initLocales();
        initRememberMe();
        initDefaultCredentials();
    }

    protected void initLocales() {
        localesSelect.setOptionsMap(globalConfig.getAvailableLocales());
        localesSelect.setValue(app.getLocale());
        localesSelect.setVisible(globalConfig.getLocaleSelectVisible());
    }

    /** Whether the fields hold the login and token of the remember-me cookies (until the user changes them). */
    protected boolean loginByRememberMe;

    /**
     * With remember-me on and the browser's cookies of an earlier login ("rememberMe" true, the login URL-encoded and
     * Java-escaped, the token as password), fills the fields with them: the login then goes by the token.
     */
    protected void initRememberMe() {
        rememberMeCheckBox.setVisible(webConfig.getRememberMeEnabled());
        if (!webConfig.getRememberMeEnabled() || app == null
                || !Boolean.parseBoolean(app.getCookieValue(LoginScreenAuthDelegate.COOKIE_REMEMBER_ME)))
            return;
        String login = app.getCookieValue(LoginScreenAuthDelegate.COOKIE_LOGIN);
        String token = app.getCookieValue(LoginScreenAuthDelegate.COOKIE_PASSWORD);
        if (StringUtils.isEmpty(login) || StringUtils.isEmpty(token))
            return;
        loginField.setValue(URLDecoder.decode(StringEscapeUtils.unescapeJava(login), StandardCharsets.UTF_8));
        passwordField.setValue(token);
        rememberMeCheckBox.setValue(true);
        loginByRememberMe = true;
        loginField.addValueChangeListener(e -> loginByRememberMe = false);
        passwordField.addValueChangeListener(e -> loginByRememberMe = false);
    }

    /** Fills the fields with the credentials carried over, else leaves them empty. */
    protected void initDefaultCredentials() {
        LoginScreenAuthDelegate.AuthInfo authInfo = authInfoThreadLocal.get();
        if (authInfo != null) {
            loginField.setValue(authInfo.getLogin());
            passwordField.setValue(authInfo.getPassword());
            rememberMeCheckBox.setValue(authInfo.getRememberMe());
        }
    }

    /** The login button. */
    public void login() {
        doLogin();
    }

    protected void doLogin() {
        String login = loginField.getValue();
        String password = passwordField.getValue() != null ? passwordField.getValue() : "";
        if (StringUtils.isEmpty(login) || StringUtils.isEmpty(password)) {
            showNotification(com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.core.global.Messages>get(com.telsaria.cuba.core.global.Messages.NAME).getMainMessage("loginWindow.emptyLoginOrPassword"), Frame.NotificationType.WARNING);
            return;
        }
        Locale locale = localesSelect.getValue() != null ? localesSelect.getValue() : app.getLocale();
        try {
            app.setLocale(locale);
            Map<String, Object> params = new HashMap<>();
            params.put("clientType", "WEB");
            if (loginByRememberMe && webConfig.getRememberMeEnabled())
                authDelegate.doRememberMeLogin(login, password, locale);
            else
                authDelegate.doLogin(login, password, locale, params);
        } catch (LoginException e) {
            log.info("Login failed: " + e.getMessage());
            showLoginException(e.getMessage());
        } catch (Exception e) {
            log.warn("Unable to login", e);
            showUnhandledExceptionOnLogin(e);
        }
    }

    protected void showLoginException(String message) {
        showNotification(com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.core.global.Messages>get(com.telsaria.cuba.core.global.Messages.NAME).getMainMessage("loginWindow.loginFailed"), message, Frame.NotificationType.ERROR);
    }

    protected void showUnhandledExceptionOnLogin(Exception e) {
        showNotification(com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.core.global.Messages>get(com.telsaria.cuba.core.global.Messages.NAME).getMainMessage("loginWindow.loginFailed"),
                e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), Frame.NotificationType.ERROR);
    }
}
