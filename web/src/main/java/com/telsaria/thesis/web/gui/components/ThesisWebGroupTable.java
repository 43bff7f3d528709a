/*
 * Adds shortcut tracking, async-aware sorting, a settings button and top-panel styling to the
 * group table. The widget made by createComponent records each shortcut listener by caption. This
 * lets initComponent, after the base setup, remove the tableSelectAll shortcut when
 * thesis.ui.table.disableSelectAllShortcut is true. setDatasource also registers the table with
 * DatasourceTools for async notifications. asyncStarted and asyncEnded toggle a flag that keeps
 * isSortable true while it is set.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.sys.TestIdManager;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebGroupTable;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.cuba.web.widgets.CubaGroupTable;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.web.ui.tools.DatasourceTools;
import com.vaadin.event.ShortcutListener;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class ThesisWebGroupTable extends WebGroupTable implements AsyncTable, TableSettingsContainer, HasTopPanel {

    protected static final String WITHOUT_TOP_PANEL_STYLENAME = "without-top-panel";
    /**
     * True between asyncStarted and asyncEnded; while set, isSortable returns true even if the
     * base table is not sortable.
     */
    protected boolean inAsync = false;
    protected TableSettingsPopupButton tableSettingsPopupButton;
    /**
     * Keyed by shortcut caption, so a later listener with the same caption replaces the earlier
     * entry and only the last one can be looked up.
     */
    protected Map<String, ShortcutListener> registeredShortcutListeners = new HashMap<>();

    @Nonnull
    protected CubaGroupTable createComponent() {
        return new CubaGroupTableExt() {
            @Override
            @SuppressWarnings("unchecked")
            public Registration addShortcutListener(ShortcutListener shortcut) {
                registeredShortcutListeners.put(shortcut.getCaption(), shortcut);
                return super.addShortcutListener(shortcut);
            }
        };
    }

    @Override
    protected void initComponent(CubaGroupTable component) {
        super.initComponent(component);

        // This works only because the base initComponent adds its shortcuts through the overridden
        // addShortcutListener; if no listener is captioned tableSelectAll, nothing is removed.
        ShortcutListener listener = registeredShortcutListeners.get("tableSelectAll");
        String propertyString = AppContext.getProperty("thesis.ui.table.disableSelectAllShortcut");
        // Boolean.parseBoolean gives false for a null property or any text other than true (case
        // ignored), so the shortcut stays by default.
        if (listener != null && Boolean.parseBoolean(propertyString)) {
            component.removeShortcutListener(listener);
        }

    }

    @Override
    protected HorizontalLayout createTopPanel() {
        HorizontalLayout topPanel = super.createTopPanel();

        // An empty label with expand ratio 1 takes the free width, so components added after it,
        // such as the settings button, sit toward the right edge.
        Label expandLabel = new Label();
        TestIdManager testIdManager = AppUI.getCurrent().getTestIdManager();
        expandLabel.setId(testIdManager.getTestId("expandLabel"));
        topPanel.addComponent(expandLabel);
        topPanel.setExpandRatio(expandLabel, 1f);

        return topPanel;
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
        return super.isSortable() || inAsync;
    }

    @Override
    public void setDatasource(CollectionDatasource datasource) {
        super.setDatasource(datasource);
        AppBeans.get(DatasourceTools.class).addAsyncValueListener(datasource, this);
    }

    @Override
    public TableSettingsPopupButton getTableSettingsPopupButton() {
        return tableSettingsPopupButton;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void setTableSettingsPopupButton(TableSettingsPopupButton tableSettingsPopupButton) {
        // The old button's widget is removed first, so a replacement never leaves two buttons in
        // the panel; passing null only removes it.
        if (this.tableSettingsPopupButton != null && topPanel != null) {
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

            // With no rows-count component, the button also gets expand ratio 1 and shares the
            // free width with the label.
            if (rowsCount == null) {
                topPanel.setExpandRatio(rc, 1);
            }
        }
    }

    @Override
    protected void setContextMenuButtonAction(CubaButton button, Action action) {
        super.setContextMenuButtonAction(button, action);

        // cubaId for menu buttons by action id
        button.setCubaId(action.getId());
    }

    /**
     * Left empty, so calls to it detach no click listeners.
     */
    protected void removeAllClickListeners() {
        // do not detach listeners
    }

    @Override
    public HorizontalLayout getTopPanel() {
        return topPanel;
    }

    @Override
    protected void updateCompositionStylesTopPanelVisible() {
        super.updateCompositionStylesTopPanelVisible();

        // Mirrors the has-top-panel style set by the base method, toggling without-top-panel on
        // the composition; the contains check keeps it from being recorded twice in
        // internalStyles.
        if (internalStyles.contains("has-top-panel")) {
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
