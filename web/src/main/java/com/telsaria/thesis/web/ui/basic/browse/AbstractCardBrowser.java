/*
 * Base browse and lookup screen for workflow cards. On init it finds the cards table and
 * datasource, failing if either is missing, then registers list actions, generated columns, a
 * lookup validator, an "important" filter condition and the table-settings menu. Each time the
 * datasource reaches VALID it reloads the current user's cards and card infos, which the style
 * providers and the locState click handler read. Outside lookup mode, a split panel shows a
 * details tab sheet whose hierarchy and resolutions frames follow the single selected card. The
 * show-resolutions toggle and the split position are persisted through screen settings; in lookup
 * mode the details pane is hidden and the split is locked at 100.
 */
package com.telsaria.thesis.web.ui.basic.browse;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.Fragment;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.ListAction;
import com.telsaria.cuba.gui.components.actions.RefreshAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebFilter;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.actions.CardLinkAction;
import com.telsaria.thesis.web.actions.CardNewTabAction;
import com.telsaria.thesis.web.actions.ThesisExcelAction;
import com.telsaria.thesis.web.gui.components.filter.DynamicCustomFilter;
import com.telsaria.thesis.web.gui.components.filter.ThesisFilterDelegate;
import com.telsaria.thesis.web.ui.CardBrowserDatasource;
import com.telsaria.thesis.web.ui.common.CardTreeFrame;
import com.telsaria.thesis.web.ui.common.RemoveCardNullChildAction;
import com.telsaria.thesis.web.ui.common.ResolutionsFrame;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessMenuAdditionalParams;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessPopupMenu;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessedCardsHolder;
import com.telsaria.thesis.web.ui.tools.DocumentTools;
import com.telsaria.thesis.web.ui.tools.ImportantCardTools;
import com.telsaria.thesis.web.ui.tools.SplitSettingsTools;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * T is the concrete card type held in the table and datasource; subclasses override the protected
 * hooks to change columns, actions and rules.
 */
public class AbstractCardBrowser<T extends Card> extends AbstractLookup {
    protected static final Log log = LogFactory.getLog(AbstractCardBrowser.class);

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Must run first: every step below reads the cardsTable and cardsDs fields that this call
        // fills.
        findStandardComponents();

        // With no MULTI_SELECT parameter the browser is multi-select, but a Lookup window
        // overrides this and allows multi-select only when the parameter is explicitly true.
        Boolean paramMultiSelect = (Boolean) WindowParams.MULTI_SELECT.get(params);
        cardsTable.setMultiSelect(paramMultiSelect == null || paramMultiSelect);

        if (getFrame() instanceof Window.Lookup) {
            cardsTable.setMultiSelect(BooleanUtils.isTrue(paramMultiSelect));
        }

        createActions();

        initDataSourceListener();

        addHasAttachmentColumn();

        addImportantColumn();

        addLocStateColumn();

        createLookupValidator();

        addImportantFilterConditionParameter();

        addCategoryAttrsGeneratedColumn();

        // The settings menu is built before its max-results entries are appended;
        // reloadTableSettings repeats the same pair of calls.
        initTableSettings();

        postInitTableSettings();

        disableSortingForColumns();
    }

    /**
     * Hook for subclasses to turn off sorting on further columns.
     */
    protected void disableSortingForColumns() {
        disableSortingIfColumnExists("comment");
    }

    /**
     * The argument is a column id; if the table has no such column, nothing happens.
     */
    protected void disableSortingIfColumnExists(String comment) {
        Table.Column<T> column = cardsTable.getColumn(comment);
        if (column != null) {
            column.setSortable(false);
        }
    }

    protected void addCategoryAttrsGeneratedColumn() {
        documentTools.addCategoryAttrsGeneratedColumns(cardsTable);
    }

    /**
     * Only the table and datasource are mandatory; the tab sheet, frames and split may be null,
     * and later code must tolerate that where it can run without them.
     */
    protected void findStandardComponents() {
        cardsTable = getCardsTable();
        cardsDs = getCardDs();
        cardDetailsTabSheet = getCardDetailsTabSheet();
        cardTreeFrame = getCardTreeFrame();
        resolutionsFrame = getResolutionsFrame();
        split = getSplit();

        if (cardsTable == null) {
            throw new IllegalStateException("cardsTable not found");
        }
        if (cardsDs == null) {
            throw new IllegalStateException("cardsDs not found");
        }
    }

    public Table getCardsTable() {
        //noinspection unchecked
        return (Table) getComponentNN("cardsTable");
    }

    @SuppressWarnings("unchecked")
    public CollectionDatasource<T, UUID> getCardDs() {
        //noinspection unchecked
        return (CollectionDatasource<T, UUID>) getDsContext().get("cardsDs");
    }

    public TabSheet getCardDetailsTabSheet() {
        return (TabSheet) getComponent("cardDetailsTabSheet");
    }

    /**
     * Returns the controller behind the fragment, or null when the screen has no such component.
     */
    public CardTreeFrame getCardTreeFrame() {
        Fragment cardTreeFrameFragment = (Fragment) getComponent("cardTreeFrame");
        return cardTreeFrameFragment != null ? (CardTreeFrame) cardTreeFrameFragment.getFrameOwner() : null;
    }

    public ResolutionsFrame getResolutionsFrame() {
        Fragment resolutionsFrameFragment = (Fragment) getComponent("resolutionsFrame");
        return resolutionsFrameFragment != null ? (ResolutionsFrame) resolutionsFrameFragment.getFrameOwner() : null;
    }

    public SplitPanel getSplit() {
        return (SplitPanel) getComponent("split");
    }

    /**
     * On each VALID state the current user's card list is refreshed before initTableColoring, so
     * the style providers and click handler see data that matches the loaded rows.
     */
    protected void initDataSourceListener() {
        cardsDs.addStateChangeListener(e -> {
            if (Datasource.State.VALID.equals(e.getState())) {
                cardsForCurrentUser = loadCurrentUserCards();
                initTableColoring();
                // The app-folder reload is optional and is controlled by the ThesisConfig flag.
                if (configuration.getConfig(ThesisConfig.class).getUseAutoRefreshAppFolderInBrowser()) {
                    DocflowApp.getInstance().getMainWindow().reloadAppFolders();
                }
            }
        });
    }

    /**
     * Registers the standard list actions on the table; the Excel action receives the component
     * named genericFilter cast to WebFilter, and createPrintAction is a hook for subclasses.
     */
    protected void createActions() {
        cardsTable.addAction(createCreateAction());
        cardsTable.addAction(createEditAction());
        cardsTable.addAction(createRemoveAction());
        cardsTable.addAction(new RefreshAction(cardsTable));
        cardsTable.addAction(new DeleteNotificationAction("deleteNotification")
                .withCaption(messages.getMessage(this.getClass(), "deleteNotification")));
        cardsTable.addAction(
                new ThesisExcelAction(cardsTable, (WebFilter) getComponent("genericFilter")));
        cardsTable.addAction(
                new CardLinkAction(cardsDs));
        cardsTable.addAction(
                new CardNewTabAction().withCaption(messages.getMessage(CardNewTabAction.class, "openNewTab")));
        createPrintAction();
    }

    /**
     * The remove action asks the overridable isRemoveActionEnabled of this browser for each card.
     */
    protected Action createRemoveAction() {
        return new RemoveCardNullChildAction<T>("remove", this, cardsTable) {
            @Override
            public boolean isRemoveActionEnabled(Card item) {
                return AbstractCardBrowser.this.isRemoveActionEnabled((T) item);
            }
        };
    }

    /**
     * && binds tighter than ||, so administrators may always remove. Anyone else may remove only
     * when the state property is readable, the state is blank, and the current or substituted user
     * is the card's substituted creator. A non-admin on a card in state "Started" gets false.
     */
    protected boolean isRemoveActionEnabled(T item) {
        return userSessionTools.isCurrentUserAdministrator()
                || TsPersistenceHelper.isPropertyAccessible(item, "state") && StringUtils.isBlank(item.getState())
                && userSession.getCurrentOrSubstitutedUser().equals(item.getSubstitutedCreator());
    }

    protected Action createCreateAction() {
        return new CreateAction(cardsTable) {
            @Override
            protected void afterWindowClosed(Window window) {
                // Reloads the table's datasource after the editor closes, so a created card shows
                // up in the list.
                target.getDatasource().refresh();
            }
        };
    }

    protected Action createEditAction() {
        return new EditAction(cardsTable) {
            @Override
            protected void afterWindowClosed(Window window) {
                // Same reload after editing, so changed values are shown.
                target.getDatasource().refresh();
            }
        };
    }

    /**
     * Empty hook; subclasses add a print action here.
     */
    protected void createPrintAction() {
    }

    protected void initTableColoring() {
        // The card info list is reloaded on every VALID state, so the style provider below reads
        // the latest list. The style provider is registered on the table only once.
        currentUserCardInfos = loadCurrentCardInfo();

        if (tableColoringInitialized) {
            return;
        }
        tableColoringInitialized = true;

        cardsTable.addStyleProvider(new Table.StyleProvider<T>() {
            @Override
            @Nullable
            public String getStyleName(T entity, @Nullable String property) {
                // A row-level call (null property) gets no style; each cell of a card found in
                // currentUserCardInfos gets "taskremind".
                if (entity == null || property == null)
                    return null;
                return AbstractCardBrowser.this.getStyleName(entity);
            }
        });
    }

    /**
     * Loads card infos only for the ids currently held in the datasource.
     */
    protected List<CardInfo> loadCurrentCardInfo() {
        return documentTools.loadCurrentCardInfo(cardsDs.getItemIds());
    }

    /**
     * Prefers the list already held by a CardBrowserDatasource and queries CardService only for
     * other datasource types.
     */
    protected List<Card> loadCurrentUserCards() {
        if (cardsDs instanceof CardBrowserDatasource) {
            return ((CardBrowserDatasource) cardsDs).getCurrentUserCards();
        }
        return cardService.getCardsForCurrentUserActor();
    }

    /**
     * Linear scan matching by entity equality: a card referenced by any loaded CardInfo is styled
     * "taskremind", otherwise null.
     */
    protected String getStyleName(T entity) {
        for (CardInfo cardInfo : currentUserCardInfos) {
            if (entity.equals(cardInfo.getCard())) {
                return "taskremind";
            }
        }
        return null;
    }

    protected void addImportantColumn() {
        importantCardTools.addImportantColumn(cardsTable);
    }

    /**
     * The holder reads the table selection when the menu needs it, so popup actions act on
     * whatever is selected at that moment, not only on the clicked card.
     */
    protected List<Action> createLocalStateActions(T entity) {
        return processPopupMenu.createPopActions(entity, cardsDs, new ProcessedCardsHolder() {
            @Override
            public Set<Card> getCards() {
                //noinspection unchecked
                return (Set) cardsTable.getSelected();
            }
        }, createProcessMenuAdditionalParams());
    }

    /**
     * Shows the localized state as plain text and makes it a clickable process menu for active
     * cards.
     */
    protected void addLocStateColumn() {
        cardsTable.addGeneratedColumn("locState", entity -> new Table.PlainTextCell(entity.getLocState()));

        cardsTable.setClickListener("locState", (entity, columnId) -> {
            Card item = (Card) entity;
            Set<T> selected = cardsTable.getSelected();
            // Clicking a card outside the current selection replaces the selection with that card
            // alone; clicking inside a multi-selection keeps it, so the popup works on all
            // selected cards.
            if (!selected.contains(item))
                cardsTable.setSelected((T) item);

            // Before the first VALID load cardsForCurrentUser is null, so no card counts as active
            // and no popup is shown.
            boolean isCardForCurrentUser = this.cardsForCurrentUser != null && cardsForCurrentUserContainsItem(item);
            if (isActiveCard(isCardForCurrentUser, (T) item)) {
                List<Action> actions = createLocalStateActions((T) item);
                // An active card with no available process actions shows no popup.
                if (CollectionUtils.isNotEmpty(actions)) {
                    cardsTable.showCustomPopupActions(actions);
                }
            }
        });

        // Gives the locState cell of active cards a dashed clickable look, matching the cards the
        // click handler serves.
        cardsTable.addStyleProvider((entity, property) -> {
            Card card = (Card) entity;
            if ("locState".equals(property)) {
                boolean isCardForCurrentUser = this.cardsForCurrentUser != null && cardsForCurrentUserContainsItem(card);
                if (isActiveCard(isCardForCurrentUser, (T) card)) {
                    return "thesis-dashed thesis-pop";
                }
            }
            return null;
        });
    }

    /**
     * Overridable membership test; matching relies on the cards' equals.
     */
    protected boolean cardsForCurrentUserContainsItem(Entity item) {
        return cardsForCurrentUser.contains(item);
    }

    protected ProcessMenuAdditionalParams createProcessMenuAdditionalParams() {
        return new ProcessMenuAdditionalParams();
    }

    /**
     * Active means the card is in the current user's list and is in neither the "Finished" nor the
     * "Canceled" state.
     */
    protected boolean isActiveCard(boolean isCardForCurrentUser, T card) {
        return isCardForCurrentUser && !WfUtils.isCardInStateList(card, new String[]{"Finished", "Canceled"});
    }

    protected void addHasAttachmentColumn() {
        documentTools.addAttachmentsColumn(cardsTable);
    }

    /**
     * exclItem is an optional screen parameter naming a card whose descendants may not be chosen.
     */
    protected void createLookupValidator() {
        final Card exclItem = (Card) getContext().getParamValue("exclItem");

        setLookupValidator(() -> {
            for (Card selectedCard: cardsTable.getSelected()) {
                // Catches cards that look live in the table but that the service reports as
                // deleted; selection is refused with a warning naming the card.
                if (!selectedCard.isDeleted() && cardService.isCardDeleted(selectedCard)) {
                    showNotification(String.format(messages.getMessage(AbstractCardBrowser.class, "cardIsDeleted"),
                            metadataTools.getInstanceName(selectedCard)), Frame.NotificationType.WARNING);
                    return false;
                }
                // Refuses any selected card that is a descendant of exclItem, following parentCard
                // with the _minimal view.
                if (exclItem != null) {
                    if (cardService.isDescendant(exclItem, selectedCard,
                            metadata.getViewRepository().getView(Card.class, "_minimal"), "parentCard")) {
                        showNotification(messages.getMessage(AbstractCardBrowser.class, "cardIsChild"), Frame.NotificationType.WARNING);
                        return false;
                    }
                }
            }
            return true;
        });
    }

    /**
     * The details pane is set up here rather than in init because it reads the saved
     * "showResolutions" value and split position from settings.
     */
    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        if (!isLookup()) {
            initCardDetailsFunctionality();
        }
        else {
            // In lookup mode the resolutions toggle is dropped from the settings menu, the tab
            // sheet is hidden, and the split is pinned fully to the table.
            setShowResolutionsVisible(false);
            if (cardDetailsTabSheet != null) {
                cardDetailsTabSheet.setVisible(false);
            }
            if (split != null) {
                split.setSplitPosition(100);
                split.setLocked(true);
            }
        }
    }

    /**
     * Changing visibility rebuilds the settings menu, so the showResolutions entry is added or
     * removed at once.
     */
    protected void setShowResolutionsVisible(boolean visible) {
        showResolutionsVisible = visible;
        reloadTableSettings();
    }

    protected boolean isShowResolutionsVisible() {
        return showResolutionsVisible;
    }

    /**
     * Requires non-null split and cardDetailsTabSheet. Hiding removes the tab sheet from the
     * split, and showing adds it back only if it is absent, so it is never added twice.
     */
    protected void setShowResolutions(boolean showResolutionsValue) {
        if (BooleanUtils.isFalse(showResolutionsValue)) {
            split.remove(cardDetailsTabSheet);
        }
        else if (!split.getComponents().contains(cardDetailsTabSheet)) {
            split.add(cardDetailsTabSheet);
        }

        showResolutions = showResolutionsValue;
        // Showing with no saved position gives 60; hiding gives 100 and locks the split.
        int pos = showResolutionsValue ? getSettingSplitPos() : 100;
        split.setSplitPosition(pos);
        split.setLocked(!showResolutionsValue);

        // On showing, the selected card is pushed into the frames at once instead of waiting for
        // the next selection change.
        Card card = cardsTable.getSingleSelected();
        if (showResolutionsValue && card != null) {
            setCardForFrames(card);
        }

        setShowResolutionsChecked(showResolutionsValue);
    }

    /**
     * No-op when the settings button was not injected.
     */
    protected void setShowResolutionsChecked(boolean showResolutionsChecked) {
        if (tableSettings != null)
            tableSettings.setChecked("showResolutions", showResolutionsChecked);
    }

    protected boolean isShowResolutions() {
        return showResolutions;
    }

    @Override
    public void saveSettings() {
        // While the details pane is hidden, or in lookup mode, saving goes through
        // SplitSettingsTools instead of the default save.
        if (isLookup() || !isShowResolutions()) {
            AppBeans.get(SplitSettingsTools.class).saveSettings(this, getSettings());
        }
        else {
            super.saveSettings();
        }
    }

    /**
     * Reached only outside lookup mode; cardDetailsTabSheet and split are dereferenced without
     * null checks, so the screen must define both.
     */
    protected void initCardDetailsFunctionality() {
        setShowResolutionsVisible(true);

        // Switching tabs loads the selected card into the newly shown frame, because
        // setCardForFrames updates only the visible tab.
        cardDetailsTabSheet.addSelectedTabChangeListener(e -> {
            Card card = cardsTable.getSingleSelected();
            if ("hierarchyTab".equals(e.getSelectedTab().getName())) {
                if (cardTreeFrame != null)
                    cardTreeFrame.setCard(card);
            }
            else if ("resolutionsTab".equals(e.getSelectedTab().getName())) {
                if (resolutionsFrame != null)
                    resolutionsFrame.setCard(card);
            }
        });

        cardsDs.addItemChangeListener(e -> {
            T item = e.getItem();
            // Frames follow the current item only when the toggle exists and is on, and at most
            // one card is selected; with two or more selected they keep their last card.
            if (isShowResolutionsVisible() && isShowResolutions() && item != null && cardsTable.getSelected().size() < 2) {
                setCardForFrames(item);
            }
        });

        // Starts collapsed and locked, then restores the saved choice; a missing value makes
        // toBoolean return false, so the pane stays hidden.
        split.setSplitPosition(100);
        split.setLocked(true);

        if (!(getFrame() instanceof Window.Lookup)) {
            String showResolutionsSettingValue = getSettings().get("showResolutions").attributeValue("value");
            setShowResolutions(BooleanUtils.toBoolean(showResolutionsSettingValue));
        }

        // Registered last, so the position changes made above do not trigger a save.
        split.addSplitPositionChangeListener(e -> saveSettings());
    }

    /**
     * Updates only the frame on the currently selected tab; the other frame is filled when its tab
     * is opened.
     */
    protected void setCardForFrames(Card card) {
        TabSheet.Tab currentTab = cardDetailsTabSheet.getTab();

        if ("resolutionsTab".equals(currentTab.getName())) {
            if (resolutionsFrame != null)
                resolutionsFrame.setCard(card);
        }

        if ("hierarchyTab".equals(currentTab.getName())) {
            if (cardTreeFrame != null)
                cardTreeFrame.setCard(card);
        }
    }

    /**
     * Reads split/position/value from settings and falls back to "60" when it is blank or absent;
     * a non-numeric saved value makes Integer.valueOf throw NumberFormatException.
     */
    protected int getSettingSplitPos() {
        String settingsSplitPos = getSettings().get("split").element("position") != null ?
                getSettings().get("split").element("position").attributeValue("value") : null;

        String splitPos = StringUtils.isBlank(settingsSplitPos) ? "60" : settingsSplitPos;

        return Integer.valueOf(splitPos);
    }

    /**
     * Takes effect only for a WebFilter whose delegate is a ThesisFilterDelegate; with any other
     * filter the condition is silently not added.
     */
    protected void addCustomConditionToFilter(Filter genericFilter, String conditionId, String condition,
                                              Map<String, String> attributes) {
        if (genericFilter instanceof WebFilter) {
            if (((WebFilter) genericFilter).getDelegate() instanceof ThesisFilterDelegate) {
                DynamicCustomFilter dynamicCustomFilter = new DynamicCustomFilter(conditionId, condition, attributes);
                ThesisFilterDelegate delegate = (ThesisFilterDelegate) ((WebFilter) genericFilter).getDelegate();
                delegate.addDynamicCustomFilter(dynamicCustomFilter);
            }
        }
    }

    /**
     * Adds a Boolean "important" parameter condition, captioned with the entity's property
     * caption, only when the card metaclass has an important property.
     */
    protected void addImportantFilterConditionParameter() {
        if (isFilterImportantConditionEnabled()) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("name", "important");
            attributes.put("caption", messageTools.getPropertyCaption(cardsDs.getMetaClass(), "important"));
            attributes.put("paramClass", "java.lang.Boolean");

            String conditionText = getImportantFilterConditionString();

            addCustomConditionToFilter(genericFilter, "importantFilterId", conditionText, attributes);
        }
    }

    /**
     * {E} stands for the filtered entity, and the same ? value fills both placeholders. With true,
     * it matches cards whose CardUserInfo for the session user has important = true. With false,
     * it matches those marked false and also cards with no important CardUserInfo for that user at
     * all.
     */
    protected String getImportantFilterConditionString() {
        return "(((select distinct cu.important from wf$CardUserInfo cu where cu.card.id = {E}.id " +
                " and cu.user.id =:session$userId and cu.deleteTs is null) = ?) "
                + " or (false=? and not exists (select cu from wf$CardUserInfo cu where cu.card.id = {E}.id "
                + " and cu.user.id =:session$userId "
                + " and cu.important = true and cu.deleteTs is null)))";
    }

    /**
     * Checks the metaclass, so browsers over card types without an important property get no such
     * condition.
     */
    protected boolean isFilterImportantConditionEnabled() {
        return cardsDs.getMetaClass().getProperty("important") != null;
    }

    @Override
    public void closeAndRun(String actionId, Runnable runnable) {
        Settings settings = getSettings();
        // Writes the current toggle state into settings before closing, so the save that runs
        // during close keeps it; this is skipped when the toggle is not offered.
        if (settings != null && isShowResolutionsVisible()) {
            settings.get("showResolutions").addAttribute("value", Boolean.toString(isShowResolutions()));
        }
        super.closeAndRun(actionId, runnable);
    }

    protected boolean isLookup() {
        return getFrame() instanceof Window.Lookup;
    }

    /**
     * Clears and rebuilds the settings menu, so repeated calls do not duplicate entries; it does
     * nothing when the button is absent.
     */
    protected void initTableSettings() {
        if (tableSettings == null) {
            return;
        }

        tableSettings.removeAllActions();
        tableSettings.removeAllLabels();
        tableSettings.removeAllSeparators();

        if (showResolutionsVisible) {
            tableSettings.addAction(new AbstractAction("showResolutions") {
                @Override
                public void actionPerform(Component component) {
                    // Flips the pane, then syncs this action's check mark with the resulting
                    // state.
                    setShowResolutions(!showResolutions);
                    tableSettings.setChecked(this, isShowResolutions());
                }
            });
            tableSettings.setChecked("showResolutions", isShowResolutions());
        }
    }

    /**
     * Appended after initTableSettings, so these entries follow the showResolutions toggle.
     */
    protected void postInitTableSettings() {
        if (tableSettings != null) {
            tableSettings.addFilterMaxResultsActions();
        }
    }

    protected void reloadTableSettings() {
        initTableSettings();
        postInitTableSettings();
    }

    /**
     * Removes the current or substituted user's notifications for every selected card, then
     * reloads the table and the app folders.
     */
    protected class DeleteNotificationAction extends ListAction {

        /**
         * Same id that createActions passes in when it registers the action.
         */
        public static final String ACTION_ID = "deleteNotification";

        public DeleteNotificationAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            Set<T> selected = cardsTable.getSelected();
            User user = AbstractCardBrowser.this.userSession.getCurrentOrSubstitutedUser();
            for (Card card : selected) {
                wfService.deleteNotifications(card, user);
            }
            cardsTable.getDatasource().refresh();

            DocflowApp.getInstance().getMainWindow().reloadAppFolders(Collections.singletonList(selected));
        }
    }

    /**
     * Filled by findStandardComponents; cardsTable and cardsDs are non-null after init, while the
     * remaining components may be null.
     */
    protected Table<T> cardsTable;
    protected CollectionDatasource<T, UUID> cardsDs;
    protected TabSheet cardDetailsTabSheet;
    protected CardTreeFrame cardTreeFrame;
    protected ResolutionsFrame resolutionsFrame;
    protected SplitPanel split;

    /**
     * Becomes true only outside lookup mode, once initCardDetailsFunctionality has run; it decides
     * whether the toggle appears in the settings menu.
     */
    protected boolean showResolutionsVisible = false;
    protected boolean showResolutions = false;

    /**
     * Null until the datasource first becomes VALID; after that it is replaced on every VALID
     * state.
     */
    protected List<Card> cardsForCurrentUser;

    @Inject
    protected UserSession userSession;
    @Inject
    protected DocumentTools documentTools;
    @Inject
    protected Security security;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected CardService cardService;
    @Inject
    protected DataService dataService;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected WfService wfService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected MessageTools messageTools;
    @Inject
    protected MetadataTools metadataTools;
    @Inject
    protected ProcessPopupMenu processPopupMenu;
    @Inject
    protected ImportantCardTools importantCardTools;
    @Inject
    protected Configuration configuration;
    /**
     * May be absent, so every use checks it for null.
     */
    @Inject
    protected TableSettingsPopupButton tableSettings;
    @Inject
    protected Filter genericFilter;

    /**
     * Starts empty, so no card gets the "taskremind" style before the first load; it is replaced
     * on every VALID state.
     */
    protected List<CardInfo> currentUserCardInfos = Lists.newArrayList();

    /**
     * Ensures the row-coloring style provider is registered once, even though initTableColoring
     * runs on every VALID state.
     */
    private boolean tableColoringInitialized = false;
}
