/*
 * Shows the tasks that depend on the current card in a tree table, highlights the row whose id
 * matches the item of the "cardDs" datasource, and opens the selected task's editor from an "edit"
 * action. init wires the action and the style provider, then refreshes the datasource and expands
 * the tree. The editor that openCard opens refreshes the table's datasource when it closes, so the
 * list reflects the edits.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;
import com.vaadin.v7.ui.Table;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class TaskDependentFrame extends AbstractFrame {
    @Inject
    private Metadata metadata;
    @Inject
    private CollectionDatasource<Task, UUID> dependentTaskDs;
    @Inject
    private TreeTable dependentTaskTable;

    protected Table vTable;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        vTable = (Table) WebComponentsHelper.unwrap(dependentTaskTable);

        final Card currDoc = (Card) getDsContext().get("cardDs").getItem();
        // With no item in cardDs, currDocId stays null and the style provider below marks no row,
        // because getId().equals(null) is false.
        final UUID currDocId = currDoc == null ? null : currDoc.getId();

        // The edit action does nothing when no row is selected or when isCardPermitted rejects the
        // card.
        dependentTaskTable.addAction(new AbstractAction("edit") {
            @Override
            public void actionPerform(Component component) {
                Card card = dependentTaskDs.getItem();
                if (card != null && isCardPermitted(card)) {
                    openCard(card);
                }
            }
        });

        dependentTaskTable.addStyleProvider(new com.telsaria.cuba.gui.components.Table.StyleProvider() {
            @Nullable
            @Override
            public String getStyleName(Entity entity, String property) {
                if (entity != null) {
                    if (entity.getId().equals(currDocId))
                        return "thesis-marked";
                }
                return null;
            }
        });

        // The refresh loads the rows before expandAll runs, so the expansion covers the nodes that
        // were just loaded.
        dependentTaskDs.refresh();
        dependentTaskTable.expandAll();
    }

    /**
     * This is an overridable hook, and here it accepts every card, so the edit action only skips a
     * null selection.
     */
    protected boolean isCardPermitted(Card card) {
        return true;
    }

    private void openCard(Card card) {
        MetaClass metaClass = card.getMetaClass();
        // The card is reloaded with the "_local" view through the data supplier, and a null result
        // is treated as no read access, so the user gets a warning instead of an editor.
        card = getDsContext().getDataSupplier().reload(card, metadata.getViewRepository().getView(metaClass, "_local"), metaClass);
        if (card == null) {
            showNotification(messages.getMessage(TaskDependentFrame.class, "accessDenied.message"), Frame.NotificationType.WARNING);
            return;
        }
        // The screen id is the meta class name followed by ".edit" (a meta class named X opens
        // "X.edit"), and closing that editor with any action refreshes the dependent list.
        Window window = openEditor(metaClass.getName() + ".edit", card, WindowManager.OpenType.THIS_TAB);
        window.addListener(actionId -> dependentTaskTable.getDatasource().refresh());
    }
}
