/*
 * Extends the base folders pane of the main screen with a docked mode, icon buttons that open
 * fixed screens, HTML folder captions with quantity badges, and voice commands for search folders.
 * After the base class loads or refreshes folders, postInitFolderPane creates and adds the button
 * layouts and styles the trees, and then dock reapplies the stored docked flag. Docking shows only
 * the vertical button strip, hides every other child and reports the new state through the
 * DockCallback. The undock button's icon signals when any app folder carries the "cardremind"
 * style. Each tree's height follows its row count through expand and collapse listeners.
 */
package com.telsaria.thesis.web.app.folder;

import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.app.folders.CubaFoldersPane;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaTimer;
import com.telsaria.cuba.web.widgets.CubaTree;
import com.telsaria.cuba.web.widgets.CubaTreeGrid;
import com.telsaria.cuba.web.widgets.CubaVerticalActionsLayout;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.app.mainwindow.ThesisAppMainWindow;
import com.telsaria.thesis.web.voice.SimpleVoiceCommandBody;
import com.telsaria.thesis.web.voice.VoiceCompanion;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.impl.SimpleVoiceAction;
import com.vaadin.event.CollapseEvent;
import com.vaadin.event.ContextClickEvent;
import com.vaadin.event.ExpandEvent;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Main screen folders pane
 *
 */
@SuppressWarnings("serial")
public class ThesisFoldersPane extends CubaFoldersPane {

    /**
     * Row height given to both folder trees in createAppFoldersPane and createSearchFoldersPane.
     */
    protected static final double FOLDERS_ROW_HEIGHT = 24d;

    /**
     * Must be set through setDockCallback before loadFolders or refreshFolders runs, because dock
     * calls it without a null check.
     */
    protected DockCallback dockCallback;

    /**
     * True when only the vertical button strip is visible. setDocked changes it without touching
     * the layout, so the next dock call applies it.
     */
    protected boolean docked;

    /**
     * Shown only when docked. dock matches it by identity against the pane's children.
     */
    protected BoxLayout verticalButtonsLayout;

    /**
     * Appended as the last child and, like every child except the vertical strip, shown only when
     * undocked.
     */
    protected BoxLayout horizontalButtonsLayout;

    protected VerticalLayout foldersMainLayout;

    /**
     * Dock button of the vertical strip, kept so that updateUndockButtonIcon can swap its icon.
     * Dock buttons added beside labels are not stored.
     */
    protected Button undockButton;

    /**
     * Read once per instance. setupUpdateTimer uses it to decide whether the base timer is set up.
     */
    protected ThesisConfig thesisConfig = ((Configuration) AppBeans.get("cuba_Configuration"))
            .getConfig(ThesisConfig.class);

    @Override
    protected void setupUpdateTimer() {
        // The base update timer is set up only when the close-inactive-session setting is off.
        if (!thesisConfig.getCloseInactiveSession()) {
            super.setupUpdateTimer();
        }
    }

    @Override
    protected Component createAppFoldersPane() {
        Component c = super.createAppFoldersPane();
        if (appFoldersTree != null) {
            // HTML mode is needed because formatFolderCaption returns span markup; it escapes the
            // folder text itself.
            appFoldersTree.setContentMode(ContentMode.HTML);
            appFoldersTree.setItemCaptionGenerator(folder -> formatFolderCaption(folder));

            appFoldersTree.setRowHeight(FOLDERS_ROW_HEIGHT);
        }
        return c;
    }

    @Override
    public void loadFolders() {
        // Order matters: the base builds the trees, postInitFolderPane then adds the button
        // layouts, and dock gives the newly added components the right visibility.
        super.loadFolders();

        postInitFolderPane();

        dock(docked);
    }

    @Override
    protected void updateFolders(List<AppFolder> reloadedFolders) {
        super.updateFolders(reloadedFolders);

        // Reloaded folders can change item styles, so the notify icon is recomputed here.
        if (appFoldersTree != null) {
            updateUndockButtonIcon();
        }
    }

    /**
     * Supplies the timer consumer that also refreshes main-window notifications and deadlines.
     */
    protected Consumer<CubaTimer> createAppFolderUpdater() {
        return new ThesisAppFoldersUpdater();
    }

    @Override
    protected <T extends Folder> void fillTree(CubaTree<T> tree, List<T> folders) {
        super.fillTree(tree, folders);

        // Only search folders get voice commands; other folder types are skipped.
        for (T folder : folders) {
            if (!(folder instanceof AbstractSearchFolder)) {
                continue;
            }
            registerFolderVoiceCommand(tree, folder);
        }
    }

    protected <T extends Folder> void registerFolderVoiceCommand(CubaTree<T> tree, T folder) {
        AbstractSearchFolder casted = (AbstractSearchFolder) folder;

        VoiceCompanion companion = VoiceCompanionsRepository.voiceCompanion(tree);
        // Opens a clickable folder. Otherwise, if the folder is expandable, the command toggles it
        // between expanded and collapsed; in any other case it does nothing.
        Consumer<SimpleVoiceCommandBody> folderAction = c -> {
            if (getItemClickable(folder)) {
                openFolder(casted);
            } else if (isItemExpandable(folder)) {
                if (tree.isExpanded(folder)) {
                    tree.collapse(folder);
                } else {
                    tree.expand(folder);
                }
            }
        };

        // The full command is the folder's ancestors' names plus its own. For example, "Overdue"
        // under "Tasks" gives "Tasks Overdue", while the brief command is just "Overdue".
        String fullFolderCommand = buildFolderVoiceCommand((AbstractSearchFolder) folder);
        String briefFolderCommand = ((AbstractSearchFolder) folder).getLocName();

        // the full path command takes precedence over the bare folder name
        companion.register(0, new SimpleVoiceAction(fullFolderCommand, folderAction));
        // Registered at a lower priority (-10 against 0), so the same folder action answers both
        // commands.
        companion.register(-10, new SimpleVoiceAction(briefFolderCommand, folderAction));
    }

    /**
     * Recurses up the parents, casting each one to AbstractSearchFolder, so every ancestor must be
     * a search folder. The names are joined with single spaces.
     */
    protected <T extends Folder> String buildFolderVoiceCommand(AbstractSearchFolder folder) {
        Folder parent = getFolderParent(folder);

        return (parent != null
                ? buildFolderVoiceCommand((AbstractSearchFolder) parent) + " "
                : "") + folder.getLocName();
    }

    @Override
    public void refreshFolders() {
        super.refreshFolders();

        postInitFolderPane();

        dock(docked);
    }

    protected void postInitFolderPane() {
        // Removes the pane's own margin so that the button layouts and trees sit flush.
        setMargin(false);

        horizontalButtonsLayout = createHorizontalButtonsLayout();
        verticalButtonsLayout = createVerticalButtonsLayout();
        // The vertical strip goes first (index 0) and the horizontal row last, around whatever the
        // base pane already holds.
        addComponent(WebComponentsHelper.unwrap(verticalButtonsLayout), 0);
        addComponent(WebComponentsHelper.unwrap(horizontalButtonsLayout));
        // The split panel takes all the free height when it exists.
        if (vertSplit != null) {
            setExpandRatio(vertSplit, 1);
        }

        if (appFoldersTree != null) {
            getAppFoldersTree().setStyleName("folders-main-screen");
            ((AbstractOrderedLayout) getAppFoldersTree().getParent()).getComponent(0)
                    .addStyleName("thesis-main-screen-margin");
            ((AbstractOrderedLayout) getAppFoldersTree().getParent()).setSpacing(false);
            appFoldersLabel.addStyleName("thesis-folderspane-caption");
        }

        if (searchFoldersTree != null) {
            getSearchFoldersTree().setStyleName("folders-main-screen");
            // In the search tree's parent, the styled child is index 0 when the app tree exists
            // and index 1 otherwise.
            if (appFoldersTree != null) {
                ((AbstractOrderedLayout) getSearchFoldersTree().getParent()).getComponent(0)
                        .addStyleName("thesis-main-screen-margin");
            } else {
                ((AbstractOrderedLayout) getSearchFoldersTree().getParent()).getComponent(1)
                        .addStyleName("thesis-main-screen-margin");
            }
            searchFoldersLabel.addStyleName("thesis-folderspane-caption");
            ((AbstractOrderedLayout) getSearchFoldersTree().getParent()).setSpacing(false);
        }

        // cardNotifyNeeded reads only the app tree, so the icon is refreshed only when that tree
        // exists.
        if (appFoldersTree != null) {
            updateUndockButtonIcon();
        }
    }

    protected void updateUndockButtonIcon() {
        // Called while the vertical strip is built and again on folder updates. It does nothing
        // before undockButton exists.
        if (undockButton == null) {
            return;
        }

        // Any app folder item styled "cardremind" switches the button to the notify icon.
        if (cardNotifyNeeded()) {
            undockButton.setIcon("icons/undock-folders-pane-notify.png");
        } else {
            undockButton.setIcon("icons/undock-folders-pane.png");
        }
    }

    protected Button createOpenHistoryButton() {
        // History opens as a dialog; the other three screens open in a new tab.
        return createOpenScreenButton("openHistory", "historyMsg", "icons/journal-main-screen.png",
                "sec$ScreenHistory.browse", WindowManager.OpenType.DIALOG);
    }

    protected Button createOpenImportantButton() {
        return createOpenScreenButton("openImportant", "importantMsg", "icons/ico-star-active-main-screen.png",
                "thesis$ImportantCards", WindowManager.OpenType.NEW_TAB);
    }

    protected Button createOpenCalendarButton() {
        return createOpenScreenButton("openCalendar", "calendarMsg", "icons/calendar-main-screen.png",
                "thesis$Calendar", WindowManager.OpenType.NEW_TAB);
    }

    protected Button createOpenDiagramReportsButton() {
        return createOpenScreenButton("openDiagramReports", "diagramReportsMsg", "icons/diagrams-main-screen.png",
                "thesis$DiagramReports", WindowManager.OpenType.NEW_TAB);
    }

    protected BoxLayout createVerticalButtonsLayout() {
        // A 50px-wide strip holding the dock button plus new instances of the same four screen
        // buttons used in the horizontal row.
        BoxLayout buttonsBox = (BoxLayout) AppBeans.get(ComponentsFactory.class).createComponent(VBoxLayout.class);
        buttonsBox.setMargin(true);
        buttonsBox.setWidth("50px");
        buttonsBox.setStyleName("thesis-folders-pane-vertical-buttons");

        undockButton = createDockButton();
        // Called right after assignment, so the icon set by createDockButton is replaced at once
        // when a notification is pending.
        updateUndockButtonIcon();
        buttonsBox.add(undockButton);
        buttonsBox.add(createOpenCalendarButton());
        buttonsBox.add(createOpenImportantButton());
        buttonsBox.add(createOpenHistoryButton());
        buttonsBox.add(createOpenDiagramReportsButton());

        return buttonsBox;
    }

    protected boolean cardNotifyNeeded() {
        // With no app tree there is nothing to inspect, so no notification is shown.
        if (appFoldersTree == null) {
            return false;
        } else {
            return appFoldersTree.getItems()
                    .anyMatch(folder -> "cardremind".equals(folder.getItemStyle()));
        }
    }

    protected BoxLayout createHorizontalButtonsLayout() {
        // Full-width row of the four screen buttons, aligned bottom-left and shown only when
        // undocked.
        BoxLayout buttonsBox = (BoxLayout) AppBeans.get(ComponentsFactory.class).createComponent(HBoxLayout.class);
        buttonsBox.setMargin(true);
        buttonsBox.setWidth("100%");
        buttonsBox.setStyleName("thesis-top-separator");
        buttonsBox.setAlignment(com.telsaria.cuba.gui.components.Component.Alignment.BOTTOM_LEFT);

        buttonsBox.add(createOpenCalendarButton());

        buttonsBox.add(createOpenImportantButton());

        buttonsBox.add(createOpenHistoryButton());

        buttonsBox.add(createOpenDiagramReportsButton());

        return buttonsBox;
    }

    protected Button createOpenScreenButton(String buttonId, String buttonCaption, String iconPath,
                                            String openScreenId, WindowManager.OpenType openType) {
        Button button = AppBeans.get(ComponentsFactory.class).createComponent(Button.class);
        button.setId(buttonId);
        // The caption argument is a message key resolved against ThesisAppUI. It becomes the
        // tooltip, while the visible caption stays empty so the button shows only its icon.
        button.setDescription(messages.getMessage(ThesisAppUI.class, buttonCaption));
        button.setCaption("");
        button.setStyleName("thesis-main");
        WebComponentsHelper.unwrap(button).addStyleName("thesis-icon-only");
        button.setIcon(iconPath);
        button.setHeight("25px");
        button.setWidth("100%");

        button.setAction(new AbstractAction(buttonId) {
            @Override
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                // Each click looks up the screen by id and opens it with the given open type and a
                // new empty parameter map.
                App.getInstance().getWindowManager().openWindow(
                        AppBeans.get(WindowConfig.class).getWindowInfo(openScreenId),
                        openType,
                        new HashMap()
                );
            }
        });

        return button;
    }

    protected void createFoldersPaneLayout(Component appFoldersPane, Component searchFoldersPane) {
        // When both panes exist, the app tree, the search pane and their labels are stacked in one
        // vertical layout inside a full-size Panel that takes all the expand ratio. Only the app
        // label gets a dock button in that case.
        if (appFoldersPane != null && searchFoldersPane != null) {
            foldersMainLayout = new VerticalLayout();
            Panel foldersPanel = new Panel(foldersMainLayout);
            foldersPanel.setSizeFull();
            if (appFoldersLabel != null) {
                addFoldersLabel(foldersMainLayout, appFoldersLabel, true);
            }
            foldersMainLayout.setMargin(false);
            foldersMainLayout.addComponent(appFoldersTree);

            if (searchFoldersLabel != null) {
                searchFoldersLabel.addStyleName("top-padding-5px");
                addFoldersLabel(foldersMainLayout, searchFoldersLabel);
            }
            foldersMainLayout.addComponent(searchFoldersPane);

            addComponent(foldersPanel);
            setExpandRatio(foldersPanel, 1);
        } else {
            // Otherwise, each existing pane is added directly with expand ratio 1, and each label
            // gets a dock button.
            if (appFoldersPane != null) {
                if (appFoldersLabel != null) {
                    addFoldersLabel(this, appFoldersLabel, true);
                }
                addComponent(appFoldersPane);
                setExpandRatio(appFoldersPane, 1);
            }
            if (searchFoldersPane != null) {
                if (searchFoldersLabel != null) {
                    addFoldersLabel(this, searchFoldersLabel, true);
                }
                addComponent(searchFoldersPane);
                setExpandRatio(searchFoldersPane, 1);
            }
        }

        // Height binding runs after the trees are placed; a null tree is ignored.
        bindHeightToRows(appFoldersTree);
        bindHeightToRows(searchFoldersTree);
    }

    private void bindHeightToRows(CubaTree<?> tree) {
        if (tree == null) {
            return;
        }

        refreshHeightByRows(tree);
        // Expanding or collapsing changes the row count, so both listeners recompute the height.
        tree.addCollapseListener((CollapseEvent.CollapseListener) event -> refreshHeightByRows(tree));
        tree.addExpandListener((ExpandEvent.ExpandListener) event -> refreshHeightByRows(tree));
    }

    private void refreshHeightByRows(CubaTree<?> tree) {
        // An empty data provider leaves the height unchanged; Vaadin's setHeightByRows rejects
        // counts below one.
        if (tree.getCompositionRoot().getDataCommunicator().getDataProviderSize() <= 0) {
            return;
        }

        // Sizes the grid to exactly the count its data communicator reports, so the tree itself
        // needs no inner scrolling.
        tree.getCompositionRoot().setHeightByRows(tree.getCompositionRoot().getDataCommunicator().getDataProviderSize());
    }

    protected Component addFoldersLabel(AbstractLayout layout, Label label, boolean withDockButton) {
        Component c = super.addFoldersLabel(layout, label);
        // The dock button is added only when the base returned a HorizontalLayout. Giving the
        // label expand ratio 1 pushes the button to the right.
        if (withDockButton) {
            if (c instanceof HorizontalLayout) {
                HorizontalLayout labelLayout = (HorizontalLayout) c;
                Button dockButton = createDockButton();
                dockButton.setAlignment(com.telsaria.cuba.gui.components.Component.Alignment.BOTTOM_RIGHT);
                labelLayout.addComponent(WebComponentsHelper.unwrap(dockButton));
                labelLayout.setExpandRatio(label, 1);
            }
        }
        return c;
    }

    protected <T extends Folder> String formatFolderCaption(T folder) {
        // The escaped technical name is used only as a cuba-id attribute in test mode; the visible
        // text is the escaped localized name.
        String name = StringEscapeUtils.escapeHtml(folder.getName());
        if (folder instanceof AppFolder) {
            AppFolder appFolder = (AppFolder) folder;
            String locName = StringEscapeUtils.escapeHtml(appFolder.getLocName());
            // A null or zero quantity shows the plain name. For quantity 5 and name "Inbox", the
            // caption is a qty span containing 5 followed by a name span containing "Inbox ".
            if (appFolder.getQuantity() == null || appFolder.getQuantity() == 0) {
                return AppUI.getCurrent().isTestMode() ?
                        String.format("<span cuba-id=\"%s\">%s</span>", name, locName) : locName;
            } else {
                return String.format("<span class=\"app-folder-qty\">%d</span>" +
                                "<span class=\"app-folder-name\"%s>%s </span > ",
                        appFolder.getQuantity(),
                        AppUI.getCurrent().isTestMode() ? " cuba-id=\"" + name + "\"" : "",
                        locName
                );
            }
        } else {
            // Folders other than app folders show their escaped caption instead of a localized
            // name.
            String caption = StringEscapeUtils.escapeHtml(folder.getCaption());

            return AppUI.getCurrent().isTestMode() ?
                    String.format("<span cuba-id=\"%s\">%s</span>", name, caption) : caption;
        }
    }

    protected Button createDockButton() {
        Button button = AppBeans.get(ComponentsFactory.class).createComponent(Button.class);

        // Default icon. For the strip's button, updateUndockButtonIcon replaces it right away.
        button.setIcon("icons/dock-folders-pane.png");
        button.setStyleName("thesis-icon-only");
        button.setDescription(messages.getMessage(ThesisAppUI.class, "docFolderMsg"));
        WebComponentsHelper.unwrap(button).addStyleName("thesis-folders-pane-dock-button");

        button.setAction(new AbstractAction("dockAction") {
            @Override
            public String getCaption() {
                // An empty caption keeps the button icon-only even though the action has an id.
                return "";
            }

            @Override
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                toggleDock();
            }
        });

        return button;
    }

    protected void toggleDock() {
        // Flips the current mode through dock, so the visibility, the callback and the flag stay
        // in step.
        dock(!docked);
    }

    public void dock(boolean docked) {
        // Walks only direct children. For docked=true, the vertical strip becomes visible and
        // every other child is hidden; for false, the reverse.
        Iterator<Component> it = iterator();
        CubaVerticalActionsLayout vButtonsLayout =
                (CubaVerticalActionsLayout) WebComponentsHelper.unwrap(verticalButtonsLayout);
        while (it.hasNext()) {
            Component c = it.next();
            if (c != vButtonsLayout) {
                c.setVisible(!docked);
            } else {
                c.setVisible(docked);
            }
        }

        // The callback sees the new value before the field is updated, so isDocked still returns
        // the old state during the call.
        dockCallback.dock(docked);

        this.docked = docked;
    }

    public boolean isDocked() {
        return docked;
    }

    public void setDocked(boolean docked) {
        // Only stores the flag; the layout changes on the next loadFolders, refreshFolders or
        // toggle.
        this.docked = docked;
    }

    public void setDockCallback(DockCallback dockCallback) {
        this.dockCallback = dockCallback;
    }

    @Override
    protected Component createSearchFoldersPane() {
        Component c = super.createSearchFoldersPane();

        if (searchFoldersTree != null) {
            // Same caption generator, HTML mode and row height as the app tree, so both trees
            // render alike.
            searchFoldersTree.setItemCaptionGenerator(folder -> formatFolderCaption(folder));
            searchFoldersTree.setContentMode(ContentMode.HTML);

            searchFoldersTree.setRowHeight(FOLDERS_ROW_HEIGHT);
        }

        return c;
    }

    protected void initSearchFoldersContextMenu() {
        // Replaces the base context menu of the search tree's grid with the subclass below.
        new ThesisSearchFolderGridContextMenu<>(searchFoldersTree.getCompositionRoot());
    }

    /**
     * Runs on each update-timer tick: the base update first, then the main-window refreshes.
     */
    public class ThesisAppFoldersUpdater extends CubaFoldersPane.AppFoldersUpdater {
        public ThesisAppFoldersUpdater() {
            super(ThesisFoldersPane.this);
        }

        @Override
        public void accept(CubaTimer cubaTimer) {
            super.accept(cubaTimer);
            ThesisAppMainWindow mainWindow = DocflowApp.getInstance().getMainWindow();
            // Notifications and card deadlines are refreshed only when the main window has no
            // window manager or no open windows.
            if (mainWindow.getWindowManager() == null || CollectionUtils.isEmpty(mainWindow.getWindowManager().getOpenWindows())) {
                mainWindow.refreshNotifications();
                mainWindow.refreshCardDeadlines();
            }
        }
    }

    private class ThesisSearchFolderGridContextMenu<T extends SearchFolder>
            extends CubaFoldersPane.SearchFolderGridContextMenu<T> {
        /**
         * Grid item under the context click. It is set before the base builds the menu so that
         * addRemoveAction can read it, and cleared in finally even if the build throws.
         */
        private T clickedItem;

        public ThesisSearchFolderGridContextMenu(CubaTreeGrid<T> compositionRoot) {
            super(compositionRoot);
        }

        @Override
        protected void onContextClick(ContextClickEvent event) {
            clickedItem = (T) ((Grid.GridContextClickEvent) event).getItem();

            try {
                super.onContextClick(event);
            } finally {
                clickedItem = null;
            }
        }

        @Override
        public FolderGridContextMenu<T> addRemoveAction() {
            // Folders whose name starts with "SearchFolder" get no remove action. This reads
            // clickedItem, so it is only meaningful during onContextClick.
            if (clickedItem.getName().startsWith("SearchFolder")) {
                return this;
            }

            return super.addRemoveAction();
        }

        @Override
        protected boolean isOwner(SearchFolder folder) {
            // Widens ownership: a folder also counts as owned when its user equals the session's
            // current or substituted user.
            return super.isOwner(folder) ||
                    userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(folder.getUser());
        }
    }

    /**
     * Lets the owner of the pane react to docking, for example by resizing the container around
     * it.
     */
    public interface DockCallback {
        void dock(boolean docked);
    }
}
