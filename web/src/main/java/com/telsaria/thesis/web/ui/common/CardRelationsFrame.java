/*
 * Shows and edits the relations between the card in cardDs and other cards. A relation holds two
 * cards, and each column shows the card at the other end from the current one. init runs once: it
 * loads both datasources, builds the generated columns and the description style, and keeps the
 * remove action's enabled state in step with selection. addTableActions installs the add, open and
 * remove actions. AddAction picks a document type and then the cards to link. EditAction opens the
 * other card's editor and puts the reloaded card back into the relation after a commit.
 * setEditable and disableActions hide or drop actions for read-only use.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.gui.theme.ThemeConstants;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaEnhancedTable;
import com.telsaria.cuba.web.widgets.CubaResizableTextAreaWrapper;
import com.telsaria.cuba.web.widgets.CubaTextArea;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelect;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelectMode;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRelation;
import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class CardRelationsFrame extends AbstractFrame {

    /**
     * Both datasources are fetched from the datasource context in init, so they are null until
     * init has run.
     */
    protected Datasource<Card> cardDs;
    protected CollectionDatasource<CardRelation, UUID> cardRelationsDs;

    @Inject
    protected Table<CardRelation> cardRelationsTable;

    @Inject
    protected DataService dataService;

    @Inject
    protected Metadata metadata;

    /**
     * Set at the end of init so that later calls return early without adding columns and listeners
     * a second time.
     */
    private boolean tableInited = false;

    /**
     * Built in addGenerationColumns from the "dateTimeFormat" message of the app messages pack and
     * used by the creation-time column.
     */
    private DateFormat dateFormat;

    private static final String ADD_FRAME_ACTION = "add";
    private static final String REMOVE_FRAME_ACTION = "remove";

    /**
     * The abbreviation, the style provider and the click popup all use this limit, so they agree
     * on which descriptions are cut. A 60-character description is shown shortened, gets the
     * pointer style, and opens the popup when clicked.
     */
    private static final int DESCRIPTION_MAX_LENGTH = 50;

    public ScreenFragment init() {

        // A repeated call returns null instead of the frame.
        if (tableInited)
            return null;

        cardRelationsDs = getDsContext().get("cardRelationsDs");
        // The relations are refreshed before the remove action's state is set, so that action
        // starts enabled only if the refresh leaves a current item.
        cardRelationsDs.refresh();

        cardDs = getDsContext().get("cardDs");
        boolean enableRemove = cardRelationsDs.getItem() != null;

        setEnableActionIfExist(cardRelationsTable, REMOVE_FRAME_ACTION, enableRemove);

        addGenerationColumns();
        initDsListener();

        // Styles only the description column. It marks the cells whose text exceeds the limit,
        // which are the same cells the click listener opens a popup for.
        cardRelationsTable.addStyleProvider(new Table.StyleProvider() {
            @Nullable
            @Override
            public String getStyleName(Entity entity, @Nullable String property) {
                if ("card.description".equals(property)) {
                    String value = getVisibleCard(entity.getId()).getDescription();
                    if (value != null && value.length() > DESCRIPTION_MAX_LENGTH) {
                        return "thesis-comment-abbreviated pointer-cursor";
                    }
                }
                return null;
            }
        });

        tableInited = true;

        return this;
    }

    public void addTableActions() {
        // Any existing actions with these ids are removed first, so calling the method again does
        // not leave duplicates.
        removeAction(ADD_FRAME_ACTION);
        removeAction("edit");
        removeAction(REMOVE_FRAME_ACTION);

        cardRelationsTable.addAction(new AddAction(ADD_FRAME_ACTION));
        EditAction editAction = new EditAction("edit");
        // The edit action is captioned with the "open" message, because it opens the other card's
        // editor.
        editAction.setCaption(messages.getMessage(getClass(), "open"));
        cardRelationsTable.addAction(editAction);
        cardRelationsTable.addAction(new RemoveAction(cardRelationsTable, false));
    }

    private void initDsListener() {
        // Keeps the remove action enabled only while a relation is selected.
        cardRelationsDs.addItemChangeListener(e ->
                setEnableActionIfExist(cardRelationsTable, REMOVE_FRAME_ACTION, e.getItem() != null)
        );
    }

    public void removeAction(String id) {
        Action action = cardRelationsTable.getAction(id);
        if (action != null) {
            cardRelationsTable.removeAction(action);
        }
    }

    /**
     * Does nothing when the table has no action with that id.
     */
    public void setEnableActionIfExist(Table table, String actionId, boolean isEnable) {
        Action action = table.getAction(actionId);
        if (action != null)
            action.setEnabled(isEnable);
    }

    public void addGenerationColumns() {

        String formatStr = messages.getMessage(AppConfig.getMessagesPack(), "dateTimeFormat");
        dateFormat = new SimpleDateFormat(formatStr);

        // Most columns are registered on the underlying Vaadin table. Its generators receive the
        // row item id, which getVisibleCard treats as the relation's UUID.
        com.vaadin.v7.ui.Table vTable = (com.vaadin.v7.ui.Table) WebComponentsHelper.unwrap(cardRelationsTable);

        // The intersection cast makes the lambda serializable, as the Vaadin column generator is
        // stored with the table.
        vTable.addGeneratedColumn(cardRelationsDs.getMetaClass().getPropertyPath("card.id"), (com.vaadin.v7.ui.Table.ColumnGenerator & Serializable)
                (table, itemId, columnId) -> {
                    MetaClass metaClass = getVisibleCard(itemId).getMetaClass();
                    return new Label(messages.getTools().getEntityCaption(metaClass));
                });

        cardRelationsTable.addGeneratedColumn("card.description",
                (CardRelation entity) -> new Table.PlainTextCell(StringUtils.abbreviate(getVisibleCard(entity.getId()).getDescription(), DESCRIPTION_MAX_LENGTH)));

        vTable.addGeneratedColumn(cardRelationsDs.getMetaClass().getPropertyPath("card.createTs"), (com.vaadin.v7.ui.Table.ColumnGenerator & Serializable)
                (table, itemId, columnId) -> {
                    Date date = getVisibleCard(itemId).getCreateTs();
                    // A missing creation time is shown as an empty label rather than being
                    // formatted.
                    return new Label(date == null ? "" : dateFormat.format(date));
                });

        vTable.addGeneratedColumn(cardRelationsDs.getMetaClass().getPropertyPath("card.proc.name"), (com.vaadin.v7.ui.Table.ColumnGenerator & Serializable)
                (table, itemId, columnId) -> {
                    Proc proc = getVisibleCard(itemId).getProc();
                    // The process is cast to TsProc to read its localized name. A card without a
                    // process shows an empty label.
                    return new Label(proc == null ? "" : ((TsProc) proc).getLocName().getLocalizedCaption());
                });

        vTable.addGeneratedColumn(cardRelationsDs.getMetaClass().getPropertyPath("card.locState"), (com.vaadin.v7.ui.Table.ColumnGenerator & Serializable)
                (table, itemId, columnId) -> new Label(getVisibleCard(itemId).getLocState()));

        // Show the full description in a popup when it is abbreviated
        cardRelationsTable.setClickListener("card.description", (entity, columnId) -> {
            CardRelation item = entity;
            // Clicking a description also selects its row if it was not already selected.
            Set<CardRelation> selected = cardRelationsTable.getSelected();
            if (!selected.contains(item))
                cardRelationsTable.setSelected(item);

            String value = getVisibleCard(item.getId()).getDescription();
            // Only descriptions over the limit get a popup, since shorter ones are already shown
            // in full.
            if (value != null && value.length() > DESCRIPTION_MAX_LENGTH) {
                VerticalLayout layout = new VerticalLayout();
                layout.setWidthUndefined();
                layout.setStyleName("c-table-view-textcut");
                CubaTextArea textArea = new CubaTextArea();
                textArea.setValue(value);
                textArea.setReadOnly(true);

                CubaResizableTextAreaWrapper content = new CubaResizableTextAreaWrapper(textArea);
                ThemeConstants theme = App.getInstance().getThemeConstants();
                // Uses the theme's popup width and height when theme constants are available, and
                // falls back to 320 by 200 pixels otherwise.
                if (null != theme) {
                    content.setWidth(theme.get("cuba.web.Table.abbreviatedPopupWidth"));
                    content.setHeight(theme.get("cuba.web.Table.abbreviatedPopupHeight"));
                } else {
                    content.setWidth("320px");
                    content.setHeight("200px");
                }
                layout.addComponent(content);

                CubaEnhancedTable vRelationsTable = (CubaEnhancedTable) WebComponentsHelper.unwrap(cardRelationsTable);
                vRelationsTable.showCustomPopup(layout);
                // With auto-close turned off, the popup stays open after it is shown.
                vRelationsTable.setCustomPopupAutoClose(false);
            }
        });

        // The relations are refreshed again once all generated columns are registered.
        cardRelationsDs.refresh();
    }

    public void refreshDs() {
    }

    public void setEditable(boolean editable) {
        // Only visibility changes: the buttons panel and every action are hidden or shown, and
        // their enabled states stay as they were.
        Table cardRelationsTable = (Table) getComponent("cardRelationsTable");
        cardRelationsTable.getButtonsPanel().setVisible(editable);
        for (Action action : cardRelationsTable.getActions()) {
            action.setVisible(editable);
        }
    }

    private Card getVisibleCard(Object cardRelationId) {   //Method for a proper displaying of relations
        CardRelation cr = cardRelationsDs.getItem((UUID) cardRelationId);
        // A relation may store the current card on either side. For a relation A to B viewed from
        // card B, this returns A, and viewed from A it returns B.
        return cr.getCard().equals(cardDs.getItem()) ? cr.getRelatedCard() : cr.getCard();
    }

    /**
     * Checks both ends of every loaded relation, so a card already linked in either direction
     * counts as existing.
     */
    private boolean isCardExists(Card card) {
        Collection<UUID> ids = cardRelationsDs.getItemIds();
        for (UUID id : ids) {
            CardRelation cr = cardRelationsDs.getItem(id);
            if (card.equals(cr.getCard()) || card.equals(cr.getRelatedCard()))
                return true;
        }
        return false;
    }

    /**
     * Only the add and remove actions are dropped, so the open action remains.
     */
    public void disableActions() {
        if (cardRelationsTable.getActions() != null) {
            Collection<Action> actions = new ArrayList<>(cardRelationsTable.getActions());//Copy to avoid ConcurrentModificationException while removing
            for (Action action : actions) {
                if (ADD_FRAME_ACTION.equals(action.getId()) || REMOVE_FRAME_ACTION.equals(action.getId())) {
                    action.setVisible(false);
                    cardRelationsTable.removeAction(action);
                }
            }
        }
    }

    private class EditAction extends ItemTrackingAction {

        protected EditAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            final CardRelation cr = cardRelationsTable.getSingleSelected();
            if (cr == null)
                return;

            Card entity;
            boolean related;
            // Uses the same side test as getVisibleCard. The related flag records which end of the
            // relation gets replaced after the commit.
            if (cr.getCard().equals(cardDs.getItem())) {
                entity = cr.getRelatedCard();
                related = true;
            } else {
                entity = cr.getCard();
                related = false;
            }

            // The editor screen id is the card's entity name plus ".edit", and the editor opens in
            // the current tab.
            final Window.Editor window = frame.openEditor(entity.getMetaClass().getName() + ".edit", entity, WindowManager.OpenType.THIS_TAB);
            window.addListener(actionId -> {
                // Only on commit is the saved card reloaded with the "card-tree" view and put into
                // the relation. updateItem then refreshes the row.
                if ("commit".equals(actionId)) {
                    Card item = (Card) window.getItem();
                    LoadContext<Card> loadContext = new LoadContext<>(Card.class);
                    loadContext.setView("card-tree");
                    loadContext.setId(item.getId());
                    Card loadCard = dataService.load(loadContext);
                    if (related)
                        cr.setRelatedCard(loadCard);
                    else
                        cr.setCard(loadCard);
                    cardRelationsDs.updateItem(cr);
                }
            });
        }
    }

    protected class AddAction extends AbstractAction {

        public AddAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            // The current card's entity name is the dialog's fallback. The dialog then calls
            // openCardLookup with the chosen entity name, and a null name means no lookup is
            // opened.
            String fallBackName = cardDs.getMetaClass().getName();
            DocTypeSelect.runDialog(DocTypeSelectMode.SELECT, fallBackName, this::openCardLookup);
        }

        protected void openCardLookup(String entityName) {
            if (entityName == null) {
                return;
            }
            Map<String, Object> params = new HashMap<>(1);
            // The current card goes to the lookup as "exclItem", and multi-select lets several
            // cards be chosen at once.
            params.put("exclItem", cardDs.getItem());
            WindowParams.MULTI_SELECT.set(params, true);
            openLookup(entityName + ".browse", items -> {

                // A null or empty selection adds nothing.
                if (items == null || items.size() <= 0) {
                    return;
                }
                for (Card card : (java.util.Collection<Card>) items) {
                    if (isCardExists(card)) {//if card exists - skip adding
                        continue;
                    }
                    // Each new relation has the current card on the card side and the chosen card
                    // on the related side.
                    CardRelation cr = metadata.create(CardRelation.class);
                    cr.setCard(cardDs.getItem());
                    cr.setRelatedCard(card);
                    cardRelationsDs.addItem(cr);
                }
            }, WindowManager.OpenType.THIS_TAB, params);
        }
    }
}
