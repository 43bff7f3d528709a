/*
 * Drives an AsyncTable's loading state. startAsyncLoad disables the table's controls and adds a
 * loading style; entitiesLoaded and cancelAsyncLoad undo this through stopAsyncLoad. Each control
 * is wrapped in a PropertyResetCallback, which records the control's current value and switches it
 * off when created. The callbacks are kept in a shared list that stopAsyncLoad replays with the
 * recorded values and then empties. The styleRemoved flag makes the undo run once per load, so a
 * cancel after a completed load does nothing.
 */
package com.telsaria.thesis.web.gui.components;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaEnhancedTable;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.web.ui.common.datasources.AsyncValueListener;
import com.vaadin.v7.ui.Table;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AsyncValueListenerWebTable implements AsyncValueListener<Entity> {
    protected AsyncTable table;
    /**
     * This starts false, so a stop before any start still removes the style and calls asyncEnded.
     * It is set true once a load has been undone.
     */
    protected boolean styleRemoved = false;
    protected List<PropertyResetCallback> componentResetPropertyCallbacks = Lists.newArrayList();

    public AsyncValueListenerWebTable(AsyncTable table) {
        this.table = table;
    }

    @Override
    public void entitiesLoaded(Collection result) {
        // The loaded entities are not used here; only the end of loading matters.
        stopAsyncLoad();
    }

    /*
     * Invoked when the async load is cancelled
     */
    @Override
    public void cancelAsyncLoad() {
        stopAsyncLoad();
    }

    protected void stopAsyncLoad() {
        if(! styleRemoved) {
            Table component = WebComponentsHelper.unwrap(table);
            // Callbacks restore controls in the order they were disabled. For example, a buttons
            // panel that was enabled at load start is enabled again here.
            for(PropertyResetCallback propertyResetCallback : componentResetPropertyCallbacks) {
                propertyResetCallback.resetInitialValue();
            }
            // Clearing the list keeps a later load from restoring values that were captured for
            // this one.
            componentResetPropertyCallbacks.clear();

            component.removeStyleName("thesis-background-loading");
            styleRemoved = true;

            table.asyncEnded();
        }
    }

    /*
     * Invoked each time new items start loading; disables table controls until the load ends
     */
    @Override
    public void startAsyncLoad() {
        table.asyncStarted();

        // Each optional control is wrapped only when it exists. If the panel is enabled now, the
        // callback stores true and disables it at once, and stopAsyncLoad later passes true back.
        if(table.getButtonsPanel() != null) {
            componentResetPropertyCallbacks.add(new PropertyResetCallback(table.getButtonsPanel().isEnabled()) {
                @Override
                public void propertySet(boolean value) {
                    table.getButtonsPanel().setEnabled(value);
                }
            });
        }

        if(table.getRowsCount() != null) {
            componentResetPropertyCallbacks.add(new PropertyResetCallback(table.getRowsCount().isEnabled()) {
                @Override
                public void propertySet(boolean value) {
                    table.getRowsCount().setEnabled(value);
                }
            });
        }

        if(table instanceof TableSettingsContainer) {
            final TableSettingsPopupButton settingsBtn = ((TableSettingsContainer) table).getTableSettingsPopupButton();
            if(settingsBtn != null) {
                componentResetPropertyCallbacks.add(new PropertyResetCallback(settingsBtn.isVisible()) {
                    @Override
                    public void propertySet(boolean value) {
                        settingsBtn.setVisible(value);
                    }
                });
            }
        }

        final Table vaadinTable = WebComponentsHelper.unwrap(table);
        // Sorting is turned off for the duration of the load and restored to its previous setting
        // afterwards.
        componentResetPropertyCallbacks.add(new PropertyResetCallback(vaadinTable.isSortEnabled()) {
            @Override
            public void propertySet(boolean value) {
                vaadinTable.setSortEnabled(value);
            }
        });

        // Before hiding the column control, the callback records which visible columns are
        // collapsed. After showing the control again, it collapses those same columns again.
        componentResetPropertyCallbacks.add(new PropertyResetCallback(table.getColumnControlVisible()) {
            // These fields are filled during the superclass constructor's propertySet(false) call.
            // They have no initializers, so Java does not overwrite them afterwards.
            Set<Object> collapsedColumns;
            Table vTable;

            @Override
            public void propertySet(boolean value) {
                if (!value) {
                    collapsedColumns = new HashSet<>();

                    vTable = WebComponentsHelper.unwrap(table);
                    for (Object column : vTable.getVisibleColumns()) {
                        if (vTable.isColumnCollapsed(column)) {
                            collapsedColumns.add(column);
                        }
                    }
                    table.setColumnControlVisible(false);
                } else {
                    table.setColumnControlVisible(true);

                    for (Object column : vTable.getVisibleColumns()) {
                        if (collapsedColumns.contains(column)) {
                            vTable.setColumnCollapsed(column, true);
                        }
                    }
                }
            }
        });
        if(table.isUsePresentations()) {
            // The cast requires the unwrapped table to be a CubaEnhancedTable whenever
            // presentations are in use.
            componentResetPropertyCallbacks.add(new PropertyResetCallback(((CubaEnhancedTable)vaadinTable).getPresentations().isVisible()) {
                @Override
                public void propertySet(boolean value) {
                    ((CubaEnhancedTable)vaadinTable).getPresentations().setVisible(value);
                }
            });
        }

        // The flag is reset only after all callbacks are registered, so the next stop restores
        // them. The style marks the table as loading until stopAsyncLoad removes it.
        styleRemoved = false;
        vaadinTable.addStyleName("thesis-background-loading");
    }

    /**
     * Holds one control's value from load start; subclasses apply a value to the control through
     * propertySet.
     */
    protected abstract class PropertyResetCallback {
        Boolean initialValue = null;

        public PropertyResetCallback(Boolean initialValue) {
            this.initialValue = initialValue;
            // Switching the control off happens here in the constructor, so creating a callback is
            // what disables the control.
            propertySet(false);
        }

        public abstract void propertySet(boolean value);

        public void resetInitialValue() {
            // Applies the recorded value, undoing the false that was set at construction.
            propertySet(initialValue);
        }
    }
}
