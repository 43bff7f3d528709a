/*
 * Vaadin JavaScript component that loads two scripts: its connector script, named in the
 * annotation, and the external editor API script, whose URL comes from the
 * OnlyOfficeIntegrationTools bean. It registers three server-side functions that the connector
 * calls by name, and each forwards to one listener method. init goes the other way: it calls the
 * connector's own "init" function with the configuration as a JSON string.
 */
package com.telsaria.thesis.web.ui.common.ede;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.web.app.OnlyOfficeIntegrationTools;
import com.telsaria.thesis.web.ui.common.ede.onlyoffice.config.OnlyOfficeConfiguration;
import com.vaadin.annotations.JavaScript;
import com.vaadin.ui.AbstractJavaScriptComponent;
import com.vaadin.ui.Dependency;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.UI;

import java.io.Serializable;
import java.util.Locale;

@JavaScript("vaadin://resources/js/onlyoffice/officeeditor.js")
public class OnlyOfficeEditorJavaScriptComponent extends AbstractJavaScriptComponent {
    protected OnlyOfficeEditorListener onlyOfficeEditorListener;

    /**
     * addDependencies relies on UI.getCurrent(), so the component must be built on a thread that
     * has a current Vaadin UI, such as while a screen is being shown.
     */
    public OnlyOfficeEditorJavaScriptComponent(OnlyOfficeEditorListener listener) {
        addDependencies();
        this.onlyOfficeEditorListener = listener;
        addFunctions();
    }

    protected String getApiUrl() {
        return AppBeans.get(OnlyOfficeIntegrationTools.class).getApiUrl();
    }

    protected void addDependencies() {
        // external scripts
        UI.getCurrent().getPage().addDependency(new Dependency(Dependency.Type.JAVASCRIPT, getApiUrl()));
    }

    protected void addFunctions() {
        // handlers for calling from java script
        addFunction("requestClose", (JavaScriptFunction & Serializable) arguments -> {
            onlyOfficeEditorListener.onRequestClose();
        });

        addFunction("outdatedVersion", (JavaScriptFunction & Serializable) arguments -> {
            onlyOfficeEditorListener.onOutdatedVersion();
        });

        addFunction("initRequest", (JavaScriptFunction & Serializable) arguments -> {
            onlyOfficeEditorListener.oтInitRequest();
        });
    }

    /**
     * The locale reaches toJsonString, where it sets how the document's upload time is formatted.
     */
    public void init(OnlyOfficeConfiguration onlyOfficeConfiguration, Locale locale) {
        // function on java script, not handler
        callFunction("init", onlyOfficeConfiguration.toJsonString(locale));
    }

    @Override
    public void detach() {
        super.detach();
    }
}
