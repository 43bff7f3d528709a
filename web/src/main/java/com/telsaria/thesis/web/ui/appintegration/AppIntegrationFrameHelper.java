/*
 * Static entry points that pass editor-screen integration work to the AppIntegrationTools bean.
 * Each method fetches that bean from AppBeans when it is called and forwards its arguments to it.
 * The overloads that take only an editor look up the components by the ids "integrationStateLabel"
 * and "enqueueToExportBtn", so the editor must declare components with those ids and types. No
 * state is kept between calls.
 */
package com.telsaria.thesis.web.ui.appintegration;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.thesis.core.app.AppIntegrationService;
import com.telsaria.thesis.web.ui.tools.AppIntegrationTools;

@Deprecated
public class AppIntegrationFrameHelper {

    /**
     * Use this overload when an editor's label and button have other ids, since they are passed
     * through as given.
     */
    public static void initAppIntegrationComponents(Window.Editor editor, Label integrationStateLabel, Button enqueueToExportBtn) {
        AppIntegrationTools appIntegrationTools = AppBeans.get(AppIntegrationTools.class);
        appIntegrationTools.initAppIntegrationComponents(editor, integrationStateLabel, enqueueToExportBtn);
    }

    /**
     * The tools bean decides visibility using the supplied service; nothing is cached here.
     */
    public static boolean isEnqueueToExportBtnVisible(Window.Editor editor, AppIntegrationService integrationService) {
        AppIntegrationTools appIntegrationTools = AppBeans.get(AppIntegrationTools.class);
        return appIntegrationTools.isEnqueueToExportBtnVisible(editor, integrationService);
    }

    /**
     * Each cast throws ClassCastException if a component with the expected id has a different
     * type.
     */
    public static void initAppIntegrationComponents(Window.Editor editor) {
        AppIntegrationTools appIntegrationTools = AppBeans.get(AppIntegrationTools.class);
        appIntegrationTools.initAppIntegrationComponents(
                editor,
                (Label) editor.getComponent("integrationStateLabel"),
                (Button) editor.getComponent("enqueueToExportBtn")
        );
    }

    public static void updateIntegrationStateLabel(Entity entity, Label integrationStateLabel) {
        AppIntegrationTools appIntegrationTools = AppBeans.get(AppIntegrationTools.class);
        appIntegrationTools.updateIntegrationStateLabel(entity, integrationStateLabel);
    }

    /**
     * Only the state label is looked up, because this export call does not use the button.
     */
    public static void enqueueToExport(Window.Editor editor) {
        AppIntegrationTools appIntegrationTools = AppBeans.get(AppIntegrationTools.class);
        appIntegrationTools.enqueueToExport(
                editor,
                (Label) editor.getComponent("integrationStateLabel")
        );
    }

    public static void enqueueToExport(Window.Editor editor, Label integrationStateLabel) {
        AppIntegrationTools appIntegrationTools = AppBeans.get(AppIntegrationTools.class);
        appIntegrationTools.enqueueToExport(editor, integrationStateLabel);
    }
}
