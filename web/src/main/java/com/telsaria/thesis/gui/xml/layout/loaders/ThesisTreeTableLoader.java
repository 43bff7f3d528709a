/*
 * Loads tree tables with the same table settings handling and post-init task as the plain table
 * loader. It also turns an expand action element into a ready-made ExpandAction.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.xml.layout.loaders.TreeTableLoader;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.gui.xml.table.ThesisTableLoaderUtils;
import com.telsaria.thesis.web.gui.components.TableSettingsContainer;

import javax.annotation.Nonnull;

import org.dom4j.Element;

public class ThesisTreeTableLoader extends TreeTableLoader {

    @Override
    public void loadComponent() {
        super.loadComponent();
        // Steps run in the same order as the plain table loader: base loading, then settings, then
        // the queued post-init task.
        loadTableSettings((Table) resultComponent, element);
        getComponentContext().addPostInitTask(new TableCreateActionStylePostInitTask((Table) resultComponent));
    }

    @Nonnull
    @Override
    protected Action loadDeclarativeAction(@Nonnull ActionsHolder actionsHolder, Element element) {
        // An action element with id expand and no invoke attribute becomes an ExpandAction bound
        // to this tree table. Any other element falls through to the base declarative loading,
        // including expand with an invoke handler.
        Action action = ThesisTableLoaderUtils.loadExpandCollapseAction((TreeTable) actionsHolder, element);
        if (action != null)
            return action;

        return super.loadDeclarativeAction(actionsHolder, element);
    }

    protected void loadTableSettings(Table component, Element element) {
        if (component instanceof TableSettingsContainer) {
            // The tableSettings loader comes from the layout loader and shares this loader's
            // context, so its popup button is built within the same screen context as the tree
            // table.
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
