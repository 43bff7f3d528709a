/*
 * Builds and runs the web client's main application window: init restores per-user split
 * positions, styles the start screen, sets up the logo, wallpaper, small calendar, deadline list,
 * card-creation buttons, Alt+H history shortcut, folders-pane docking and an optional assistant
 * timer, then fills in the welcome greeting. saveSettings writes the split positions back through
 * UserSettingService under the same keys ("notificationsPanelState", "foldersPaneState",
 * "foldersPaneDocked") that init reads them from. A work-area state listener refreshes the
 * calendar, deadlines and notifications whenever the work area returns to its initial layout.
 * Shortcuts registered through this window are tracked in a set and all removed when the screen
 * detaches, and public reload/refresh methods let other code update single widgets.
 */
package com.telsaria.thesis.web.app.mainwindow;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.gui.components.FlowBoxLayout;
import com.telsaria.cuba.gui.components.KeyCombination;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.RootWindow;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.gui.components.mainwindow.NewWindowButton;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.Subscribe;
import com.telsaria.cuba.gui.theme.ThemeConstants;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.ScreenHistoryEntity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.WebConfig;
import com.telsaria.cuba.web.app.folders.CubaFoldersPane;
import com.telsaria.cuba.web.app.mainwindow.AppMainWindow;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaHistoryControl;
import com.telsaria.cuba.web.widgets.CubaHorizontalSplitPanel;
import com.telsaria.cuba.web.widgets.CubaImage;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.gui.components.NotificationPanelComponent;
import com.telsaria.thesis.gui.components.ThesisLogoutButton;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.app.GlobalShortcutRegistrar;
import com.telsaria.thesis.web.app.ThesisUserSettingsTools;
import com.telsaria.thesis.web.app.folder.ThesisFoldersPane;
import com.telsaria.thesis.web.gui.components.ThesisWebAppWorkArea;
import com.telsaria.thesis.web.gui.components.ThesisWebRowsCount;
import com.telsaria.thesis.web.gui.components.ThesisWebUserIndicator;
import com.telsaria.thesis.web.gui.components.WebCardDeadlineComponent;
import com.telsaria.thesis.web.gui.components.calendar.WebSmallCalendar;
import com.telsaria.thesis.web.sys.ThesisLinkHandler;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.calendar.datasource.CalendarDatasource;
import com.telsaria.thesis.web.ui.common.CommonDocCreatorCloseListener;
import com.telsaria.thesis.web.ui.common.DocCreatorWindow;
import com.telsaria.thesis.web.ui.tools.AssistantIntegrationTools;
import com.telsaria.thesis.web.ui.tools.DocumentTools;
import com.telsaria.thesis.web.voice.SimpleVoiceCommandBody;
import com.telsaria.thesis.web.voice.StandardActionNamesRepository;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.telsaria.thesis.web.voice.impl.SimpleVoiceAction;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.Registration;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.v7.ui.components.calendar.CalendarComponentEvents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts as the browser history-back handler, so a back action closes the topmost dialog or else the
 * current tab, and as the registrar for UI-wide shortcuts whose lifetime is tied to this window.
 */
public class ThesisAppMainWindow extends AppMainWindow implements CubaHistoryControl.HistoryBackHandler,
        GlobalShortcutRegistrar {

    /**
     * Written to only by reloadFoldersPane, when no folders pane exists.
     */
    private static Log log = LogFactory.getLog(ThesisAppMainWindow.class);

    @Inject
    protected UserSettingService userSettingService;
    @Inject
    protected ThemeConstants themeConstants;
    @Inject
    protected BoxLayout mainVbox;
    @Inject
    protected SplitPanel notificationSplit;
    @Inject
    protected NotificationPanelComponent notifications;
    @Inject
    protected BoxLayout mainLayout;
    @Inject
    protected Embedded embedded;
    @Inject
    protected BoxLayout headerHBox;
    @Inject
    protected WebSmallCalendar calendar;
    @Inject
    protected BoxLayout buttonsVbox;
    @Inject
    protected Label<String> helloLabel;
    @Inject
    protected FlowBoxLayout buttonsLayout;
    @Inject
    protected Button taskButton;
    @Inject
    protected Button documentButton;
    @Inject
    protected Button contractButton;
    @Inject
    protected Button meetingButton;
    @Inject
    protected WebCardDeadlineComponent cardDeadline;
    @Inject
    protected NewWindowButton newWindowButton;
    @Inject
    protected ThesisLogoutButton logoutButton;
    @Inject
    protected UserSession userSession;
    @Inject
    protected AssistantIntegrationTools assistantIntegrationTools;
    @Inject
    protected ComponentsFactory componentsFactory;
    @Inject
    protected WindowConfig windowConfig;
    @Inject
    protected DataService dataService;
    @Inject
    protected Configuration configuration;

    /**
     * Each entry is the raw UI registration; it leaves the set either through the handle returned
     * by registerGlobalShortcut or all at once in removeAllGlobalShortcuts on detach.
     */
    protected Set<Registration> globalShortcutRegistrations = new HashSet<>();

    @Override
    public void init(Map<String, Object> params) {
        // The window is published to DocflowApp before the parent initialization runs, not after
        // it.
        DocflowApp.getInstance().setMainWindow(this);

        super.init(params);

        // The stored value is applied as a percentage of the split, 80 when nothing has been
        // saved; only the unwrapped Vaadin split panel takes a position with a unit.
        AbstractSplitPanel webNotificationSplit = (AbstractSplitPanel) WebComponentsHelper.unwrap(notificationSplit);
        webNotificationSplit.setSplitPosition(loadNotificationsPanelState(), Sizeable.Unit.PERCENTAGE);

        initStyles();

        // initLogo runs before initWallpaper, and both set the same embedded component: a
        // non-default wallpaper replaces the source the logo step set, and the default wallpaper
        // hides the component.
        initLogo();

        initWallpaper();

        initCalendar();

        cardDeadline.init();

        initCreateCardButtons();

        initCardHistoryAction();

        initFoldersPanePanelState();

        initAssistantWebSocketSynchTask();

        User user = userSession.getCurrentOrSubstitutedUser();
        // Greeting name falls back in order: first name and middle name joined by a space, then
        // first name alone, then the user's name, then the login; if all are null the label is
        // left unchanged.
        if (user.getFirstName() != null && user.getMiddleName() != null) {
            helloLabel.setValue(messages.formatMainMessage("thesisWelcomeWithUserName",
                    user.getFirstName() + " " + user.getMiddleName()));
        } else if (user.getFirstName() != null) {
            helloLabel.setValue(messages.formatMainMessage("thesisWelcomeWithUserName",
                    user.getFirstName()));
        } else if (user.getName() != null) {
            helloLabel.setValue(messages.formatMainMessage("thesisWelcomeWithUserName",
                    user.getName()));
        } else if (user.getLogin() != null) {
            helloLabel.setValue(messages.formatMainMessage("thesisWelcomeWithUserName",
                    user.getLogin()));
        }

        // Without a component named "workArea" no refresh listener is attached, and the
        // start-screen widgets are then refreshed only by explicit calls.
        ThesisWebAppWorkArea thesisWebAppWorkArea = (ThesisWebAppWorkArea) getComponent("workArea");
        if (thesisWebAppWorkArea != null) {
            thesisWebAppWorkArea.addStateChangeListener(
                stateChangeEvent -> {
                    // INITIAL_LAYOUT is the work area's start-screen state, so the calendar,
                    // deadline list and notification range are reloaded each time it is shown
                    // again.
                    if (stateChangeEvent.getState().equals(AppWorkArea.State.INITIAL_LAYOUT)) {
                        reloadCalendarEvents();
                        reloadCardDeadlineComponent();
                        getNotificationPanel().updateNotificationRange();
                    }
                });
        }
    }

    /**
     * Runs only when the assistant web socket is enabled; the timer fires every 500 ms and keeps
     * repeating, each tick looking up AssistantIntegrationTools afresh and calling
     * initCurrentUserSessionAssistantID.
     */
    protected void initAssistantWebSocketSynchTask() {
        if (assistantIntegrationTools.isWebSocketEnabled()) {
            Timer timer = AppBeans.get(ComponentsFactory.class).createTimer();
            timer.addActionListener(timerEvent ->
                    AppBeans.get(AssistantIntegrationTools.class).initCurrentUserSessionAssistantID());

            timer.setRepeating(true);
            timer.setDelay(500);
            timer.start();
            // addTimer attaches the timer to this window, so it runs alongside the window rather
            // than as a free-standing component.
            addTimer(timer);
        }
    }

    protected void initLogo() {
        // A result equal to the key itself is treated as "no logo message defined", in which case
        // neither the click handler nor the image source is set.
        String logoImagePath = messages.getMainMessage("application.logoImage");
        if (!"application.logoImage".equals(logoImagePath)) {
            CubaImage vLogoImage = (CubaImage) WebComponentsHelper.unwrap(logoImage);
            // Clicking the logo closes every open window, saving them first; the intersection cast
            // with Serializable lets the lambda be serialized with the Vaadin session.
            vLogoImage.addClickListener(
                    (MouseEvents.ClickListener & Serializable) event ->
                            getWindowManager().closeAllWindowsWithSaving());
            embedded.setSource(logoImagePath);
        }

        // The voice command is registered whether or not a logo is configured.
        registerVoiceLogoAction();
    }

    protected void registerVoiceLogoAction() {
        // Every phrase from the repository's close-all list becomes its own voice action, each
        // registered with a first argument of 0 and each closing all windows with saving.
        for (String closeAllAction : StandardActionNamesRepository.getInstance().getCloseAllActionNames()) {
            VoiceControlManager.getInstance().getActionsRegistry().register(
                    0,
                    new SimpleVoiceAction(
                            closeAllAction,
                            (SimpleVoiceCommandBody commandBody) -> getWindowManager().closeAllWindowsWithSaving()));
        }
    }

    /**
     * Restores the folders-pane width and docked flag; with no stored width 225 pixels is used,
     * and Boolean.parseBoolean of a missing setting gives false, so the pane starts undocked.
     */
    private void initFoldersPanePanelState() {
        UserSettingService uss = AppBeans.get(UserSettingService.NAME);
        String splitPosition = uss.loadSetting(ClientType.WEB, "foldersPaneState");
        if (splitPosition == null) {
            splitPosition = "225";
        }

        ThesisFoldersPane thesisFoldersPane = (ThesisFoldersPane) WebComponentsHelper.unwrap(foldersPane);
        CubaHorizontalSplitPanel vSplitPanel = (CubaHorizontalSplitPanel)WebComponentsHelper.unwrap(foldersSplit);
        vSplitPanel.addStyleName("thesis-folders-pane-horizontal-split");
        // The callback is seeded with the stored width, which is what a first undock restores when
        // the pane starts docked.
        thesisFoldersPane.setDockCallback(new FoldersPaneDockCallback(Float.parseFloat(splitPosition)));
        // The split panel's own docking is switched off and docking goes through the folders pane
        // and its callback instead.
        vSplitPanel.setDockable(false);

        boolean foldersPaneDocked = Boolean.parseBoolean(
                uss.loadSetting(ClientType.WEB, "foldersPaneDocked"));
        // set minimal width of split panel depending upon docking state
        setFoldersPaneMinimalWidth(foldersPaneDocked);
        thesisFoldersPane.setDocked(foldersPaneDocked);
        // When docked, the stored width is not applied now; the split is only locked and keeps
        // whatever width the layout gives it.
        if (!foldersPaneDocked) {
            vSplitPanel.setSplitPosition(Float.parseFloat(splitPosition), Sizeable.Unit.PIXELS);
        }
        vSplitPanel.setLocked(foldersPaneDocked);
    }

    /**
     * A position of 0 is stored as 225, so the next init never restores a zero width;
     * String.valueOf gives text like "225.0", which Float.parseFloat reads back.
     */
    private void saveFoldersPaneState(float state) {
        if (state == 0)
            state = 225f;
        UserSettingService uss = AppBeans.get(UserSettingService.NAME);
        // The position is whatever the split holds at save time; while docked this is the docked
        // width, and that is what the next init hands to the dock callback.
        uss.saveSetting(ClientType.WEB, "foldersPaneState", String.valueOf(state));

        ThesisFoldersPane thesisFoldersPane = (ThesisFoldersPane) WebComponentsHelper.unwrap(foldersPane);
        uss.saveSetting(ClientType.WEB, "foldersPaneDocked",
                Boolean.toString((thesisFoldersPane.isDocked())));
    }

    /**
     * Alt+H is added to the UI's action manager, so it reopens the newest screen-history entry
     * from anywhere in the UI.
     */
    protected void initCardHistoryAction() {
        ThesisAppUI.getCurrent().getActionManager().addAction(
                new OpenDocFromHistoryListener(new KeyCombination(
                        KeyCombination.Key.H, new KeyCombination.Modifier[] { KeyCombination.Modifier.ALT })));
    }

    private void initStyles() {
        logoutButton.setIcon("icons/exit.png");
        newWindowButton.setIcon("icons/new_window.png");

        foldersPane.setStyleName("thesis-gray-layout");
        mainVbox.setStyleName("thesis-white-layout");
        buttonsVbox.setStyleName("thesis-start-screen-toplayout");
    }

    /**
     * Missing setting gives 80 percent; a stored value that is not a number makes Float.valueOf
     * throw NumberFormatException.
     */
    protected float loadNotificationsPanelState() {
        UserSettingService uss = AppBeans.get(UserSettingService.NAME);
        String s = uss.loadSetting(ClientType.WEB, "notificationsPanelState");
        if (s == null) {
            s= "80";
        }
        return Float.valueOf(s);
    }

    protected void saveNotificationsPanelState(float position) {
        // A zero position is stored as 80, the same value used when nothing is stored.
        if (position == 0)
            position = 80;
        UserSettingService uss = AppBeans.get(UserSettingService.NAME);
        uss.saveSetting(ClientType.WEB, "notificationsPanelState", String.valueOf(position));
    }

    /**
     * The wallpaper id comes from the settings of the substituted user when there is one;
     * "default" hides the embedded component entirely.
     */
    protected void initWallpaper() {
        ThesisUserSettingsTools userSettingsTools = (ThesisUserSettingsTools) AppBeans.get("cuba_UserSettingsTools");
        String wallpaperId = userSettingsTools.loadAppWindowWallpaperBySubstituted();

        if (!"default".equals(wallpaperId)) {
            // The Vaadin component's size is reset to undefined, then made full and forced to 100%
            // width so the image stretches across the layout.
            com.vaadin.ui.Embedded wallpaper = (com.vaadin.ui.Embedded) WebComponentsHelper.unwrap(embedded);
            wallpaper.setSizeUndefined();
            wallpaper.setSizeFull();
            wallpaper.setWidth("100%");

            // The image URL is built from the application location without query parameters plus
            // "dispatch/wallpaper/" and the id.
            String src = ControllerUtils.getLocationWithoutParams() + "dispatch/wallpaper/" + wallpaperId;
            embedded.setSource(src);
            embedded.setType(Embedded.Type.IMAGE);
            // The deadline rows are made transparent only when a wallpaper image is shown.
            cardDeadline.setRowLayoutTransparent(true);
        } else {
            embedded.setVisible(false);
        }
    }

    /**
     * Year buttons are turned off before calendar.init, and the datasource is attached before the
     * first event load, which needs it.
     */
    protected void initCalendar() {
        calendar.setHaveYearButtons(false);
        calendar.init();
        CalendarDatasource calendarDatasource = new CalendarDatasource();
        calendar.setCalendarViewDatasource(calendarDatasource);
        reloadCalendarEvents();

        WebComponentsHelper.unwrap(calendar).addStyleName("thesis-calendar-start-screen");
        WebComponentsHelper.unwrap(calendar).addStyleName("thesis-float-calendar-start-screen");

        calendar.getCalendar().setHandler((CalendarComponentEvents.RangeSelectHandler & Serializable) rangeSelectEvent -> {
            Map<String, Object> params = new HashMap<>();
            // 1000*60*60*24*14 is fourteen days in milliseconds, 1,209,600,000, which still fits
            // in an int. A three-day selection passes its own start and end; a twenty-day one
            // passes the calendar component's own start and end dates.
            if (Math.abs(rangeSelectEvent.getStart().getTime() - rangeSelectEvent.getEnd().getTime()) > 1000 * 60 * 60 * 24 * 14) {
                params.put("startDate", rangeSelectEvent.getComponent().getStartDate());
                params.put("endDate", rangeSelectEvent.getComponent().getEndDate());
            } else {
                params.put("startDate", rangeSelectEvent.getStart());
                params.put("endDate", rangeSelectEvent.getEnd());
            }

            WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo("thesis$Calendar");
            // Both handlers open the "thesis$Calendar" screen in a new tab with startDate and
            // endDate parameters.
            App.getInstance().getWindowManager().openWindow(windowInfo, WindowManager.OpenType.NEW_TAB, params);
        });

        // A single-day click passes the same date as both startDate and endDate.
        calendar.getCalendar().setHandler((CalendarComponentEvents.DateClickHandler & Serializable) dateClickEvent -> {
            Map<String, Object> params = new HashMap<>();
            params.put("startDate", dateClickEvent.getDate());
            params.put("endDate", dateClickEvent.getDate());

            WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo("thesis$Calendar");
            App.getInstance().getWindowManager().openWindow(windowInfo, WindowManager.OpenType.NEW_TAB, params);
        });
    }

    /**
     * Each button is shown only when the session allows both create and read on its entity and the
     * matching overridable hook returns true.
     */
    protected void initCreateCardButtons() {
        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();

        boolean taskVisible = userSession.isPermitted(PermissionType.ENTITY_OP, "tm$Task:create") &&
                userSession.isPermitted(PermissionType.ENTITY_OP, "tm$Task:read") &&
                isCreateTaskButtonVisible();
        taskButton.setVisible(taskVisible);

        boolean docVisible = userSession.isPermitted(PermissionType.ENTITY_OP, "df$SimpleDoc:create") &&
                userSession.isPermitted(PermissionType.ENTITY_OP, "df$SimpleDoc:read") &&
                isCreateDocumentButtonVisible();
        documentButton.setVisible(docVisible);

        boolean contractVisible = userSession.isPermitted(PermissionType.ENTITY_OP, "df$Contract:create") &&
                userSession.isPermitted(PermissionType.ENTITY_OP, "df$Contract:read") &&
                isCreateContractButtonVisible();
        contractButton.setVisible(contractVisible);

        boolean meetingVisible = userSession.isPermitted(PermissionType.ENTITY_OP, "df$MeetingDoc:create") &&
                userSession.isPermitted(PermissionType.ENTITY_OP, "df$MeetingDoc:read") &&
                isCreateMeetingButtonVisible();
        meetingButton.setVisible(meetingVisible);

        // When the configured width is set, all four buttons get it in pixels, whether visible or
        // not; when it is null they keep their layout width.
        ThesisConfig thesisConfig = configuration.getConfig(ThesisConfig.class);
        if (thesisConfig.getCreateCardIconsWidth() != null) {
            String width = thesisConfig.getCreateCardIconsWidth() + "px";
            taskButton.setWidth(width);
            documentButton.setWidth(width);
            contractButton.setWidth(width);
            meetingButton.setWidth(width);
        }
    }
    // hooks for project-specific logic
    protected boolean isCreateTaskButtonVisible() { return true; }
    protected boolean isCreateDocumentButtonVisible() { return true; }
    protected boolean isCreateContractButtonVisible() { return true; }
    protected boolean isCreateMeetingButtonVisible() { return true; }

    /**
     * Opens the task editor in a new tab on a newly created, unsaved Task instance.
     */
    public void newTask() {
        String screenId = "tm$Task.edit";
        WindowInfo windowInfo = windowConfig.getWindowInfo(screenId);
        getWindowManager().openEditor(
                windowInfo,
                AppBeans.get(Metadata.class).create(Task.class),
                WindowManager.OpenType.NEW_TAB);
    }

    /**
     * Asks DocumentTools for a creator window for the "df$Contract" type with IS_FIRST_START
     * false, then attaches a close listener given NEW_TAB and a null third argument.
     */
    public void newContract() {
        Map<String, Object> params = new HashMap<>();
        ThesisScreenParameters.DOC_TYPE.set(params, "df$Contract");
        ThesisScreenParameters.IS_FIRST_START.set(params, false);

        DocCreatorWindow docCreator = AppBeans.get(DocumentTools.class).createDocEditorOrDocCreator(params);
        docCreator.addListener(new CommonDocCreatorCloseListener(docCreator, WindowManager.OpenType.NEW_TAB, null));
    }

    /**
     * Same flow as newContract with the "df$MeetingDoc" type.
     */
    public void newMeeting() {
        Map<String, Object> params = new HashMap<>();
        ThesisScreenParameters.DOC_TYPE.set(params, "df$MeetingDoc");
        ThesisScreenParameters.IS_FIRST_START.set(params, false);

        DocCreatorWindow docCreator = AppBeans.get(DocumentTools.class).createDocEditorOrDocCreator(params);
        docCreator.addListener(new CommonDocCreatorCloseListener(docCreator, WindowManager.OpenType.NEW_TAB, null));
    }

    /**
     * Same flow as newContract with the "df$SimpleDoc" type.
     */
    public void newDocument() {
        Map<String, Object> params = new HashMap<>();
        ThesisScreenParameters.DOC_TYPE.set(params, "df$SimpleDoc");
        ThesisScreenParameters.IS_FIRST_START.set(params, false);

        DocCreatorWindow creator = AppBeans.get(DocumentTools.class).createDocEditorOrDocCreator(params);
        creator.addListener(new CommonDocCreatorCloseListener(creator, WindowManager.OpenType.NEW_TAB, null));
    }

    /**
     * Split positions are written before super.saveSettings; the notifications split and the
     * folders pane's own position are saved only when the notifications split exists, the folders
     * split state always.
     */
    @Override
    public void saveSettings() {
        if (notificationSplit != null) {
            float pos = ((AbstractSplitPanel)WebComponentsHelper.unwrap(notificationSplit)).getSplitPosition();
            saveNotificationsPanelState(pos);

            ThesisFoldersPane thesisFoldersPane = (ThesisFoldersPane) WebComponentsHelper.unwrap(foldersPane);
            thesisFoldersPane.savePosition();
        }

        CubaHorizontalSplitPanel vSplitPanel = (CubaHorizontalSplitPanel)WebComponentsHelper.unwrap(foldersSplit);
        saveFoldersPaneState(vSplitPanel.getSplitPosition());

        super.saveSettings();
    }

    public NotificationPanelComponent getNotificationPanel() {
        return notifications;
    }

    public void reloadCardDeadlineComponent() {
        if (cardDeadline != null) {
            cardDeadline.getCardDeadlineDatasource().refresh();
        }
    }

    public ThesisWebRowsCount getCardDeadlineComponentRowsCount() {
        // Returns null instead of throwing when no deadline component is present.
        return cardDeadline == null ? null : cardDeadline.getRowsCount();
    }

    /**
     * Reloads the application folders asynchronously through the Vaadin folders pane; when no
     * folders pane exists it only logs an error.
     */
    public void reloadFoldersPane(@Nullable List items) {
        if (foldersPane != null) {
            CubaFoldersPane cubaFoldersPane = ((CubaFoldersPane) WebComponentsHelper.unwrap(foldersPane));
            if (cubaFoldersPane != null) {
                cubaFoldersPane.asyncReloadAppFolders();
            }
        } else {
            log.error("Folders pane should be enabled");
        }
    }

    /**
     * Events are loaded for the current or substituted user, matching the user the rest of the
     * start screen uses.
     */
    public void reloadCalendarEvents() {
        if(calendar != null) {
            calendar.refreshCalendarEvents(
                    AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser());
        }
    }

    public void addLogoutListener(ThesisLogoutButton.BeforeLogoutUiListener listener) {
        logoutButton.addLogoutListener(listener);
    }

    public void removeLogoutListener(ThesisLogoutButton.BeforeLogoutUiListener listener) {
        logoutButton.removeLogoutListener(listener);
    }

    /**
     * Swaps between the current width and a remembered one. Starting from 225 with no unit,
     * docking at 300 px remembers 300, sets 45 px and stores PIXELS; undocking then restores 300
     * px and remembers 45.
     */
    private class FoldersPaneDockCallback implements ThesisFoldersPane.DockCallback {
        private float prevSplitPosition;

        /**
         * Stays null until the first dock call; while null, undocking uses the unit-less
         * setSplitPosition.
         */
        private Sizeable.Unit prevUnit;

        public FoldersPaneDockCallback(float prevSplitPosition) {
            this.prevSplitPosition = prevSplitPosition;
        }

        @Override
        public void dock(boolean dock) {
            // The old remembered values are copied out before being overwritten with the panel's
            // current position, since the undock branch needs them.
            float newSplitPosition = this.prevSplitPosition;
            Sizeable.Unit newSplitPositionUnit = this.prevUnit;

            CubaHorizontalSplitPanel splitPanel = ((CubaHorizontalSplitPanel) WebComponentsHelper.unwrap(ThesisAppMainWindow.this.foldersSplit));
            this.prevSplitPosition = splitPanel.getSplitPosition();
            this.prevUnit = splitPanel.getSplitPositionUnit();
            ThesisAppMainWindow.this.setFoldersPaneMinimalWidth(dock);

            if (dock) {
                splitPanel.setSplitPosition(45, Sizeable.Unit.PIXELS);
                // Re-read after setting 45 px, so the remembered unit is pixels although the
                // remembered position is the width before docking.
                this.prevUnit = splitPanel.getSplitPositionUnit();
                splitPanel.setLocked(true);
            } else {
                if (newSplitPositionUnit != null) {
                    splitPanel.setSplitPosition(newSplitPosition, newSplitPositionUnit);
                } else {
                    splitPanel.setSplitPosition(newSplitPosition);
                }
                splitPanel.setLocked(false);
            }
        }
    }

    /**
     * Minimum widths come from theme constants and are applied in pixels; the docked and undocked
     * states use different constants.
     */
    private void setFoldersPaneMinimalWidth(boolean docked) {
        CubaHorizontalSplitPanel splitPanel = ((CubaHorizontalSplitPanel) WebComponentsHelper.unwrap(foldersSplit));

        int minSplitPosition;
        if (docked)
            minSplitPosition = themeConstants.getInt("thesis.folders-pane.min-width-docked");
        else
            minSplitPosition = themeConstants.getInt("thesis.folders-pane.min-width-undocked");

        splitPanel.setMinSplitPosition(minSplitPosition, Sizeable.Unit.PIXELS);
    }

    /**
     * Narrows the return type; the cast assumes the window manager in use is a
     * ThesisWebWindowManagerImpl.
     */
    @Override
    public ThesisWebWindowManagerImpl getWindowManager() {
        return (ThesisWebWindowManagerImpl) super.getWindowManager();
    }

    public void refreshNotifications() {
        NotificationPanelComponent notifications = getNotificationPanel();
        notifications.updateNotificationRange();
    }

    public void refreshCardDeadlines() {
        reloadCardDeadlineComponent();
    }

    public void reloadAppFolders() {
        reloadAppFolders(null);
    }

    public void reloadAppFolders(@Nullable List items) {
        reloadFoldersPane(items);
    }

    /**
     * False when there is no work area as well as when its mode is not TABBED.
     */
    public boolean isTabbedMode() {
        AppWorkArea workArea = getWorkArea();
        return workArea != null
                && AppWorkArea.Mode.TABBED.equals(workArea.getMode());
    }

    /**
     * Does nothing when there is no user indicator.
     */
    public void refreshUserAvatar() {
        ThesisWebUserIndicator userIndicator = (ThesisWebUserIndicator) getUserIndicator();
        if (userIndicator != null) {
            userIndicator.refreshUserAvatar();
        }
    }

    /**
     * Asks the indicator whether the given user's change needs a refresh; false when no indicator
     * exists.
     */
    public boolean needRefreshUserIndicator(User user) {
        ThesisWebUserIndicator userIndicator = (ThesisWebUserIndicator) getUserIndicator();
        return userIndicator != null && userIndicator.needRefreshUserIndicator(user);
    }

    @Override
    public void onHistoryBackPerformed() {
        // At most one thing is closed per back action: a dialog if any is open, otherwise the
        // current window through the work area.
        boolean dialogClosed = closeDialogIfPresent();
        if (!dialogClosed) {
            AppUI ui = AppUI.getCurrent();
            RootWindow topLevelWindow = ui.getTopLevelWindow();
            if (topLevelWindow != null) {
                Screen controller = topLevelWindow.getFrameOwner();
                // Only a top-level window whose controller owns a work area can have a tab closed
                // here; other cases do nothing.
                if (controller instanceof Window.HasWorkArea) {
                    AppWorkArea workArea = ((Window.HasWorkArea) controller).getWorkArea();

                    if (workArea != null) {
                        ((ThesisWebAppWorkArea) workArea).closeWindowByShortcut(topLevelWindow);
                    }
                }
            }
        }
    }
    /**
     * The UI's windows are copied into a list so they can be indexed; the last one in that order
     * is closed and true is returned, false when there are none.
     */
    protected boolean closeDialogIfPresent() {
        List<com.vaadin.ui.Window> windows = new ArrayList<>(AppUI.getCurrent().getWindows());
        if (CollectionUtils.isEmpty(windows)) {
            return false;
        }

        com.vaadin.ui.Window topDialog = windows.get(windows.size() - 1);
        topDialog.close();

        return true;
    }

    /**
     * Runs after the screen is detached, so no shortcut registered through this window outlives
     * it.
     */
    @Subscribe
    protected void onAfterDetach(Screen.AfterDetachEvent event) {
        removeAllGlobalShortcuts();
    }

    /**
     * The handle returned removes the shortcut from the UI and drops it from the tracking set, so
     * a later detach does not remove it twice; the Serializable cast lets the handle travel with
     * the session.
     */
    @Override
    public Registration registerGlobalShortcut(ShortcutListener shortcut) {
        Registration registration = ThesisAppUI.getCurrent().addShortcutListener(shortcut);
        globalShortcutRegistrations.add(registration);

        return (Registration & Serializable) () -> {
            registration.remove();
            globalShortcutRegistrations.remove(registration);
        };
    }

    protected void removeAllGlobalShortcuts() {
        // Global Shortcuts are registered in ThesisAppUI

        for (Registration registration : globalShortcutRegistrations) {
            registration.remove();
        }
        // The set is cleared after the loop instead of inside it, because removing from a HashSet
        // while iterating it throws ConcurrentModificationException; the loop only touches the raw
        // UI registrations.
        globalShortcutRegistrations.clear();
    }

    /**
     * Being a static class it cannot use the window's injected fields, so Metadata and DataService
     * are looked up through AppBeans when the listener is created.
     */
    protected static class OpenDocFromHistoryListener extends ShortcutListener {
        protected Metadata metadata = AppBeans.get(Metadata.NAME);
        protected DataService dataService = AppBeans.get(DataService.NAME);

        /**
         * Converts the KeyCombination into the Vaadin key code and modifier codes the parent
         * ShortcutListener expects.
         */
        public OpenDocFromHistoryListener(KeyCombination combination) {
            super("openDocFromHistory", combination.getKey().getCode(),
                    KeyCombination.Modifier.codes(combination.getModifiers()));
        }

        @Override
        public void handleAction(Object sender, Object target) {
            UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
            // Loads one entry, the newest by createTs, that is either the user's own history with
            // no substituted user or history recorded for this user as the substituted one.
            LoadContext<ScreenHistoryEntity> loadContext = new LoadContext<>(ScreenHistoryEntity.class)
                .setView(metadata.getViewRepository().getView(ScreenHistoryEntity.class, "browse"));
            loadContext.setQueryString("select h from sec$ScreenHistory h" +
                " left outer join h.substitutedUser su" +
                " where (h.user.id = :session$userId " +
                "   and su is null " +
                "   or su.id = :session$userId) order by h.createTs desc")
                .setParameter("session$userId", userSession.getCurrentOrSubstitutedUser().getId())
                .setMaxResults(1);
            ScreenHistoryEntity history = dataService.load(loadContext);
            // With no history entry the shortcut does nothing.
            if (history != null) {
                openUrl(history);
            }
        }

        protected void openUrl(ScreenHistoryEntity history) {
            Map<String, String> paramsScreen = new HashMap<>();
            String url = history.getUrl();
            // Only the query part after "?" is kept; without "?", indexOf gives -1 and the whole
            // URL is used.
            url = url.substring(url.indexOf("?") + 1);
            // "local" is put first, so a URL parameter named local replaces it.
            paramsScreen.put("local", "true");
            String[] params = url.split("&");
            for (String param : params) {
                String name = param.split("=")[0];
                // The limit -1 keeps a trailing empty piece: "id=5" gives "5" and "flag=" gives
                // "", "a=b=c" gives "b", and a piece with no "=" has no index 1 and throws
                // ArrayIndexOutOfBoundsException.
                String value = param.split("=", -1)[1];
                paramsScreen.put(name, value);
            }
            List<String> actions = AppBeans.get(Configuration.class).getConfig(WebConfig.class).getLinkHandlerActions();
            // Uses the first configured link-handler action, or "open" when the list is empty.
            ThesisLinkHandler linkHandler = AppBeans.getPrototype(
                "cuba_LinkHandler", App.getInstance(), actions.isEmpty() ? "open" : actions.get(0), paramsScreen);
            linkHandler.handle(true);
        }
    }

    /**
     * Hiding and showing are no-ops when no folders pane exists.
     */
    public void hideFolderPanelComponent() {
        if (foldersPane != null) {
            foldersPane.setVisible(false);
        }
    }

    public void showFolderPanelComponent() {
        if (foldersPane != null) {
            foldersPane.setVisible(true);
        }
    }
}
