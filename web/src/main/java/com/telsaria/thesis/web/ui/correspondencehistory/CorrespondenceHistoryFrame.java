/*
 * Shows a document's correspondence history in a tree table. init runs once: it marks the current
 * card's row with a style, gives incoming and outgoing documents icons, and adds an edit action.
 * The edit action reloads the selected card and opens its editor in the same tab, declining to
 * reopen the current card, and a listener on that editor window refreshes the history. refreshDs
 * reloads the datasource and expands every node.
 */
package com.telsaria.thesis.web.ui.correspondencehistory;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.web.ui.common.CardTreeFrame;
import com.telsaria.workflow.core.entity.Card;

import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class CorrespondenceHistoryFrame extends AbstractFrame {

    @Inject
    protected TreeTable historyTable;

    @Inject
    protected CollectionDatasource historyDs;

    @Inject
    protected Messages messages;

    @Inject
    protected ViewRepository viewRepository;

    protected boolean initialized = false;

    protected static final String EDIT_CARD = "edit";

    public ScreenFragment init() {
        // A second call returns null instead of the frame, so the providers and the edit action
        // are added only once.
        if (initialized) {
            return null;
        }        

        // Without a cardDs datasource the current id is null, so no row is marked and the edit
        // action opens any selected card.
        Doc currDoc = getDsContext().get("cardDs") != null ? (Doc) getDsContext().get("cardDs").getItem() : null;
        UUID currDocId = currDoc == null ? null : currDoc.getId();

        historyTable.setStyleProvider(new Table.StyleProvider<Doc>() {
            @Nullable
            @Override
            public String getStyleName(Doc entity, @Nullable String property) {
                // Only the whole row, which has a null property, is styled, and only for the
                // current document; every cell and every other row gets an empty style name.
                if (property == null && entity.getId() != null && entity.getId().equals(currDocId))
                    return "thesis-marked";

                return "";
            }
        });

        historyTable.setIconProvider(new ListComponent.IconProvider<Doc>() {
            @Nullable
            @Override
            public String getItemIcon(Doc entity){
                // Kinds other than INCOME and OUTCOME, including a null kind, get no icon.
                if (DocOfficeDocKind.INCOME.equals(entity.getDocOfficeDocKind())) {
                    return "theme:icons/income.png";
                } else if (DocOfficeDocKind.OUTCOME.equals(entity.getDocOfficeDocKind())) {
                    return "theme:icons/outcome.png";
                } else {
                    return null;
                }
            }
        });

        addActionEditCard(currDocId);

        initialized = true;
        return this;
    }

    protected void addActionEditCard(final UUID currDocId) {
        historyTable.addAction(new ItemTrackingAction(EDIT_CARD) {
            {
                // The caption is looked up in the frame's messages under the action id.
                setCaption(getMessage(id));
            }

            @Override
            public void actionPerform(Component component) {
                Card selectedCard = (Card) historyDs.getItem();
                if (selectedCard != null) {
                    // Choosing the document that owns this frame only shows a tray notification
                    // instead of opening it again.
                    if (!selectedCard.getId().equals(currDocId)) {
                        openCard(selectedCard);
                    } else {
                        showNotification(messages.getMessage(CorrespondenceHistoryFrame.class, "currentCard.message"), NotificationType.TRAY);
                    }
                } else {
                    showNotification(messages.getMessage(CorrespondenceHistoryFrame.class, "cardIsNull.message"), NotificationType.TRAY);
                }
            }
        });
    }    

    public void refreshDs() {
        historyDs.refresh();
        // Expanding after the refresh shows the newly loaded nodes opened.
        historyTable.expandAll();
    }

    private void openCard(Card card) {
        MetaClass mc = card.getMetaClass();
        // The card is reloaded with the local view of its own meta class; a null result is
        // reported as access denied, using a message from CardTreeFrame.
        card = getDsContext().getDataSupplier().reload(card, viewRepository.getView(mc, View.LOCAL), mc);
        if (card != null) {
            // The editor screen id is the entity name followed by ".edit".
            final Window window = openEditor(mc.getName() + ".edit", card, WindowManager.OpenType.THIS_TAB);

            window.addListener(actionId -> historyTable.getDatasource().refresh());

        } else {
            showNotification(messages.getMessage(CardTreeFrame.class, "accessDenied.message"), NotificationType.WARNING);
        }
    }
}
