/*
 * Browser of account documents that adds guarded removal to the generic document browser. Removal
 * first runs an overridable check on the whole selection. Per-card checks then reload each
 * document and refuse to delete one that sits in a package if the document is EDM inbound, or if
 * its package has a process or is locked. A warning is shown for the first rule broken.
 */
package com.telsaria.thesis.web.ui.accountdoc;

import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.web.ui.basicdoc.browse.AbstractDocBrowser;
import com.telsaria.thesis.web.ui.common.RemoveCardNullChildAction;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;

public class AccountDocBrowser<T extends Doc> extends AbstractDocBrowser<T> {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Assigned after super.init, so this value is the one in effect once init returns.
        entityName = "df$AccountDoc";
    }

    @Override
    protected Action createRemoveAction() {
        return new RemoveCardNullChildAction<T>("remove", this, cardsTable) {
            @Override
            public boolean isRemoveActionEnabled(Card item) {
                return AccountDocBrowser.this.isRemoveActionEnabled((T) item);
            }

            @Override
            public void actionPerform(Component component) {
                // If the selection-level hook returns false, the whole removal stops before any
                // per-card check runs.
                Set<T> docs = table.getSelected();
                if (!AccountDocBrowser.this.validateBeforeRemove(docs)) {
                    return;
                }
                super.actionPerform(component);
            }

            @Override
            protected boolean validateCardBeforeRemove(T card) {
                // The document is reloaded with the local-with-package view so that its package
                // and the package flags are read as currently stored.
                Doc actualDoc = (Doc) dataService.load(new LoadContext(Doc.class)
                        .setId(card.getId()).setView("local-with-package"));
                if (actualDoc != null && actualDoc.getPackageDoc() != null) {
                    // BooleanUtils.isTrue treats null as false, so unset flags do not block
                    // removal.
                    if (BooleanUtils.isTrue(actualDoc.getEdmInbound())) {
                        showNotification(messages.getMessage(AccountDocBrowser.class, "cantRemoveEdmInboundPackageDocDocument"),
                                Frame.NotificationType.WARNING);
                        return false;
                    }

                    if (actualDoc.getPackageDoc().getJbpmProcessId() != null) {
                        showNotification(messages.getMessage(AccountDocBrowser.class, "cantRemoveActiveProcessPackageDocDocument"),
                                Frame.NotificationType.WARNING);
                        return false;
                    }

                    if (BooleanUtils.isTrue(actualDoc.getPackageDoc().getLocked())) {
                        showNotification(messages.getMessage(AccountDocBrowser.class, "cantRemoveLockedPackageDocDocument"),
                                Frame.NotificationType.WARNING);
                        return false;
                    }
                }
                // Documents that are outside a package, or that could not be loaded, fall through
                // to the inherited checks.
                return super.validateCardBeforeRemove(card);
            }
        };
    }

    /**
     * Hook for subclasses; the default accepts every selection, including an empty one.
     */
    protected boolean validateBeforeRemove(Set<T> docs) {
        return true;
    }

}
