/*
 * A frame that shows and edits a card's links, whose rows are LinkCard nodes held by
 * CardLinkDatasource. The card's CardRelation items are converted into "RELATION_CARD" nodes and
 * passed, together with the card, as refresh parameters. init runs once: it wires the add, remove,
 * edit and go-to-tab actions, adds item-change listeners and calls refreshDs. refreshDs loads
 * relations from the database only the first time and rebuilds the rows from them. Each node's
 * editable code decides what it allows: DISABLE_GO_TO_LINK_AND_ENABLE_DELETE permits removal and
 * ENABLE_GO_TO_LINK_AND_DISABLE_DELETE permits going to its source tab. Adding and removing change
 * the relation and node datasources together, without committing.
 */
package com.telsaria.thesis.web.ui.common.links;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.LinkCard;
import com.telsaria.thesis.web.ui.common.links.collector.AbstractLinkCardCollector;
import com.telsaria.thesis.web.ui.common.links.collector.ContextLinkedCard;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelect;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelectMode;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRelation;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

public class CardLinksFrame extends AbstractFrame {

    @Inject
    protected Metadata metadata;

    @Inject
    protected Table<LinkCard> linkTable;
    @Named("linkDs")
    protected CardLinkDatasource cardLinkDs;
    @Inject
    protected Datasource<Card> cardDs;
    @Inject
    protected CollectionDatasource<CardRelation, UUID> cardRelationsDs;
    @Inject
    private UserSession userSession;

    /**
     * Once true, refreshDs stops reloading relations and rebuilds rows from the in-memory
     * relations, so added or removed relations stay visible.
     */
    protected boolean relationsDsRefreshed = false;
    private boolean initialized = false;

    @Inject
    protected ContextLinkedCard contextLinkedCard;

    @Named("remove")
    protected Button removeButton;
    @Named("add")
    protected Button addButton;

    private static final String GO_TO_TAB_ACTION_ID = "goToTab";

    private static final String TAB_SOURCE_ID = "tabSource";

    private static final String UNMODIFIABLE = "thesis-unmodifiable";

    /**
     * Set by setEditable and read by the remove action's isEnabled, so removal stays disabled
     * whenever the frame is read-only.
     */
    protected boolean editable = true;

    /**
     * A repeated call returns null without touching the frame, so actions and listeners are
     * registered only once.
     */
    public ScreenFragment init() {
        if (initialized)
            return null;

        initialized = true;
        createActions();
        initGeneratedColumnTabSource();
        initListenerOnRemoveButton();
        initListenerOnGoToTabAction();
        refreshDs();
        return this;
    }

    protected void createActions() {
        addButton.setAction(createCreateAction());
        createRemoveAction();
        // The selection is read while the frame is being set up; when it is null, GoToTabAction
        // falls back to the table's selection at the time it runs.
        LinkCard singleSelected = linkTable.getSingleSelected();
        linkTable.addAction(removeButton.getAction());
        linkTable.addAction(createEditAction());
        linkTable.addAction(new GoToTabAction(GO_TO_TAB_ACTION_ID, singleSelected));
    }

    protected Action createCreateAction() {
        return new AddAction("add");
    }

    protected Action createEditAction() {
        return new EditAction("edit");
    }

    /*
     * Кнопка удаления доступна только для редактируемых узлов связи при доступном действии удаления
     */
    protected void initListenerOnRemoveButton() {
        cardLinkDs.addItemChangeListener(e -> {
            // Removal is allowed only for a selected node coded
            // DISABLE_GO_TO_LINK_AND_ENABLE_DELETE, and only while the table's remove action is
            // enabled, which includes the frame's editable flag.
            boolean enabled =
                    e.getItem() != null && AbstractLinkCardCollector.DISABLE_GO_TO_LINK_AND_ENABLE_DELETE == e.getItem().getEditable().intValue()
                            && isRemoveButtonVisible()
                            && isRemoveActionPermitted(e.getItem())
                            && isRemoveActionEnabled();

            if (removeButton != null) {
                removeButton.setEnabled(enabled);
            }
        });
    }

    /*
     * Переход на вкладку доступен только для нередактируемых узлов связи
     */
    private void initListenerOnGoToTabAction() {
        cardLinkDs.addItemChangeListener(e -> {
            Action goToTabAction = linkTable.getAction(GO_TO_TAB_ACTION_ID);
            // No selection, or a node with any other code, disables navigation.
            boolean enabled = e.getItem() != null && AbstractLinkCardCollector.ENABLE_GO_TO_LINK_AND_DISABLE_DELETE == e.getItem().getEditable().intValue();

            if (goToTabAction != null)
                goToTabAction.setEnabled(enabled);
        });
    }

    protected void initGeneratedColumnTabSource() {
        // Any existing generator for the column is removed before the new one is added.
        linkTable.removeGeneratedColumn(TAB_SOURCE_ID);
        linkTable.addGeneratedColumn(
                TAB_SOURCE_ID,
                entity -> {
                    Button button = AppConfig.getFactory().createComponent(Button.class);
                    Label label = AppConfig.getFactory().createComponent(Label.class);
                    String sourceName = entity.getTab();
                    String componentName = getMessagesInClass(sourceName);
                    if (AbstractLinkCardCollector.ENABLE_GO_TO_LINK_AND_DISABLE_DELETE == entity.getEditable().intValue()) {
                        button.setCaption(componentName);
                        button.setStyleName("link");
                        button.setAction(new GoToTabAction(GO_TO_TAB_ACTION_ID, entity));
                        return button;
                    } else {
                        label.setValue(componentName);
                    }
                    return label;
                }
        );
    }

    /**
     * Each relation is shown from the current card's side: the end that is not the current card
     * becomes the node. For example, relation A→B shown on card B yields a node for A. A null
     * collection gives an empty list.
     */
    public List<LinkCard> convertListCardRelationToListLinkCard(Collection<CardRelation> cardRelations) {
        List<LinkCard> result = new LinkedList<>();
        if (cardRelations != null) {
            for (CardRelation cardRelation : cardRelations) {
                Card card;
                if (cardDs.getItem().equals(cardRelation.getRelatedCard())) {
                    card = cardRelation.getCard();
                } else {
                    card = cardRelation.getRelatedCard();
                }
                result.add(contextLinkedCard.convertCardToLinkCard(card, null, "RELATION_CARD"));
            }
        }
        return result;
    }

    public void refreshDs() {
        if (cardLinkDs == null)
            return;

        // Relations are loaded from the database only on the first call; the flag keeps later
        // calls from discarding unsaved relation changes.
        if (!relationsDsRefreshed) {
            cardRelationsDs.refresh();
            relationsDsRefreshed = true;
        }

        //Обновление Карточек Связи на основании изменений в Карточке - Связи
        Map params = new HashMap();
        putParamsToCardLinkDs(params);
        // The parameters reach CardLinkDatasource.loadData as the card and the converted relation
        // list.
        cardLinkDs.refresh(params);
    }

    protected void putParamsToCardLinkDs(Map params) {
        params.put("custom$card", cardDs.getItem());
        Collection<CardRelation> cardRelations = cardRelationsDs.getItems();
        params.put("custom$relationList", convertListCardRelationToListLinkCard(cardRelations));
    }

    protected void createRemoveAction() {
        // The remove action is created with autocommit set to false, so removals stay in the
        // datasources.
        removeButton.setAction(new RemoveAction(linkTable, false) {
            {
                // The caption comes from the message whose key is the action id.
                setCaption(getMessage(id));
            }

            @Override
            public void actionPerform(Component component) {
                LinkCard singleSelected = linkTable.getSingleSelected();
                // Editability is checked here, before the base action's removal flow starts.
                if (singleSelected != null && AbstractLinkCardCollector.DISABLE_GO_TO_LINK_AND_ENABLE_DELETE == singleSelected.getEditable().intValue()) {
                    super.actionPerform(component);
                } else {
                    notificationHumanized("cannotDeleteCard");
                }
            }

            @Override
            protected void doRemove(Set selected, boolean autocommit) {
                LinkCard singleSelected = linkTable.getSingleSelected();
                if (singleSelected != null) {
                    if (AbstractLinkCardCollector.DISABLE_GO_TO_LINK_AND_ENABLE_DELETE == singleSelected.getEditable().intValue()) {
                        deleteSelectedItems(singleSelected);
                    } else {
                        notificationHumanized("cannotDeleteCard");
                    }
                }
            }

            @Override
            public boolean isEnabled() {
                return CardLinksFrame.this.editable && super.isEnabled();
            }
        });
    }

    protected boolean isRemoveButtonVisible() {
        return true;
    }

    protected void notificationHumanized(String key) {
        getFrame().showNotification(getMessagesInClass(key), Frame.NotificationType.HUMANIZED);
    }

    protected void deleteSelectedItems(LinkCard singleSelected) {
        Map<Entity, CollectionDatasource> deletedItems = new HashMap<>();
        // The selected node's relation card is matched against both ends of each relation.
        Card relationCard = singleSelected.getRelationCard();
        // удаляем первую найденную CardRelation, связанную с выбранной карточкой
        for (CardRelation cardRelation : cardRelationsDs.getItems()) {
            UUID relatedCardId = cardRelation.getRelatedCard().getId();
            UUID cardId = cardRelation.getCard().getId();
            UUID relationCardId = relationCard.getId();
            // The empty-map condition keeps only the first match. If no relation matches, the map
            // stays empty and nothing is removed, not even the node.
            if ((relationCardId.equals(relatedCardId) || relationCardId.equals(cardId)) && 0 == deletedItems.size()) {
                deletedItems.put(cardRelation, cardRelationsDs);
                deletedItems.put(singleSelected, cardLinkDs);
            }
        }
        // The relation and its node are removed together, and neither datasource is committed.
        doRemoveItems(deletedItems, false);
    }

    /**
     * Items are taken out of their own datasources in HashMap order. With autocommit each
     * datasource is committed in turn, and a failed commit refreshes that datasource before the
     * exception is rethrown.
     */
    protected void doRemoveItems(Map<Entity, CollectionDatasource> selected, boolean autocommit) {
        for (Map.Entry<Entity, CollectionDatasource> entry : selected.entrySet()) {
            Entity item = entry.getKey();
            CollectionDatasource datasource = entry.getValue();
            if (datasource != null) {
                datasource.removeItem(item);
                if (autocommit) {
                    try {
                        datasource.commit();
                    } catch (RuntimeException e) {
                        // при что-то пошло не так, придется обновить все items
                        datasource.refresh();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * True only when a "RELATION_CARD" node already points at this card id. AddAction uses it to
     * skip cards that are already linked.
     */
    protected boolean isCardExists(UUID uuid) {
        for (LinkCard linkCard : cardLinkDs.getItems()) {
            if (linkCard.getRelationCard() != null && linkCard.getRelationCard().getId().equals(uuid))
                if ("RELATION_CARD".equals(linkCard.getTab()))
                    return true;
        }
        return false;
    }

    protected String getMessagesInClass(String key) {
        return messages.getMessage(CardLinksFrame.class, key);
    }

    public void setEditable(boolean editable) {
        // With nothing selected, remove stays disabled whatever the flag; add follows the flag
        // directly.
        if (linkTable.getSelected().size() < 1) {
            removeButton.setEnabled(false);
        } else {
            removeButton.setEnabled(editable);
        }
        addButton.setEnabled(editable);
        this.editable = editable;
    }

    private boolean isRemoveActionEnabled() {
        // Reads the state of the table's "remove" action, which picks up the frame's editable flag
        // through that action's isEnabled override.
        return linkTable.getActionNN("remove").isEnabled();
    }

    private boolean isRemoveActionPermitted(LinkCard item) {
        return true;
    }

    /**
     * Navigates to the tab a link node came from, either for the node bound at construction or for
     * the current selection. The actual tab action comes from contextLinkedCard; if it returns
     * null, nothing happens.
     */
    protected class GoToTabAction extends ItemTrackingAction {
        private LinkCard linkCard;

        public GoToTabAction(String id, LinkCard linkCard) {
            super(id);
            setCaption(getMessage(id));
            this.linkCard = linkCard;
        }

        @Override
        public void actionPerform(Component component) {
            LinkCard singleSelected = linkCard;
            if (singleSelected == null) {
                singleSelected = linkTable.getSingleSelected();
            }

            if (singleSelected != null) {
                AbstractAction tabByTypeAction = contextLinkedCard.getTabByType(singleSelected, getFrame(), cardDs.getItem());
                if (tabByTypeAction != null) {
                    tabByTypeAction.actionPerform(component);
                }
            }
        }
    }

    /*
     * Открывает редактор связанной карточки в текущей вкладке, если карточка доступна пользователю
     */
    protected class EditAction extends ItemTrackingAction {
        public EditAction(String id) {
            super(id);
            setCaption(getMessage(id));
        }

        @Override
        public void actionPerform(Component component) {
            LinkCard linkCard = linkTable.getSingleSelected();
            if (linkCard == null) {
                return;
            }
            Card relationCard = linkCard.getRelationCard();

            // The linked card is reloaded with the "_minimal" view; a null result is reported as
            // access denied.
            LoadContext<? extends Card> ctx = new LoadContext(relationCard.getClass())
                    .setId(relationCard.getId()).setView("_minimal");

            relationCard = AppBeans.get(DataService.class).load(ctx);

            if (relationCard != null) {
                // The editor screen id is the card's meta class name followed by ".edit".
                frame.openEditor(relationCard.getMetaClass().getName() + ".edit", relationCard, WindowManager.OpenType.THIS_TAB);
            } else {
                showNotification(AppBeans.get(Messages.class).getMessage(getClass(), "accessDenied.message"), Frame.NotificationType.WARNING);
            }
        }
    }

    /**
     * Picks a card type, opens a multi-select lookup of cards of that type and links each chosen
     * card to the current card. The constructor that takes lookup parameters sets no caption,
     * while the id-only one keeps an empty parameter map.
     */
    protected class AddAction extends AbstractAction {
        protected Map<String, Object> lookupParams = new HashMap<>();

        public AddAction(String id, Map<String, Object> lookupParams) {
            super(id);
            this.lookupParams = lookupParams;
        }

        public AddAction(String id) {
            super(id);
            setCaption(getMessage(id));
        }

        @Override
        public void actionPerform(Component component) {
            String fallbackMC = cardDs.getMetaClass().getName();
            // The current card's meta class is the fallback type; the dialog passes the chosen
            // entity name to openCardLookup.
            DocTypeSelect.runDialog(DocTypeSelectMode.SELECT, fallbackMC, this::openCardLookup);
        }

        protected void openCardLookup(String entityName) {
            // A null entity name ends the action without opening a lookup.
            if (entityName == null) {
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("exclItem", cardDs.getItem());
            // The current card is excluded from the lookup. Extra lookup parameters are added
            // after it, so they can replace "exclItem".
            params.putAll(lookupParams);
            WindowParams.MULTI_SELECT.set(params, true);


            openLookup(
                    entityName + ".browse",
                    items -> {
                        if (items != null && items.size() > 0) {
                            // проверить существование связи
                            for (Card card : (java.util.Collection<Card>) items) {
                                // Cards already linked are skipped; each new relation runs from
                                // the current card to the chosen one.
                                if (!isCardExists(card.getId())) {
                                    CardRelation cardRelation = metadata.create(CardRelation.class);
                                    cardRelation.setCard(cardDs.getItem());
                                    cardRelation.setRelatedCard(card);
                                    addCardRelation(cardRelation);
                                }
                            }
                        }
                    },
                    WindowManager.OpenType.THIS_TAB, params
            );
        }

        /**
         * The node is added to the link datasource, then the relation to the relation datasource,
         * both uncommitted; a null relation is ignored.
         */
        protected void addCardRelation(CardRelation cardRelation) {
            if (cardRelation != null) {
                Card card = cardRelation.getRelatedCard();
                LinkCard linkCard = contextLinkedCard.convertCardToLinkCard(card, null, "RELATION_CARD");
                cardLinkDs.addItem(linkCard);
                cardRelationsDs.addItem(cardRelation);
            }
        }
    }
}
