/*
 * Admin screen for mobile-client settings: which card types are published and with which
 * properties, which reference entities are offered, and which app folders are hidden. init puts
 * hidden and excluded folder lists into the window params before the base initialization runs,
 * then wires the table actions and the card-selection listener. Whenever the selected card
 * changes, the properties frame's ordered list is written into the previous card as JSON and
 * cached by entity name, so returning to that card shows the edited list. The OK action flushes
 * the still-selected card, commits both metadata datasources and saves the hidden folder names to
 * configuration.
 */
package com.telsaria.thesis.web.ui.mobile.administration;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.bali.util.ParamsMap;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.ConfigStorageService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Tree;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.AddAction;
import com.telsaria.cuba.gui.components.actions.BaseAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientMetadataService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.config.MobileClientConfig;
import com.telsaria.thesis.core.entity.TsProcAppFolder;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.entity.mobile.ReferenceMobileClientMetadata;
import com.telsaria.thesis.web.ui.mobile.administration.cardtypeselect.CardTypeSelector;
import com.telsaria.thesis.web.ui.mobile.administration.reference.ReferenceSelectWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MobileClientAdministrationWindow extends AbstractWindow {

    @Inject
    protected Table<CardMobileClientMetadata> cardsMetadataTable;
    @Inject
    protected Table availableReferencesTable;
    @Inject
    protected MobileClientAvailablePropertiesFrame availablePropertiesFrame;
    @Inject
    protected Metadata metadata;

    @Inject
    protected CollectionDatasource<CardMobileClientMetadata, UUID> cardMetadataDs;
    @Inject
    protected CollectionDatasource<ReferenceMobileClientMetadata, UUID> referenceMetadataDs;

    @Inject
    protected HierarchicalDatasource<TsProcAppFolder, UUID> hiddenAppFoldersDs;
    @Inject
    protected HierarchicalDatasource<TsProcAppFolder, UUID> availableAppFoldersDs;
    @Inject
    protected MobileClientAvailableFieldsDataSource<CardProperty> availableFieldsDs;

    @Inject
    protected Tree hiddenAppFoldersTree;
    @Inject
    protected Tree availableAppFoldersTree;

    @Inject
    protected MobileClientConfig mobileClientConfig;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected MobileClientMetadataService mobileClientMetadataService;

    /**
     * Keys under which folder visibility data is added to the params passed to super.init.
     */
    protected static final String EXCLUDED_APP_FOLDERS_PARAM_KEY = "excludedAppFolders";
    protected static final String ALL_APP_FOLDERS_AVAILABLE_PARAM_KEY = "allAppFoldersAreAvailable";
    protected static final String HIDDEN_APP_FOLDERS_PARAM_KEY = "hiddenAppFolders";

    @Inject
    protected LicensingService licensingService;

    public static final String WINDOW_ALIAS = "mobileClientAdministrationWindow";

    /**
     * Entity name to the last edited property list of that card type, filled each time the
     * selection leaves a card; when present it is handed to the properties frame instead of
     * letting the frame load on its own, so unsaved edits survive switching between cards.
     */
    protected Map<String, List<CardProperty>> cardTypesPropertiesDiffMap = new HashMap<>();

    /**
     * Names of excluded folders that were found in the hidden tree and removed from it in ready();
     * saveHiddenAppFolders adds them back so they remain stored as hidden although the user never
     * sees them.
     */
    protected List<String> hiddenExcludedAppFoldersNames = Lists.newArrayList();

    @Override
    public void init(Map<String, Object> params) {
        // The helper puts entries into the given map and returns that same map, so params must be
        // mutable, and this must run before super.init.
        params = addAppFoldersParamsToMap(params, getHiddenAppFoldersFromConfig());
        super.init(params);

        initCardMetadataTable();
        addIncludeCardTypeAction();
        addRemoveCardTypeAction();
        initPropertiesFrameCardTypeListener();

        initReferenceMetadataTable();
        addAddReferenceAction();
        addRemoveReferenceAction();

        initButtonPanelActions();
    }

    @Override
    public void ready() {
        initAppFoldersTrees();

        // excluded folders are removed from the tree but remembered so they stay hidden on save
        List<String> excludedAppFoldersNames = getExcludedAppFoldersNames();
        if (CollectionUtils.isNotEmpty(excludedAppFoldersNames)) {
            // Ids are collected first and excluded in a second loop, so the datasource's item
            // collection is not changed while it is being iterated.
            List<UUID> idsToExclude = Lists.newArrayList();
            for (TsProcAppFolder item : hiddenAppFoldersDs.getItems()) {
                if (excludedAppFoldersNames.contains(item.getName())) {
                    hiddenExcludedAppFoldersNames.add(item.getName());
                    idsToExclude.add(item.getId());
                }
            }
            for (UUID excludedId : idsToExclude) {
                hiddenAppFoldersDs.excludeItem(hiddenAppFoldersDs.getItem(excludedId));
            }
        }
    }

    /**
     * Resolution order: when the DB property "thesis.mobile.hiddenAppFolders" is not stored
     * (null), the config default list is used; a stored empty value yields an empty list;
     * otherwise the value is split on "|", e.g. "A|B" gives [A, B], and commons-lang split drops
     * empty tokens, so "A||B" also gives [A, B].
     */
    protected List<String> getHiddenAppFoldersFromConfig() {
        String hiddenAppFoldersProperty = AppBeans.get(ConfigStorageService.class).getDbProperty("thesis.mobile.hiddenAppFolders");
        if (hiddenAppFoldersProperty == null) {
            List<String> defaultHiddenAppFolders = mobileClientConfig.getHiddenAppFolders();
            return defaultHiddenAppFolders;
        }
        if (StringUtils.isEmpty(hiddenAppFoldersProperty)) {
            return Lists.newArrayList();
        }
        return Lists.newArrayList(StringUtils.split(hiddenAppFoldersProperty, "|"));
    }

    /**
     * With an empty list only allAppFoldersAreAvailable=true is put; otherwise it is false and the
     * list goes under hiddenAppFolders. The excluded list is added only when it is non-empty.
     */
    protected Map<String, Object> addAppFoldersParamsToMap(Map<String, Object> params, List<String> hiddenAppFolders) {
        if (hiddenAppFolders.isEmpty()) {
            params.put(ALL_APP_FOLDERS_AVAILABLE_PARAM_KEY, true);
        } else {
            params.put(ALL_APP_FOLDERS_AVAILABLE_PARAM_KEY, false);
            params.put(HIDDEN_APP_FOLDERS_PARAM_KEY, hiddenAppFolders);
        }

        List<String> excludedAppFoldersNames = getExcludedAppFoldersNames();
        if (CollectionUtils.isNotEmpty(excludedAppFoldersNames)) {
            params.put(EXCLUDED_APP_FOLDERS_PARAM_KEY, excludedAppFoldersNames);
        }
        return params;
    }

    /**
     * Yields three fixed folder names when the licensing service reports legal doc integration
     * disabled, otherwise an empty list; it is called both from init and from ready, querying the
     * licensing service each time.
     */
    protected List<String> getExcludedAppFoldersNames() {
        ArrayList<String> result = Lists.newArrayList();
        if (!licensingService.getLegalDocIntegrationEnabled()) {
            result.add("AppFolder_doc.imported");
            result.add("AppFolder_doc.edmReceived");
            result.add("AppFolder_doc.edmSending");
        }
        return result;
    }

    //card metadata actions region
    protected void initCardMetadataTable() {
        //card metadata sort
        cardsMetadataTable.sortBy(cardMetadataDs.getMetaClass().getPropertyPath("locName"), true);
    }

    public void addIncludeCardTypeAction() {
        cardsMetadataTable.addAction(new IncludeCardTypeAction());
    }

    protected void addRemoveCardTypeAction() {
        // After the base removal, the properties frame is disabled because its contents belonged
        // to a card that may no longer be in the table.
        cardsMetadataTable.addAction(new RemoveAction(cardsMetadataTable, false) {
            @Override
            protected void doRemove(Set selected, boolean autocommit) {
                super.doRemove(selected, autocommit);
                afterRemoveCardMetadata();
            }
        });
    }

    protected void afterRemoveCardMetadata() {
        availablePropertiesFrame.setEnabled(false);
    }

    protected void initPropertiesFrameCardTypeListener() {
        // A reselection of the same item is ignored. On a real change the frame's ordered list is
        // first saved into the previous card and only then are the fields cleared; reversing these
        // two steps would lose the edits. A null new item leaves the frame as it is.
        cardMetadataDs.addItemChangeListener(e -> {
            CardMobileClientMetadata prevItem = e.getPrevItem();
            CardMobileClientMetadata item = e.getItem();

            if (prevItem != null) {
                if (prevItem.equals(item)) {
                    return;
                } else {
                    modifyCardMetadataWithProperties(prevItem, availableFieldsDs.getSortedItems());
                    availableFieldsDs.clear();
                }
            }
            if (item != null) {
                initPropertiesFrameForCardMetadata(item);
            }
        });
    }

    /**
     * Stores the JSON form on the entity and marks it modified in the datasource so the later
     * commit writes it; the same list object is also cached under the entity name for re-display.
     */
    protected void modifyCardMetadataWithProperties(CardMobileClientMetadata prevItem, List<CardProperty> sortedItems) {
        String propertiesString = obtainPropertiesString(sortedItems);
        prevItem.setProperties(propertiesString);
        cardMetadataDs.modifyItem(prevItem);
        cardTypesPropertiesDiffMap.put(prevItem.getEntityName(), sortedItems);
    }

    protected String obtainPropertiesString(List<CardProperty> sortedItems) {
        return mobileClientMetadataService.convertCardPropertiesToJson(sortedItems);
    }

    protected void initPropertiesFrameForCardMetadata(CardMobileClientMetadata item) {
        String entityName = item.getEntityName();
        availablePropertiesFrame.setEnabled(true);

        // A cached list from an earlier visit takes precedence; otherwise the frame gets only the
        // entity name.
        if (cardTypesPropertiesDiffMap.containsKey(entityName)) {
            availablePropertiesFrame.init(entityName, cardTypesPropertiesDiffMap.get(entityName));
        } else {
            availablePropertiesFrame.init(entityName);
        }
    }

    protected class IncludeCardTypeAction extends BaseAction {
        protected IncludeCardTypeAction() {
            super("includeCardType");
        }

        @Override
        public void actionPerform(Component component) {
            // Entity names already present in the table are passed to the selector dialog under
            // "excludedEntities".
            Set<String> excludedEntities = new HashSet<>(cardMetadataDs.size());
            for (CardMobileClientMetadata cardMobileClientMetadata : cardMetadataDs.getItems()) {
                excludedEntities.add(cardMobileClientMetadata.getEntityName());
            }
            CardTypeSelector cardTypeSelector = (CardTypeSelector) openWindow("cardTypeSelector", WindowManager.OpenType.DIALOG, ParamsMap.of("excludedEntities", excludedEntities));
            // A row is created only when the dialog closes with "commit" and returns a non-null
            // entity.
            cardTypeSelector.addListener(actionId -> {
                if ("commit".equals(actionId)) {
                    String selectedEntity = cardTypeSelector.getSelectedEntity();
                    if (selectedEntity != null) {
                        createCardMobileClientMetadataFromCardType(selectedEntity);
                    }
                }
            });
        }

        @Override
        public String getCaption() {
            return getMessage("MobileClientAdministrationWindow.includeCardType");
        }

        protected boolean isApplicable() {
            return true;
        }
    }

    protected void createCardMobileClientMetadataFromCardType(String entityName) {
        // A new card starts with an empty JSON array of properties and its entity caption as name;
        // it is only added to the datasource and is persisted when OK commits cardMetadataDs.
        CardMobileClientMetadata cardMobileClientMetadata = metadata.create(CardMobileClientMetadata.class);
        cardMobileClientMetadata.setEntityName(entityName);
        cardMobileClientMetadata.setName(getEntityName(entityName));
        cardMobileClientMetadata.setProperties("[]");

        cardMetadataDs.addItem(cardMobileClientMetadata);
        // The underlying Vaadin table is sorted again so the new row takes its place in the
        // current sort order.
        com.vaadin.v7.ui.Table table = (com.vaadin.v7.ui.Table) WebComponentsHelper.unwrap(cardsMetadataTable);
        table.sort();
    }

    protected String getEntityName(String entityName) {
        // Uses the effective meta class so that an extended entity's caption is shown in place of
        // its base entity's.
        MetaClass effectiveMetaClass = metadata.getExtendedEntities().getEffectiveMetaClass(metadata.getClass(entityName));
        return messages.getTools().getEntityCaption(effectiveMetaClass);
    }

    //local reference data region
    protected void initReferenceMetadataTable() {
        availableReferencesTable.sortBy(referenceMetadataDs.getMetaClass().getPropertyPath("name"), true);
    }

    protected void addAddReferenceAction() {
        availableReferencesTable.addAction(new AddReferenceAction());
    }

    protected void addRemoveReferenceAction() {
        availableReferencesTable.addAction(new RemoveAction(availableReferencesTable, false));
    }

    protected class AddReferenceAction extends BaseAction {

        protected AddReferenceAction() {
            super(AddAction.ACTION_ID);
        }

        @Override
        public void actionPerform(Component component) {
            // Entity names already offered are passed to the dialog under
            // "alreadyAvailableReferences".
            List<String> alreadyAvailableReferences = Lists.newArrayList();
            for (ReferenceMobileClientMetadata referenceMobileClientMetadata : referenceMetadataDs.getItems()) {
                alreadyAvailableReferences.add(referenceMobileClientMetadata.getEntityName());
            }
            ReferenceSelectWindow window = (ReferenceSelectWindow) openWindow("referenceSelectWindow", WindowManager.OpenType.DIALOG, ParamsMap.of("alreadyAvailableReferences", alreadyAvailableReferences));
            window.addListener(new Window.CloseListener() {
                @Override
                public void windowClosed(String actionId) {
                    // Only a "commit" close with a non-null selected meta class adds a reference.
                    if ("commit".equals(actionId)) {
                        MetaClass selectedMetaClass = window.getSelectedMetaClass();
                        if (selectedMetaClass != null) {
                            commitReferenceMetadata(selectedMetaClass);
                        }
                    }
                }
            });
        }
    }

    protected void commitReferenceMetadata(MetaClass referenceMetaClass) {
        commitReferenceMetadata(referenceMetaClass.getName());
    }

    protected void commitReferenceMetadata(String referenceMetaClassName) {
        // Despite the name this only adds a row holding the entity name; persistence happens when
        // OK commits referenceMetadataDs. The Vaadin table is then re-sorted, as for cards.
        ReferenceMobileClientMetadata referenceMetadata = metadata.create(ReferenceMobileClientMetadata.class);
        referenceMetadata.setEntityName(referenceMetaClassName);

        referenceMetadataDs.addItem(referenceMetadata);
        com.vaadin.v7.ui.Table table = (com.vaadin.v7.ui.Table) WebComponentsHelper.unwrap(availableReferencesTable);
        table.sort();
    }

    //trees region
    protected void initAppFoldersTrees() {
        // Clicking an item in the hidden tree moves it to the available tree and vice versa; both
        // trees start fully expanded.
        hiddenAppFoldersTree.expandTree();
        availableAppFoldersTree.expandTree();

        hiddenAppFoldersTree.setItemClickAction(new AbstractAction("appFolderMoveLeft") {
            @Override
            public void actionPerform(Component component) {
                appFolderMoveLeft();
            }
        });
        availableAppFoldersTree.setItemClickAction(new AbstractAction("appFolderMoveRight") {
            @Override
            public void actionPerform(Component component) {
                appFolderMoveRight();
            }
        });
    }

    public void appFolderMoveLeft() {
        moveAppFolder(hiddenAppFoldersDs, availableAppFoldersDs);
    }

    public void appFolderMoveRight() {
        moveAppFolder(availableAppFoldersDs, hiddenAppFoldersDs);
    }

    /**
     * Moves the selected folder and all its descendants to the other tree. Child ids are read
     * through from.getChildren before the parent is removed from the source.
     */
    protected void moveAppFolder(HierarchicalDatasource<TsProcAppFolder, UUID> from, HierarchicalDatasource<TsProcAppFolder, UUID> to) {
        // Acts on the datasource's current item; when nothing is selected the call does nothing.
        TsProcAppFolder appFolder = from.getItem();
        if (appFolder != null) {
            to.addItem(appFolder);

            moveAppFolderChildren(from, to, appFolder.getId());
            from.removeItem(appFolder);
        }
    }

    protected void moveAppFolderChildren(HierarchicalDatasource<TsProcAppFolder, UUID> from, HierarchicalDatasource<TsProcAppFolder, UUID> to, UUID parentId) {
        // The child ids are copied because items are removed from the source while looping. The
        // move is depth-first: for A with child B with child C the order is add A, add B, add C,
        // remove C, remove B, remove A.
        for (UUID uuid : new ArrayList<>(from.getChildren(parentId))) {
            TsProcAppFolder item = from.getItem(uuid);
            to.addItem(item);
            moveAppFolderChildren(from, to, uuid);
            from.removeItem(item);
        }
    }

    /**
     * The set removes duplicate names. Names are joined with "|", the format
     * getHiddenAppFoldersFromConfig splits; set order is unspecified, so {X, Y} may be stored as
     * "X|Y" or "Y|X". An empty set gives an empty string, which reads back as no hidden folders.
     */
    protected void saveHiddenAppFolders() {
        Set<String> hiddenAppFoldersNames = Sets.newHashSet();
        for (TsProcAppFolder appFolder : hiddenAppFoldersDs.getItems()) {
            hiddenAppFoldersNames.add(appFolder.getName());
        }
        hiddenAppFoldersNames.addAll(hiddenExcludedAppFoldersNames);

        mobileClientConfig.setHiddenAppFolders(StringUtils.join(hiddenAppFoldersNames, "|"));
    }


    //mobile client admin
    protected void modifyCurrentlySelectedCardMetadata() {
        // The item-change listener only flushes a card when the selection moves away, so the
        // still-selected card's edits must be written here or they would be lost.
        CardMobileClientMetadata mobileClientMetadata = cardsMetadataTable.getSingleSelected();
        if (mobileClientMetadata != null) {
            modifyCardMetadataWithProperties(mobileClientMetadata, availableFieldsDs.getSortedItems());
        }
    }

    protected void commitAdministrationSettings() {
        // The flush must come first so the selected card's property JSON is included in the
        // datasource commit.
        modifyCurrentlySelectedCardMetadata();
        cardMetadataDs.commit();
        referenceMetadataDs.commit();
        saveHiddenAppFolders();
    }

    protected void returnDefaults() {
        // After the service reset the window is closed and a fresh instance opened in a new tab,
        // so everything is reloaded from the reset settings instead of the stale in-memory data.
        mobileClientMetadataService.resetMobileClientSettings();
        close(Window.CLOSE_ACTION_ID, true);
        openWindow(MobileClientAdministrationWindow.WINDOW_ALIAS, WindowManager.OpenType.NEW_TAB, Maps.newHashMap());
    }

    //button panel
    protected void initButtonPanelActions() {
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                commitAdministrationSettings();
                close("commit");
            }

            @Override
            public String getCaption() {
                return messages.getMainMessage("actions.Ok");
            }
        });
        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close(Window.CLOSE_ACTION_ID);
            }

            @Override
            public String getCaption() {
                return messages.getMainMessage("actions.Cancel");
            }
        });
        addAction(new AbstractAction("returnDefault") {
            @Override
            public void actionPerform(Component component) {
                // Only the OK button runs returnDefaults; Cancel closes the dialog without
                // changes.
                getFrame().showOptionDialog(
                        getDefaultConfirmationTitle(),
                        getDefaultConfirmationMessage(),
                        Frame.MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.OK, Action.Status.PRIMARY) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        returnDefaults();
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL) {
                                    @Override
                                    public void actionPerform(Component component) {

                                    }
                                }
                        }
                );
            }

            @Override
            public String getCaption() {
                return messages.getMessage(getClass(), "MobileClientAdministrationWindow.defaultSettingsBtnCaption");
            }
        });
    }

    protected String getDefaultConfirmationTitle() {
        return messages.getMainMessage("dialogs.Confirmation");
    }

    protected String getDefaultConfirmationMessage() {
        return messages.getMessage(getClass(), "MobileClientAdministrationWindow.defaultSettingsConfirmation");
    }
}
