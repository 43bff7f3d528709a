/*
 * Displays a tree of cards loaded for a current card, highlights that card, and lets the user open
 * another card from the tree in its editor. setCard stores the card and reloads cardTreeDs with it
 * as the "card" parameter, then expands every node. Opening reloads the selected card with its
 * "_local" view and opens its ".edit" screen in the same tab. A listener on that window refreshes
 * the tree.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.BaseAction;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.web.ui.CardTreeDatasource;
import com.telsaria.workflow.core.entity.Card;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class CardTreeFrame extends AbstractFrame {

    /**
     * Set to true only at the end of init; isInitialized reports this flag.
     */
    protected boolean tableInited = false;

    @Inject
    protected CardTreeDatasource cardTreeDs;

    protected Card currentCard;

    @Inject
    protected MessageTools messageTools;

    @Inject
    protected CardService cardService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TreeTable cardTreeTable;

    @Override
    public void init(Map<String, Object> params) {

        cardTreeTable.addStyleProvider(new Table.StyleProvider() {
            @Override
            @Nullable
            public String getStyleName(Entity entity, String property) {
                // Matching uses equals against currentCard, so the current card's row is marked
                // even when it is a different instance.
                if (entity != null && entity.equals(currentCard))
                    return "thesis-marked";

                return null;
            }
        });

        initActions();
        createGeneratedColumns();

        tableInited = true;
    }

    @SuppressWarnings("unchecked")
    public void initActions() {
        BaseAction openAction = new BaseAction("edit")
                .withCaption(getMessages().getMessage(getClass(), "open"))
                .withHandler(e -> openCard(cardTreeDs.<Card>getItem()));

        // Open is enabled only for a selected card that is not the current one and passes
        // isCardPermitted.
        openAction.addEnabledRule(() -> {
            Card card = cardTreeDs.getItem();
            return card != null &&
                    !card.equals(currentCard) &&
                    isCardPermitted(card);
        });
        cardTreeTable.addAction(openAction);
    }

    protected void createGeneratedColumns() {
        // The "id" column shows the entity's class caption rather than its id.
        cardTreeTable.addGeneratedColumn(
                "id", entity -> new Table.PlainTextCell(
                        messageTools.getEntityCaption(entity.getMetaClass())));
    }

    protected boolean isCardPermitted(Card card) {
        // Hook that permits every card here; subclasses can override it to disable opening.
        return true;
    }
    protected void openCard(Card card) {
        MetaClass metaClass = card.getMetaClass();
        // A null reload result is treated as no access: a warning is shown and no editor is
        // opened.
        card = getDsContext().getDataSupplier().reload(card, metadata.getViewRepository().getView(metaClass, "_local"), metaClass);
        if (card == null) {
            showNotification(getMessages().getMessage(CardTreeFrame.class, "accessDenied.message"), NotificationType.WARNING);
            return;
        }
        // The editor screen id is derived from the entity name, for example "a$Card" becomes
        // "a$Card.edit".
        Window window = openEditor(metaClass.getName() + ".edit", card, WindowManager.OpenType.THIS_TAB);
        window.addListener(actionId -> refreshDs());
    }

    public void setCard(Card card) {
        this.currentCard = card;
        refreshDs();
    }

    public void refreshDs() {
        cardTreeDs.refresh(getRefreshParams());
        cardTreeTable.expandAll();
    }

    protected Map<String, Object> getRefreshParams() {
        Map<String, Object> params = new HashMap<>();
        // The tree is loaded for currentCard, which is null until setCard has been called.
        params.put("card", currentCard);
        return params;
    }

    public boolean isInitialized() {
        return tableInited;
    }
}
