/*
 * Extends table loading with an optional table settings popup button, and queues a
 * TableCreateActionStylePostInitTask for the loaded table.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.xml.layout.loaders.TableLoader;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.web.gui.components.TableSettingsContainer;

import org.dom4j.Element;

public class ThesisTableLoader extends TableLoader {

    @Override
    public void loadComponent() {
        // Settings load only after the base table is complete. The post-init task is queued rather
        // than run, so it executes once the component context runs its post-init tasks.
        super.loadComponent();
        loadTableSettings(resultComponent, element);
        getComponentContext().addPostInitTask(new TableCreateActionStylePostInitTask(resultComponent));
    }

    protected void loadTableSettings(Table component, Element element) {
        if (component instanceof TableSettingsContainer) {
            // Only tables that implement TableSettingsContainer get a button. The loader
            // registered for tableSettings is reused with the table's own element and this
            // loader's context, and the component it builds is attached to the table.
            TableSettingsLoader tableSettingsLoader =
                    new TableSettingsLoader(
                            element,
                            (TableSettingPopupButtonLoader) getLayoutLoader().getLoader(element, "tableSettings"));

            tableSettingsLoader.setContext(context);
            tableSettingsLoader.loadComponent();

            ((TableSettingsContainer) component).setTableSettingsPopupButton(
                    (TableSettingsPopupButton) tableSettingsLoader.getResultComponent());
        }
    }
}
