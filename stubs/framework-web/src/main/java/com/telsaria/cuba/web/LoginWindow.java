/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.LoginException;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.PasswordField;
import com.vaadin.v7.ui.TextField;

import java.util.Locale;
import java.util.Map;

/**
 * The legacy login window, built of Vaadin components: a centred form of login, password and locale with
 * an OK button that logs the user in through the App's connection; a refused login is shown as an error
 * notification.
 */
public class LoginWindow extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected final AppUI ui;
    protected final Messages messages = AppBeans.get(Messages.NAME);
    protected final GlobalConfig globalConfig = AppBeans.<com.telsaria.cuba.core.global.Configuration>get(
            com.telsaria.cuba.core.global.Configuration.NAME).getConfig(GlobalConfig.class);
    protected final Locale resolvedLocale;
    protected final TextField loginField = new TextField();
    protected final PasswordField passwordField = new PasswordField();
    protected final ComboBox localesSelect = new ComboBox();
    protected final Button okButton = new Button();

    public LoginWindow(AppUI ui) {
        this.ui = ui;
        this.resolvedLocale = ui.getApp() != null ? ui.getApp().getLocale() : Locale.getDefault();
        setSizeFull();
        boolean localesSelectVisible = globalConfig.getLocaleSelectVisible();
        initStandartUI(310, localesSelectVisible ? 220 : 180, 250, localesSelectVisible);
    }

    protected void initStandartUI(int formWidth, int formHeight, int fieldWidth, boolean localesSelectVisible) {
        loginField.setCaption(messages.getMainMessage("loginWindow.loginField", resolvedLocale));
        passwordField.setCaption(messages.getMainMessage("loginWindow.passwordField", resolvedLocale));
        localesSelect.setCaption(messages.getMainMessage("loginWindow.localesSelect", resolvedLocale));
        okButton.setCaption(messages.getMainMessage("loginWindow.okButton", resolvedLocale));
        for (Map.Entry<String, Locale> entry : globalConfig.getAvailableLocales().entrySet()) {
            localesSelect.addItem(entry.getValue());
            localesSelect.setItemCaption(entry.getValue(), entry.getKey());
        }
        localesSelect.setValue(resolvedLocale);
        localesSelect.setNullSelectionAllowed(false);
        localesSelect.setVisible(localesSelectVisible);
        okButton.addClickListener(event -> doLogin());

        VerticalLayout centerLayout = createCenterLayout(formWidth, formHeight, fieldWidth, localesSelectVisible);
        addComponent(centerLayout);
        setComponentAlignment(centerLayout, Alignment.MIDDLE_CENTER);
    }

    protected VerticalLayout createCenterLayout(int formWidth, int formHeight, int fieldWidth, boolean localesSelectVisible) {
        VerticalLayout centerLayout = new VerticalLayout();
        centerLayout.setWidth(formWidth + "px");
        centerLayout.setHeight(formHeight + "px");
        centerLayout.addComponent(createTitleLayout());
        centerLayout.addComponent(createLoginFormLayout(fieldWidth, localesSelectVisible));
        return centerLayout;
    }

    protected HorizontalLayout createTitleLayout() {
        HorizontalLayout titleLayout = new HorizontalLayout();
        titleLayout.addComponent(new Label(messages.getMainMessage("loginWindow.welcomeLabel", resolvedLocale)));
        return titleLayout;
    }

    /**
     * This stub's form holds only login, password, an optional locale select and the OK button;
     * the framework's legacy login window also adds a remember-me checkbox when
     * WebConfig.getRememberMeEnabled is on, which this stub never reads.
     */
    protected FormLayout createLoginFormLayout(int fieldWidth, boolean localesSelectVisible) {
        FormLayout form = new FormLayout();
        loginField.setWidth(fieldWidth + "px");
        passwordField.setWidth(fieldWidth + "px");
        localesSelect.setWidth(fieldWidth + "px");
        form.addComponent(loginField);
        form.addComponent(passwordField);
        if (localesSelectVisible) {
            form.addComponent(localesSelect);
        }
        form.addComponent(okButton);
        return form;
    }

    /** Logs in with the typed login, password and locale. */
    protected void doLogin() {
        Locale locale = localesSelect.getValue() instanceof Locale ? (Locale) localesSelect.getValue() : resolvedLocale;
        try {
            ui.getApp().setLocale(locale);
            ui.getApp().getConnection().login(
                    new LoginPasswordCredentials(loginField.getValue(), passwordField.getValue(), locale));
        } catch (LoginException e) {
            showException(e);
        }
    }

    protected void showException(Exception e) {
        Notification.show(messages.getMainMessage("loginWindow.loginFailed", resolvedLocale), e.getMessage(),
                Notification.Type.ERROR_MESSAGE);
    }
}
