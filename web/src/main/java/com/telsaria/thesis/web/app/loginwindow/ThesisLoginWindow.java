/*
 * Login screen that plugs in the thesis auth delegate and adjusts field styling. It keeps typed
 * credentials across a locale switch, prefills the login from an external principal, and records
 * remember-me cookies with the login time. A locale change rebuilds the top-level window while a
 * thread-local holds the credentials. initDefaultCredentials checks that thread-local first to
 * choose between the base defaults and prefilling.
 */
package com.telsaria.thesis.web.app.loginwindow;

import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.app.loginwindow.AppLoginWindow;
import com.telsaria.cuba.web.security.LoginScreenAuthDelegate;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.exception.LicensingExceptionHandler;
import com.telsaria.thesis.web.security.ThesisLoginScreenAuthDelegate;
import com.vaadin.server.ErrorEvent;

import java.security.Principal;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class ThesisLoginWindow extends AppLoginWindow {

    @Inject
    protected ThesisLoginScreenAuthDelegate thesisAuthDelegate;

    @Inject
    protected VBoxLayout loginMainBox;

    @Inject
    protected TimeSource timeSource;

    @Override
    public void init(Map<String, Object> params) {
        // Must be assigned before super.init so the base initialization already works with the
        // thesis delegate.
        authDelegate = thesisAuthDelegate;

        super.init(params);

        loginField.setCaption(null);
        passwordField.setCaption(null);
        localesSelect.setCaption(null);

        // When the locale select is shown, border styles join the password field to it. Otherwise
        // only the login field gets a squared top.
        if (localesSelect.isVisible()) {
            passwordField.addStyleName("without-bottom-border");
            //noinspection SpellCheckingInspection
            localesSelect.addStyleName("without-top-border");
        } else {
            loginField.setStyleName("square-top-border");
        }

        loginMainBox.addStyleName("c-login-bottom");
    }

    protected void initLocales() {
        Map<String, Locale> locales = globalConfig.getAvailableLocales();
        localesSelect.setOptionsMap(locales);
        localesSelect.setValue(App.getInstance().getLocale());

        boolean localeSelectVisible = globalConfig.getLocaleSelectVisible();
        localesSelect.setVisible(localeSelectVisible);

        localesSelect.addValueChangeListener(e -> {
            Locale selectedLocale = e.getValue();
            if (selectedLocale == null)
                return;

            App app = App.getInstance();
            app.setLocale(selectedLocale);
            // A blank login or password becomes an empty string, and a null remember-me value
            // counts as checked.
            authInfoThreadLocal.set(new LoginScreenAuthDelegate.AuthInfo(
                                            StringUtils.defaultIfBlank(loginField.getValue(), ""),
                                            StringUtils.defaultIfBlank(passwordField.getValue(), ""),
                                            BooleanUtils.isNotFalse(rememberMeCheckBox.getValue())
                    ));
            // The thread-local is cleared in finally, so a failed window rebuild does not leave
            // credentials behind for later windows.
            try {
                app.createTopLevelWindow();
            } finally {
                authInfoThreadLocal.set(null);
            }
        });
    }

    @Override
    protected void initDefaultCredentials() {
        LoginScreenAuthDelegate.AuthInfo authInfo = authInfoThreadLocal.get();
        if (authInfo != null) {
            super.initDefaultCredentials();
            return;
        }

        // With no stored credentials, an external principal's name fills the login field and the
        // password is left empty. With no principal, the base defaults apply.
        Principal externalUserPrincipal = ((DocflowApp) app).getExternalUserPrincipal();
        if (externalUserPrincipal != null) {
            loginField.setValue(externalUserPrincipal.getName());
            passwordField.setValue("");
        } else {
            super.initDefaultCredentials();
        }
    }

    @Override
    protected void showUnhandledExceptionOnLogin(Exception e) {
        // The licensing handler gets the first chance. The base display runs only when that
        // handler reports the error as not handled.
        if (!new LicensingExceptionHandler().handle(new ErrorEvent(e), app)) {
            super.showUnhandledExceptionOnLogin(e);
        }
    }

    public void login() {
        // The timestamp is taken before doLogin and passed to the cookie step, so the cookies
        // carry the moment the login started.
        Date dt = timeSource.currentTimestamp();
        doLogin();
        setRememberMeCookies(dt);
    }

    protected void setRememberMeCookies(Date dt) {
        // Only an explicit TRUE sets cookies; false or null resets them. The thesis delegate also
        // receives the timestamp, while other delegates receive only the login.
        if (Boolean.TRUE.equals(rememberMeCheckBox.getValue())) {
            if (authDelegate instanceof ThesisLoginScreenAuthDelegate) {
                ((ThesisLoginScreenAuthDelegate) authDelegate).setRememberMeCookies(loginField.getValue(), dt);
            } else {
                authDelegate.setRememberMeCookies(loginField.getValue());
            }

        } else {
            authDelegate.resetRememberCookies();
        }
    }
}
