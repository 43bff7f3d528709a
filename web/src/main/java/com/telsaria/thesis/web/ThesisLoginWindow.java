/*
 * Restyles the standard login form: fields show input prompts instead of captions, the OK button
 * loses its icon and sits centered below the form, and border styles join the stacked fields.
 * Runtime exceptions passed to showException are rethrown instead of being displayed.
 */
package com.telsaria.thesis.web;

import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.LoginWindow;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

public class ThesisLoginWindow extends LoginWindow {

    public static final String MARK1 = "active user count exceeded";
    public static final String MARK2 = "requested entity is not licensed";

    public ThesisLoginWindow(AppUI ui) {
        super(ui);
    }

    @Override
    protected void initStandartUI(int formWidth, int formHeight, int fieldWidth, boolean localesSelectVisible) {
        super.initStandartUI(formWidth, formHeight, fieldWidth, localesSelectVisible);

        okButton.setIcon(null);
        // The integer sum is evaluated before string concatenation, so a fieldWidth of 220 gives
        // "222px".
        okButton.setWidth(fieldWidth + 2 + "px");

        loginField.setInputPrompt(messages.getMainMessage("loginWindow.loginField", resolvedLocale));
        passwordField.setInputPrompt(messages.getMainMessage("loginWindow.passwordField", resolvedLocale));
        localesSelect.setInputPrompt(messages.getMainMessage("loginWindow.localesSelect", resolvedLocale));

        loginField.setCaption(null);
        passwordField.setCaption(null);
        localesSelect.setCaption(null);

        // Stacked fields drop the touching borders. The password field keeps its bottom border
        // only when no locale select follows it.
        passwordField.addStyleName("without-top-border");
        if (localesSelectVisible) {
            passwordField.addStyleName("without-bottom-border");
        }

        localesSelect.addStyleName("without-top-border");
    }

    /**
     * Puts an 80px title above the login form, which takes an expand ratio of 0.9, and places the
     * OK button at the bottom center outside the form. For example, with form width 300 and height
     * 250 the layout is 300px by 250px.
     */
    protected VerticalLayout createCenterLayout(int formWidth, int formHeight, int fieldWidth, boolean localesSelectVisible) {
        VerticalLayout centerLayout = new VerticalLayout();
        centerLayout.setStyleName("cuba-login-bottom");
        centerLayout.setWidth(formWidth + "px");
        centerLayout.setHeight(formHeight + "px");

        HorizontalLayout titleLayout = createTitleLayout();
        titleLayout.setHeight("80px");
        centerLayout.addComponent(titleLayout);
        centerLayout.setComponentAlignment(titleLayout, Alignment.MIDDLE_CENTER);

        FormLayout loginFormLayout = createLoginFormLayout(fieldWidth, localesSelectVisible);
        // The button is taken out of the form so that it can be added to the center layout below
        // it.
        loginFormLayout.removeComponent(okButton);
        centerLayout.addComponent(loginFormLayout);
        centerLayout.setComponentAlignment(loginFormLayout, Alignment.MIDDLE_CENTER);
        centerLayout.setExpandRatio(loginFormLayout, 0.9f);

        centerLayout.addComponent(okButton);
        centerLayout.setComponentAlignment(okButton, Alignment.BOTTOM_CENTER);

        return centerLayout;
    }

    @Override
    protected void showException(Exception e) {
        // Runtime exceptions propagate to the caller. Only checked exceptions reach the base class
        // display.
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        super.showException(e);
    }
}
