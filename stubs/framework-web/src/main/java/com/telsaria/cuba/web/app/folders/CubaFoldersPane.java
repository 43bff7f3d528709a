/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.folders;

import com.telsaria.cuba.core.app.FoldersService;
import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.security.entity.FilterEntity;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.widgets.CubaTimer;
import com.telsaria.cuba.web.widgets.CubaTree;
import com.telsaria.cuba.web.widgets.CubaTreeGrid;
import com.telsaria.cuba.web.widgets.CubaVerticalSplitPanel;
import com.vaadin.data.TreeData;
import com.vaadin.event.ContextClickEvent;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** The Vaadin pane of application and search folders: folder trees, a timer reloading app folders, context menus. */
public class CubaFoldersPane extends VerticalLayout {

    protected static final String SPLIT_POSITION_SETTING = "foldersPaneVertSplitPos";

    protected Messages messages = AppBeans.get(Messages.class);
    protected UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.class);

    protected CubaTree<AppFolder> appFoldersTree;
    protected CubaTree<SearchFolder> searchFoldersTree;
    protected Label appFoldersLabel;
    protected Label searchFoldersLabel;
    protected CubaVerticalSplitPanel vertSplit;
    protected CubaTimer timer;

    public CubaFoldersPane() {
        setMargin(false);
        setSpacing(false);
        setPrimaryStyleName("c-folders-pane");
    }

    public CubaTree<AppFolder> getAppFoldersTree() {
        return appFoldersTree;
    }

    public CubaTree<SearchFolder> getSearchFoldersTree() {
        return searchFoldersTree;
    }

    /** The folders are loaded when the pane is first shown: the main window has set the pane up by then. */
    @Override
    public void attach() {
        super.attach();
        if (getComponentCount() == 0) {
            loadFolders();
        }
    }

    /** Builds the pane: the trees of app and search folders, then starts the update timer. */
    public void loadFolders() {
        buildFolders();
    }

    /** Refreshing rebuilds the trees the same way, without what a subclass adds to loading. */
    private void buildFolders() {
        removeAllComponents();
        Component appFoldersPane = createAppFoldersPane();
        Component searchFoldersPane = createSearchFoldersPane();
        createFoldersPaneLayout(appFoldersPane, searchFoldersPane);
        // the timer runs without app folders too: its updater refreshes what the main window shows
        setupUpdateTimer();
    }

    public void refreshFolders() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        buildFolders();
    }

    protected void createFoldersPaneLayout(Component appFoldersPane, Component searchFoldersPane) {
        if (appFoldersPane != null && searchFoldersPane != null) {
            vertSplit = new CubaVerticalSplitPanel();
            vertSplit.setSizeFull();
            vertSplit.setFirstComponent(labelled(appFoldersLabel, appFoldersPane));
            vertSplit.setSecondComponent(labelled(searchFoldersLabel, searchFoldersPane));
            String position = AppBeans.get(UserSettingService.class).loadSetting(SPLIT_POSITION_SETTING);
            if (position != null) {
                vertSplit.setSplitPosition(Float.parseFloat(position));
            }
            addComponent(vertSplit);
            setExpandRatio(vertSplit, 1);
        } else if (appFoldersPane != null || searchFoldersPane != null) {
            Component pane = appFoldersPane != null ? labelled(appFoldersLabel, appFoldersPane)
                    : labelled(searchFoldersLabel, searchFoldersPane);
            addComponent(pane);
            setExpandRatio(pane, 1);
        }
    }

    /** Stores the position of the split between app and search folders in the user's settings. */
    public void savePosition() {
        if (vertSplit != null) {
            AppBeans.get(UserSettingService.class)
                    .saveSetting(SPLIT_POSITION_SETTING, String.valueOf(vertSplit.getSplitPosition()));
        }
    }

    protected Component createAppFoldersPane() {
        List<AppFolder> folders = AppBeans.get(FoldersService.class).loadAppFolders();
        if (folders.isEmpty()) {
            return null;
        }
        appFoldersTree = new CubaTree<>();
        appFoldersTree.setSizeFull();
        appFoldersTree.addItemClickListener(event -> {
            if (getItemClickable(event.getItem())) {
                openFolder(event.getItem());
            }
        });
        fillTree(appFoldersTree, folders);
        appFoldersLabel = new Label(messages.getMainMessage("folders.appFoldersRoot"));
        return appFoldersTree;
    }

    protected Component createSearchFoldersPane() {
        searchFoldersTree = new CubaTree<>();
        searchFoldersTree.setSizeFull();
        searchFoldersTree.addItemClickListener(event -> openFolder(event.getItem()));
        fillTree(searchFoldersTree, loadSearchFolders());
        initSearchFoldersContextMenu();
        searchFoldersLabel = new Label(messages.getMainMessage("folders.searchFoldersRoot"));
        return searchFoldersTree;
    }

    /** A pane (its tree) under its label: the label is placed by the layout, not by the pane. */
    protected Component labelled(Label label, Component pane) {
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(false);
        addFoldersLabel(layout, label);
        layout.addComponent(pane);
        layout.setExpandRatio(pane, 1);
        layout.setSizeFull();
        return layout;
    }

    protected void initSearchFoldersContextMenu() {
        new SearchFolderGridContextMenu<>(searchFoldersTree.getCompositionRoot());
    }

    protected List<SearchFolder> loadSearchFolders() {
        LoadContext<SearchFolder> ctx = LoadContext.create(SearchFolder.class);
        ctx.setQueryString("select f from sec$SearchFolder f where f.user.id = :userId or f.user is null "
                + "order by f.sortOrder, f.name")
                .setParameter("userId", userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getId());
        return AppBeans.get(DataManager.class).loadList(ctx);
    }

    protected Component addFoldersLabel(AbstractLayout layout, Label label) {
        label.setStyleName("c-folders-pane-caption");
        layout.addComponent(label);
        return label;
    }

    /** Puts the folders into the tree under their parents, in their sort order. */
    protected <T extends Folder> void fillTree(CubaTree<T> tree, List<T> folders) {
        TreeData<T> data = tree.getTreeData();
        data.clear();
        folders.sort(Comparator.comparing((T f) -> f.getSortOrder() == null ? Integer.MAX_VALUE : f.getSortOrder())
                .thenComparing(f -> f.getName() == null ? "" : f.getName()));
        for (T folder : folders) {
            addWithParents(data, folders, folder);
        }
        tree.getDataProvider().refreshAll();
    }

    @SuppressWarnings("unchecked")
    private <T extends Folder> void addWithParents(TreeData<T> data, List<T> folders, T folder) {
        if (data.contains(folder)) {
            return;
        }
        T parent = (T) folder.getParent();
        if (parent != null && folders.contains(parent)) {
            addWithParents(data, folders, parent);
            data.addItem(folders.get(folders.indexOf(parent)), folder);
        } else {
            data.addItem(null, folder);
        }
    }

    protected <T extends Folder> boolean getItemClickable(T folder) {
        return folder instanceof AbstractSearchFolder
                && ((AbstractSearchFolder) folder).getFilterComponentId() != null;
    }

    protected <T extends Folder> boolean isItemExpandable(T folder) {
        if (folder instanceof AppFolder && appFoldersTree != null) {
            return appFoldersTree.getTreeData().contains((AppFolder) folder)
                    && !appFoldersTree.getTreeData().getChildren((AppFolder) folder).isEmpty();
        }
        if (folder instanceof SearchFolder && searchFoldersTree != null) {
            return searchFoldersTree.getTreeData().contains((SearchFolder) folder)
                    && !searchFoldersTree.getTreeData().getChildren((SearchFolder) folder).isEmpty();
        }
        return false;
    }

    protected Folder getFolderParent(AbstractSearchFolder folder) {
        return folder.getParent();
    }

    /**
     * Opens the screen of the folder's filter ("[screenId].filterId", the screen's id may hold dots) with the folder's
     * id, and applies the folder's filter there; a screen the user may not open is refused with "Access denied".
     */
    protected void openFolder(AbstractSearchFolder folder) {
        String filterComponentId = folder.getFilterComponentId();
        if (filterComponentId == null) {
            return;
        }
        int end = filterComponentId.startsWith("[") ? filterComponentId.indexOf(']') : -1;
        int dot = end > 0 ? end + 1 : filterComponentId.indexOf('.');
        String screenId = end > 0 ? filterComponentId.substring(1, end)
                : dot < 0 ? filterComponentId : filterComponentId.substring(0, dot);
        String filterId = dot < 0 || dot + 1 >= filterComponentId.length() ? null : filterComponentId.substring(dot + 1);
        if (!AppBeans.<com.telsaria.cuba.core.global.Security>get(com.telsaria.cuba.core.global.Security.NAME).isScreenPermitted(screenId)) {
            // a folder of a screen the user may not open is refused in the words of the menu and a link
            App.getInstance().getWindowManager().showNotification(AppBeans.get(Messages.class).getMainMessage("accessDenied.message"),
                    com.telsaria.cuba.gui.components.Frame.NotificationType.WARNING);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        WindowParams.FOLDER_ID.set(params, folder.getId());
        com.telsaria.cuba.gui.components.Window window = App.getInstance().getWindowManager().openWindow(
                AppBeans.get(WindowConfig.class).getWindowInfo(screenId), WindowManager.OpenType.NEW_TAB, params);
        Object filter = window == null || filterId == null ? null : window.getComponent(filterId);
        if (filter instanceof Filter) {
            FilterEntity filterEntity = AppBeans.get(Metadata.class).create(FilterEntity.class);
            filterEntity.setFolder(folder);
            filterEntity.setComponentId(filterComponentId);
            filterEntity.setName(folder.getName());
            filterEntity.setXml(folder.getFilterXml());
            ((Filter) filter).setFilterEntity(filterEntity);
            ((Filter) filter).apply(true);
        }
    }

    protected void setupUpdateTimer() {
        timer = new CubaTimer();
        timer.setDelay(AppBeans.get(com.telsaria.cuba.core.global.Configuration.class)
                .getConfig(com.telsaria.cuba.web.WebConfig.class).getAppFoldersRefreshPeriodSec() * 1000);
        timer.setRepeating(true);
        timer.addActionListener(createAppFolderUpdater());
        timer.start();
    }

    protected Consumer<CubaTimer> createAppFolderUpdater() {
        return new AppFoldersUpdater(this);
    }

    /** Reloads the app folders (their quantities and styles) now. */
    public void asyncReloadAppFolders() {
        if (appFoldersTree != null) {
            updateFolders(AppBeans.get(FoldersService.class).reloadAppFolders(appFoldersTree.getItems()
                    .collect(java.util.stream.Collectors.toList())));
        }
    }

    protected void updateFolders(List<AppFolder> reloadedFolders) {
        TreeData<AppFolder> data = appFoldersTree.getTreeData();
        for (AppFolder folder : reloadedFolders) {
            if (data.contains(folder)) {
                for (AppFolder old : appFoldersTree.getItems().collect(java.util.stream.Collectors.toList())) {
                    if (old.equals(folder)) {
                        old.setQuantity(folder.getQuantity());
                        old.setItemStyle(folder.getItemStyle());
                        appFoldersTree.getDataProvider().refreshItem(old);
                    }
                }
            }
        }
    }

    /** Reloads the app folders of the pane on each tick of its timer. */
    public static class AppFoldersUpdater implements Consumer<CubaTimer> {

        protected final CubaFoldersPane pane;

        public AppFoldersUpdater(CubaFoldersPane pane) {
            this.pane = pane;
        }

        @Override
        public void accept(CubaTimer timer) {
            pane.asyncReloadAppFolders();
        }
    }

    /** The context menu of a folders grid: a window of the actions for the folder clicked on. */
    public class FolderGridContextMenu<T extends Folder> {

        protected final Grid<T> grid;
        protected final VerticalLayout actions = new VerticalLayout();
        protected T folder;

        public FolderGridContextMenu(Grid<T> grid) {
            this.grid = grid;
            grid.addContextClickListener(this::onContextClick);
        }

        @SuppressWarnings("unchecked")
        protected void onContextClick(ContextClickEvent event) {
            folder = ((Grid.GridContextClickEvent<T>) event).getItem();
            if (folder == null) {
                return;
            }
            actions.removeAllComponents();
            addActions();
            if (actions.getComponentCount() > 0) {
                Window window = new Window(folder.getName(), actions);
                window.setModal(true);
                window.setPositionX(event.getClientX());
                window.setPositionY(event.getClientY());
                actions.forEach(c -> ((com.vaadin.ui.Button) c).addClickListener(e -> window.close()));
                getUI().addWindow(window);
            }
        }

        protected void addActions() {
        }
    }

    /** The context menu of the search folders: remove a folder of one's own. */
    public class SearchFolderGridContextMenu<T extends SearchFolder> extends FolderGridContextMenu<T> {

        public SearchFolderGridContextMenu(CubaTreeGrid<T> grid) {
            super(grid);
        }

        @Override
        protected void addActions() {
            // Only removal is offered in this stub. The framework's search folder menu offers
            // further actions, such as editing and copying a folder.
            if (isOwner(folder)) {
                addRemoveAction();
            }
        }

        public FolderGridContextMenu<T> addRemoveAction() {
            T target = folder;
            // The folder is removed as soon as the button is clicked. The framework's pane asks
            // the user to confirm the removal first.
            actions.addComponent(new com.vaadin.ui.Button(messages.getMainMessage("folders.removeFolderAction"), e -> {
                AppBeans.get(DataManager.class).remove(target);
                searchFoldersTree.getTreeData().removeItem(target);
                searchFoldersTree.getDataProvider().refreshAll();
                Notification.show(messages.getMainMessage("folders.folderRemoved"));
            }));
            return this;
        }

        protected boolean isOwner(SearchFolder folder) {
            return folder.getUser() != null
                    && folder.getUser().equals(userSessionSource.getUserSession().getUser());
        }
    }
}
