/*
 * Browses package documents by reusing the generic document browser with the entity name
 * df$PackageDoc and without the save-as-template button. Removal goes through a card remove action
 * that takes its enabled state from the browser and runs validateBeforeRemove on the table
 * selection before deleting.
 */
package com.telsaria.thesis.web.ui.packagedoc;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.web.ui.basicdoc.browse.AbstractDocBrowser;
import com.telsaria.thesis.web.ui.common.RemoveCardNullChildAction;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;
import java.util.Set;

public class PackageDocBrowser<T extends Doc> extends AbstractDocBrowser<T> {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        entityName = "df$PackageDoc";
        Button saveAsTemplateBtn = (Button) getComponent("saveAsTemplateBtn");
        // The button may be absent from the screen layout, hence the null check before hiding and
        // disabling it.
        if (saveAsTemplateBtn != null) {
            saveAsTemplateBtn.setEnabled(false);
            saveAsTemplateBtn.setVisible(false);
        }
    }

    @Override
    protected Action createRemoveAction() {
        return new RemoveCardNullChildAction<T>("remove", PackageDocBrowser.this, cardsTable) {

            @Override
            public boolean isRemoveActionEnabled(Card item) {
                return PackageDocBrowser.this.isRemoveActionEnabled((T) item);
            }

            @Override
            public void actionPerform(Component component) {
                Set<T> packageDocs = table.getSelected();
                // A failed check ends the action before the base removal runs, so nothing in the
                // selection is removed.
                if (!PackageDocBrowser.this.validateBeforeRemove(packageDocs)) {
                    return;
                }
                super.actionPerform(component);
            }
        };
    }

    /**
     * Users in the Administrators role pass every item. For any other user, the first selected
     * document marked EDM inbound triggers a warning and blocks the whole removal. An empty
     * selection passes.
     */
    protected boolean validateBeforeRemove(Set<T> packageDocs) {
        for (T packageDoc : packageDocs) {
            if (!userSessionTools.isCurrentUserInRole("Administrators")) {
                if (packageDoc.getEdmInbound()) {
                    showNotification(messages.getMessage(PackageDocBrowser.class, "cantRemoveEdmInboundPackageDoc"), Frame.NotificationType.WARNING);
                    return false;
                }
            }
        }
        return true;
    }
}
