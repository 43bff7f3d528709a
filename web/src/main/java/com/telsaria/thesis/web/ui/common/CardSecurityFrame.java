/*
 * Shows a card's security items in a table backed by securityDs, lets the user add items through
 * an action and remove modifiable ones, and folds pending role and ACL changes into the card's
 * commit. init requires a "cardDs" datasource in the DsContext and registers a commit listener on
 * that datasource's context before wiring styles, actions and the remove button's visibility.
 * Before each commit, the listener adds securityDs's pending CardRole and CardAcl entities, but
 * only while securityDs is VALID. After a commit that returned entities, it reloads the items for
 * the card when the frame is open. The editable flag gates both buttons.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.GuiDevelopmentException;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.web.actions.AddToSecurityAction;
import com.telsaria.thesis.web.ui.basic.editor.SimpleCardFrame;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

public class CardSecurityFrame extends SimpleCardFrame {

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected UserSession userSession;

    @Inject
    protected CardSecurityDatasource securityDs;

    @Named("add")
    protected Button addBtn;

    @Named("remove")
    protected Button removeBtn;

    @Inject
    protected Table<SecurityItem> securityTable;

    protected Card card;

    protected boolean editable = true;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        Datasource<? extends Card> cardDs = getDsContext().get("cardDs");
        // Both the commit listener and the card come from this datasource, so init stops here with
        // a development error instead of failing later.
        if (cardDs == null)
            throw new GuiDevelopmentException("cardDs not found in DsContext", frame.getId());

        // The listener is attached to cardDs's own DsContext, so commits of that context pick up
        // the security changes.
        initCommitListener(cardDs);

        // Captured once during init; refresh() and the remove action's isNew check read "cardDs"
        // again, so a later item change there is seen by both.
        card = (Card) cardDs.getItem();

        // Rows whose item is not modifiable get the "thesis-unmodifiable" style, modifiable ones
        // an empty style, and a null entity no style at all.
        securityTable.addStyleProvider(new Table.StyleProvider<SecurityItem>() {
            @Override
            @Nullable
            public String getStyleName(SecurityItem entity, String property) {
                if (entity != null)
                    return entity.getModifiable() ?
                            "" : "thesis-unmodifiable";
                else
                    return null;
            }
        });

        initActions();

        // Remove is offered only for a selected, modifiable item while the frame is editable; for
        // example, with editable true and a selected item whose getModifiable() is false, the
        // button stays hidden.
        securityDs.addItemChangeListener(e -> {
            boolean enabled = editable && e.getItem() != null &&
                    e.getItem().getModifiable();
            removeBtn.setVisible(enabled);
        });
        // Nothing is selected yet, so remove starts hidden until the first item change shows it.
        removeBtn.setVisible(false);
    }

    protected void initActions() {
        addBtn.setAction(getAddToSecurityAction());
        removeBtn.setAction(new AbstractAction("remove") {
            @Override
            @SuppressWarnings("unchecked")
            public void actionPerform(Component component) {
                SecurityItem item = securityTable.getSingleSelected();
                if (item != null) {
                    CollectionDatasource cardRolesDs = (CollectionDatasource) getDsContext().get("cardRolesDs");
                    // For a card that is not yet persisted, the item's role is also taken out of
                    // cardRolesDs, but only if that datasource still holds it.
                    if (PersistenceHelper.isNew(getDsContext().get("cardDs").getItem())) {
                        if (cardRolesDs.containsItem(item.getCardRole())){
                            cardRolesDs.removeItem(item.getCardRole());
                        }
                    }
                    securityDs.removeItem(item);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected Action getAddToSecurityAction() {
        // Overridable hook, so subclasses can supply their own add action for the add button.
        return new AddToSecurityAction(this);
    }

    protected void initCommitListener(Datasource<? extends Card> cardDs) {
        cardDs.getDsContext().addListener(
                createCardSecurityFrameCommitListener());
    }

    /**
     * Factory method, so subclasses can replace the commit listener while initCommitListener stays
     * unchanged.
     */
    protected CardSecurityFrameCommitListener createCardSecurityFrameCommitListener() {
        return new CardSecurityFrameCommitListener();
    }

    protected class CardSecurityFrameCommitListener implements DsContext.CommitListener {

        @Override
        public void beforeCommit(CommitContext context) {
            // If securityDs is missing or not VALID (for example, never loaded), nothing extra is
            // added to the commit.
            if (datasourceIsValid()) {
                context.getCommitInstances().addAll(getToCommit());
                context.getCommitInstances().addAll(getToCommitAcl());
            }
        }

        @Override
        public void afterCommit(CommitContext context, Set<Entity> result) {
            // Reloads only when the frame is open and the commit produced at least one entity;
            // empty commits leave the table as it is.
            if (isOpen && !result.isEmpty())
                refresh();
        }
    }

    public void refresh() {
        Map<String, Object> params = new HashMap<>();
        // The parameter is read from cardDs at call time, so a card replaced in cardDs after init
        // is the one reloaded.
        params.put("custom$card", getDsContext().get("cardDs").getItem());
        securityDs.refresh(params);
        // After a reload the remove button is hidden until a new item-change event makes it
        // visible again.
        removeBtn.setVisible(false);
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * With editable true the remove button is shown even when no row is selected, because the
     * item-change listener only runs on the next selection change.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        addBtn.setVisible(editable);
        removeBtn.setVisible(editable);
    }

    public boolean datasourceIsValid() {
        // A null securityDs counts as invalid, so the commit listener adds nothing.
        return (securityDs != null &&
                securityDs.getState() == Datasource.State.VALID);
    }

    public List<CardRole> getToCommit() {
        return securityDs.getToCommit();
    }

    public List<CardAcl> getToCommitAcl() {
        return securityDs.getToCommitAcl();
    }

    public CardSecurityDatasource getSecurityDs() {
        return securityDs;
    }
}
