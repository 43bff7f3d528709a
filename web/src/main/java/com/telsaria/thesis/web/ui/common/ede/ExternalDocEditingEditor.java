/*
 * Screen that hosts the office editor component and reacts to the callbacks it raises from the
 * browser. Before the screen is shown, it creates the component with itself as the listener and
 * places it in sliderBox. On the first init request from the browser side, it sends the stored
 * configuration and the session locale to the component. A close request, an outdated-version
 * notice or any later init request closes the screen. setOnlyOfficeConfiguration must be called
 * before that first init request, because init serializes the configuration.
 */
package com.telsaria.thesis.web.ui.common.ede;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.Subscribe;
import com.telsaria.cuba.gui.screen.UiController;
import com.telsaria.cuba.gui.screen.UiDescriptor;
import com.telsaria.thesis.web.ui.common.ede.onlyoffice.config.OnlyOfficeConfiguration;
import com.vaadin.ui.Layout;

import javax.inject.Inject;

@UiController("externalDocEditingEditorWindow")
@UiDescriptor("external-doc-editing-editor.xml")
public class ExternalDocEditingEditor extends Screen implements OnlyOfficeEditorListener {

    @Inject
    private VBoxLayout sliderBox;

    @Inject
    protected UserSessionSource userSessionSource;

    protected OnlyOfficeEditorJavaScriptComponent onlyOfficeEditorJavaScriptComponent;
    protected OnlyOfficeConfiguration onlyOfficeConfiguration;
    /**
     * False until the first init request has been handled, then true for the rest of the screen's
     * life, so later init requests close the screen.
     */
    protected boolean initialized = false;

    public void setOnlyOfficeConfiguration(OnlyOfficeConfiguration configuration) {
        this.onlyOfficeConfiguration = configuration;
    }

    @Subscribe
    protected void onBeforeShow(BeforeShowEvent event) {
        onlyOfficeEditorJavaScriptComponent = new OnlyOfficeEditorJavaScriptComponent(this);
        sliderBox.unwrap(Layout.class).addComponent(onlyOfficeEditorJavaScriptComponent);
        sliderBox.unwrap(Layout.class).addComponent(onlyOfficeEditorJavaScriptComponent);
    }

    @Override
    public void onRequestClose() {
        closeWithDefaultAction();
    }

    @Override
    public void oтInitRequest() {
        // a repeated init request means the editor was reloaded, so the screen is closed
        if (initialized) {
            closeWithDefaultAction();
        } else {
            // The session locale decides how dates inside the configuration JSON are formatted.
            onlyOfficeEditorJavaScriptComponent.init(onlyOfficeConfiguration, userSessionSource.getLocale());
            initialized = true;
        }
    }

    @Override
    public void onOutdatedVersion() {
        closeWithDefaultAction();
    }
}
