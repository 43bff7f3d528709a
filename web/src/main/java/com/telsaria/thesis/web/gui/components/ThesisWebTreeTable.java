/*
 * Extends the platform web tree table with the same top-panel settings button, select-all shortcut
 * switch and without-top-panel style as the flat table. It also takes part in async loading.
 * setDatasource registers the table with DatasourceTools, and the asyncStarted and asyncEnded
 * callbacks toggle a flag that makes the table report itself sortable meanwhile. An inner abstract
 * link-cell listener writes an edited entity back into its row through the enclosing table's
 * datasource. For reference columns it also restores the datasource's pending-update set and
 * modified flag.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.BeanLocator;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.sys.TestIdManager;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebTreeTable;
import com.telsaria.cuba.web.gui.components.table.LinkCellClickListener;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.cuba.web.widgets.CubaTreeTable;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.web.ui.tools.DatasourceTools;
import com.vaadin.event.ShortcutListener;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.v7.ui.Table;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class ThesisWebTreeTable extends WebTreeTable implements AsyncTable, TableSettingsContainer, HasTopPanel {

    protected static final String WITHOUT_TOP_PANEL_STYLENAME = "without-top-panel";

    /**
     * True between asyncStarted and asyncEnded; while set, isSortable reports true.
     */
    protected boolean inAsync = false;
    protected TableSettingsPopupButton tableSettingsPopupButton;

    /**
     * Shortcut listeners keyed by caption as the widget from createComponent adds them; the same
     * caption overwrites.
     */
    protected Map<String, ShortcutListener> registeredShortcutListeners = new HashMap<>();

    @Nonnull
    @Override
    protected CubaTreeTable createComponent() {
        return new CubaTreeTable() {
            @Override
            public Registration addShortcutListener(ShortcutListener shortcut) {
                registeredShortcutListeners.put(shortcut.getCaption(), shortcut);
                return super.addShortcutListener(shortcut);
            }
        };
    }

    @Override
    protected void initComponent(Table component) {
        super.initComponent(component);
        // Looks up the listener after base setup and removes it only when the property parses as
        // true; a missing property keeps the shortcut.
        ShortcutListener listener = registeredShortcutListeners.get("tableSelectAll");
        String propertyString = AppContext.getProperty("thesis.ui.table.disableSelectAllShortcut");
        if (listener != null && Boolean.parseBoolean(propertyString)) {
            component.removeShortcutListener(listener);
        }
    }

    @Override
    public void asyncStarted() {
        inAsync = true;
    }

    @Override
    public void asyncEnded() {
        inAsync = false;
    }

    @Override
    public boolean isSortable() {
        // Sorting is reported as allowed while an async load runs, even when the base table says
        // it is not sortable.
        return super.isSortable() || inAsync;
    }

    @Override
    public void setDatasource(CollectionDatasource datasource) {
        super.setDatasource(datasource);
        // Passes this table to DatasourceTools as the async listener of the new datasource, whose
        // asyncStarted and asyncEnded calls drive inAsync.
        AppBeans.<DatasourceTools>get(DatasourceTools.class).addAsyncValueListener(datasource, this);
    }

    @Override
    public TableSettingsPopupButton getTableSettingsPopupButton() {
        return tableSettingsPopupButton;
    }

    @Override
    public void setTableSettingsPopupButton(TableSettingsPopupButton tableSettingsPopupButton) {
        // Old button is detached first; the top panel is created on demand, and the button gets
        // expand ratio 1 only when no rows-count component exists.
        if (this.tableSettingsPopupButton != null && topPanel != null) {
            //noinspection unchecked
            topPanel.removeComponent(WebComponentsHelper.unwrap(this.tableSettingsPopupButton));
        }
        this.tableSettingsPopupButton = tableSettingsPopupButton;

        if (tableSettingsPopupButton != null) {
            if (topPanel == null) {
                topPanel = createTopPanel();
                componentComposition.addComponentAsFirst(topPanel);
            }

            Component rc = WebComponentsHelper.unwrap(tableSettingsPopupButton);
            topPanel.addComponent(rc);

            if (rowsCount == null) {
                topPanel.setExpandRatio(rc, 1);
            }
        }
    }

    @Override
    protected HorizontalLayout createTopPanel() {
        HorizontalLayout topPanel = super.createTopPanel();

        // Spacer label with expand ratio 1 fills free width in the top panel; its id comes from
        // the test id manager.
        final Label expandLabel = new Label();
        TestIdManager testIdManager = AppUI.getCurrent().getTestIdManager();
        expandLabel.setId(testIdManager.getTestId("expandLabel"));
        topPanel.addComponent(expandLabel);
        topPanel.setExpandRatio(expandLabel, 1f);

        return topPanel;
    }

    @Override
    public HorizontalLayout getTopPanel() {
        return topPanel;
    }

    /**
     * Abstract link-cell listener bound to the enclosing tree table, so its update methods reach
     * that table's datasource.
     */
    public abstract class ThesisLinkCellClickListener extends LinkCellClickListener {
        /**
         * Constructs a listener
         *
         * @param table      table
         * @param beanLocator beanLocator
         */
        public ThesisLinkCellClickListener(com.telsaria.cuba.gui.components.Table table, BeanLocator beanLocator) {
            super(table, beanLocator);
        }

        protected void handleEditorCommit(Entity editorItem, Entity rowItem, String columnId) {
            // Fails with IllegalStateException when the column id is not a property path of the
            // row's meta class.
            MetaPropertyPath mpp = rowItem.getMetaClass().getPropertyPath(columnId);
            if (mpp == null) {
                throw new IllegalStateException(String.format("Unable to find metaproperty %s for class %s", columnId, rowItem.getMetaClass()));
            }
            // A reference (class-range) column sets the edited entity into the row; any other
            // column instead updates the edited entity itself in the datasource.
            if (mpp.getRange().isClass()) {
                updateEntity(editorItem, rowItem, columnId);
            } else {
                updateItem(editorItem, rowItem, columnId);
            }
        }

        protected void updateEntity(Entity editorItem, Entity rowItem, String columnId) {
            DatasourceImplementation ds = (DatasourceImplementation) ThesisWebTreeTable.this.getDatasource();
            // remember if the item is present in the datasource modified items
            boolean modifiedInTable = ds.getItemsToUpdate().contains(rowItem);
            // remember the datasource modified state
            boolean ownerDsModified = ds.isModified();
            // Clearing the property first makes the next assignment a change even when editorItem
            // equals the current value, so the row holds the new instance.
            rowItem.setValueEx(columnId, null);
            rowItem.setValueEx(columnId, editorItem);
            // If the row was not pending update before, it is dropped from the items to update and
            // the modified flag is restored, so replacing a reference alone leaves the datasource
            // as it was.
            if (!modifiedInTable)
                ds.getItemsToUpdate().remove(rowItem); // force remove the item from the modified items
            // restore the datasource state
            ds.setModified(ownerDsModified);
        }

        protected void updateItem(Entity editorItem, Entity rowItem, String columnId) {
            // Replaces the matching item in the datasource with the edited entity; rowItem and
            // columnId are not used here.
            ThesisWebTreeTable.this.getDatasource().updateItem(editorItem);
        }
    }

    @Override
    protected void setContextMenuButtonAction(CubaButton button, Action action) {
        super.setContextMenuButtonAction(button, action);
        // Context menu buttons take the action id as their widget id.
        button.setCubaId(action.getId());
    }

    /**
     * Removes listeners responsible for clicking and editing elements in the table.
     * Can be extended to remove listeners for child classes.
     */
    protected void removeAllClickListeners() {
        //Require for overriding
    }

    @Override
    protected void updateCompositionStylesTopPanelVisible() {
        super.updateCompositionStylesTopPanelVisible();

        // Keeps without-top-panel as the opposite of has-top-panel on the composition and in
        // internalStyles, with no duplicate entry.
        if (internalStyles.contains(HAS_TOP_PANEL_STYLENAME)) {
            componentComposition.removeStyleName(WITHOUT_TOP_PANEL_STYLENAME);
            internalStyles.remove(WITHOUT_TOP_PANEL_STYLENAME);
        } else {
            componentComposition.addStyleName(WITHOUT_TOP_PANEL_STYLENAME);
            if (!internalStyles.contains(WITHOUT_TOP_PANEL_STYLENAME)) {
                internalStyles.add(WITHOUT_TOP_PANEL_STYLENAME);
            }
        }
    }
}
