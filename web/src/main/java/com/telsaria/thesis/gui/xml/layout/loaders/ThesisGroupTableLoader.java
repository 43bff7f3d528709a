/*
 * Group table loader that, after the base load, attaches a table settings popup button to tables
 * that are TableSettingsContainers and queues the task that removes the primary style from create
 * actions. Declarative actions are first offered to ThesisTableLoaderUtils as expand/collapse
 * actions, and only when it returns null does the base loader handle them.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.xml.layout.loaders.GroupTableLoader;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.gui.xml.table.ThesisTableLoaderUtils;
import com.telsaria.thesis.web.gui.components.TableSettingsContainer;

import org.dom4j.Element;

public class ThesisGroupTableLoader extends GroupTableLoader {

    @Override
    public void loadComponent() {
        super.loadComponent();

        // Runs after super.loadComponent so the table component already exists.
        loadTableSettings((Table) resultComponent, element);

        // Queued as a post-init task so the create-action buttons exist when their style is
        // changed.
        getComponentContext().addPostInitTask(new TableCreateActionStylePostInitTask((Table) resultComponent));
    }

    @Override
    protected Action loadDeclarativeAction(ActionsHolder actionsHolder, Element element) {
        Action expandAction = ThesisTableLoaderUtils.loadExpandCollapseAction((GroupTable) actionsHolder, element);
        // Null means the element is not an expand/collapse action and the base loader handles it.
        if (expandAction != null)
            return expandAction;

        return super.loadDeclarativeAction(actionsHolder, element);
    }

    protected void loadTableSettings(Table component, Element element) {
        if (component instanceof TableSettingsContainer) {
            // Uses the loader the layout loader returns for "tableSettings" on this element, cast
            // to TableSettingPopupButtonLoader; the settings loader receives the table's element
            // and gets its context before loadComponent.
            TableSettingsLoader tableSettingsLoader = new TableSettingsLoader(element, (TableSettingPopupButtonLoader) getLayoutLoader().getLoader(element, "tableSettings"));
            tableSettingsLoader.setContext(context);
            tableSettingsLoader.loadComponent();

            ((TableSettingsContainer) component).setTableSettingsPopupButton((TableSettingsPopupButton) tableSettingsLoader.getResultComponent());
        }
    }
}
