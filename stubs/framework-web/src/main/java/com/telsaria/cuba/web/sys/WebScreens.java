/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowContext;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DsContextImpl;
import com.telsaria.cuba.gui.data.impl.GenericDataSupplier;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.web.AppUI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The window manager of one UI. A screen is its controller class (from the screen registry) made and
 * autowired by the application context, given a datasource context and its parameters, then init(params)
 * and ready() are called; open windows are kept in order. Messages and dialogs are kept as the last
 * ones shown (nothing is rendered).
 */
public class WebScreens implements com.telsaria.cuba.web.WebWindowManager {

    private static final Log log = LogFactory.getLog(WebScreens.class);

    protected final AppUI ui;
    protected final List<Window> openWindows = new ArrayList<>();
    protected final List<String> notifications = new ArrayList<>();
    protected Action[] lastDialogActions;
    protected String lastDialogMessage;

    public WebScreens(AppUI ui) {
        this.ui = ui;
    }

    protected <T> T createController(WindowInfo windowInfo, Class<T> defaultClass) {
        Class<?> cls = windowInfo.getControllerClass();
        if (cls == null) {
            cls = defaultClass;
        }
        try {
            @SuppressWarnings("unchecked")
            T controller = (T) cls.getDeclaredConstructor().newInstance();
            return controller;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create screen " + windowInfo.getId(), e);
        }
    }

    protected DataSupplier dataSupplier() {
        return new GenericDataSupplier();
    }

    protected void setup(AbstractWindow window, WindowInfo windowInfo, OpenType openType, Map<String, Object> params) {
        window.setId(windowInfo.getId());
        // the box of the window's content in the browser, made now (its components are laid out in it when it is shown)
        ((com.telsaria.cuba.gui.components.impl.FrameImpl) window.getComposition()).setShownBy(
                new com.telsaria.cuba.web.gui.components.WebVBoxLayout());
        DsContextImpl dsContext = new DsContextImpl(dataSupplier());
        window.setDsContext(dsContext);
        Map<String, Object> p = params == null ? new HashMap<>() : new HashMap<>(params);
        // a tab's screen opened while a modal dialog is shown opens as a dialog over it (a tab would stand behind it)
        if ((openType.getOpenMode() == OpenMode.THIS_TAB || openType.getOpenMode() == OpenMode.NEW_TAB)
                && displayed.values().stream().anyMatch(v -> v instanceof com.vaadin.ui.Window)) {
            openType = new OpenType(OpenMode.DIALOG);
        }
        window.setContext(new Context(window, openType, p));
        dsContext.setFrameContext(window.getContext());
        if (windowInfo.getTemplate() != null) {
            WindowDescriptorLoader loader = new WindowDescriptorLoader(window, window);
            loader.windowLoader = loader;
            loader.load(windowInfo.getTemplate());
            loaders.put(window, loader);
        }
    }

    /** The descriptor loaders of the windows being opened, whose post-init tasks run after the controller's init. */
    protected final Map<Window, WindowDescriptorLoader> loaders = new HashMap<>();

    protected Window show(AbstractWindow window, Map<String, Object> params) {
        return show(window, params, null);
    }

    /**
     * Injects and inits the window; beforeReady (an editor's item being set) runs before its datasources that wait for
     * the item are loaded and it is shown, its settings applied and ready.
     */
    protected Window show(AbstractWindow window, Map<String, Object> params, Runnable beforeReady) {
        long start = System.currentTimeMillis();
        new WebControllerDependencyInjector(window, window, params).inject();
        // init gets the window's own parameters (a map it may add to, as the datasources' param$ read it)
        window.init(window.getContext() != null && window.getContext().getParams() != null ? window.getContext().getParams()
                : params == null ? new HashMap<>() : params);
        WindowDescriptorLoader loader = loaders.remove(window);
        if (loader != null) {
            loader.executePostInitTasks();
        }
        if (beforeReady != null) {
            beforeReady.run();
        }
        if (loader != null) {
            loader.executeItemTasks();
        }
        if (window.getContext() != null && window.getContext().getOpenType() != null
                && window.getContext().getOpenType().getOpenMode() == OpenMode.ROOT) {
            // a top-level window (login or main) replaces the windows of the previous one
            openWindows.clear();
        } else {
            openWindows.add(window);
            window.addCloseListener(actionId -> openWindows.remove(window));
            display(window);
            // the user's settings of the screen (kept under its id) are applied once it is shown
            window.applySettings(new com.telsaria.cuba.gui.settings.SettingsImpl(window.getId()));
        }
        window.ready();
        profile(window, System.currentTimeMillis() - start);
        return window;
    }

    /**
     * While the screen profiler is on, a screen that took at least its threshold to open for a profiled user (any
     * user where none is chosen) is kept as a profiler event.
     */
    protected void profile(Window window, long time) {
        if (window.getId() == null || com.telsaria.cuba.core.sys.AppContext.getApplicationContext() == null) {
            return;
        }
        com.telsaria.cuba.core.app.ScreenProfilerService profiler = AppBeans.get(com.telsaria.cuba.core.app.ScreenProfilerService.NAME);
        com.telsaria.cuba.core.global.UserSessionSource uss = AppBeans.get(com.telsaria.cuba.core.global.UserSessionSource.NAME);
        if (!uss.checkCurrentUserSession() || !profiler.isProfilingEnabled() || time < profiler.getTimeThreshold()) {
            return;
        }
        com.telsaria.cuba.security.entity.User user = uss.getUserSession().getUser();
        if (!profiler.getUserIds().isEmpty() && !profiler.getUserIds().contains(user.getId())) {
            return;
        }
        com.telsaria.cuba.core.entity.ScreenProfilerEvent event = AppBeans.<com.telsaria.cuba.core.global.Metadata>get(
                com.telsaria.cuba.core.global.Metadata.NAME).create(com.telsaria.cuba.core.entity.ScreenProfilerEvent.class);
        event.setScreen(window.getId());
        event.setUser(user);
        event.setEventTs(new java.util.Date());
        event.setServerTime((int) time);
        event.setClientTime(0);
        event.setNetworkTime(0);
        event.setTotalTime((int) time);
        AppBeans.<com.telsaria.cuba.core.global.DataManager>get(com.telsaria.cuba.core.global.DataManager.NAME).commit(event);
    }

    /** The browser's views of the opened windows: a dialog's Vaadin window or a work-area tab's content. */
    protected final Map<Window, com.vaadin.ui.Component> displayed = new HashMap<>();

    /**
     * Shows an opened window in the browser: a dialog as a modal Vaadin window, another one in a closable tab of the
     * main window's work area (its breadcrumbs holding the window). Nothing is shown without a browser session.
     */
    protected void display(Window window) {
        if (ui == null || ui.getSession() == null || displayed.containsKey(window)) {
            return;
        }
        com.vaadin.ui.Component content = ui.createWindowContent(window);
        if (window.getContext().getOpenType().getOpenMode() == OpenMode.DIALOG) {
            com.vaadin.ui.Window dialog = new com.vaadin.ui.Window(window.getCaption(), content) {
                @Override
                public void changeVariables(Object source, Map<String, Object> variables) {
                    if (getState(false).centered) {
                        // where the browser centred it: it stays centred, so a dialog that grows is centred again
                        variables = new HashMap<>(variables);
                        variables.remove("positionx");
                        variables.remove("positiony");
                    }
                    super.changeVariables(source, variables);
                }
            };
            dialog.setModal(true);
            // the size its controller gave it in its dialog options (a width of -1: its content's), else 800 wide
            com.telsaria.cuba.gui.DialogOptions options = window.getWrappedWindow().getDialogOptions();
            dialog.setWidth(options.getWidth() != null ? options.getWidth() + options.getWidthUnit() : "800px");
            if (options.getHeight() != null) {
                // content of undefined height scrolls in it where taller
                dialog.setHeight(options.getHeight() + options.getHeightUnit());
            } else if (content.getHeight() >= 0) {
                // a component fills the window: the dialog gets a height to fill
                dialog.setHeight(600, com.vaadin.server.Sizeable.Unit.PIXELS);
            } else {
                // its content's height, no taller than the page (app.css): a taller content scrolls in it
                dialog.addStyleName("thesis-page-high");
            }
            content.setWidth(dialog.getWidth() >= 0 ? "100%" : null);
            dialog.addCloseListener(e -> {
                if (displayed.remove(window) != null) {
                    window.close(Window.CLOSE_ACTION_ID);
                }
            });
            displayed.put(window, dialog);
            ui.addWindow(dialog);
            return;
        }
        com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea workArea = getConfiguredWorkAreaOrNull();
        if (workArea == null) {
            return;
        }
        com.vaadin.ui.TabSheet tabSheet = (com.vaadin.ui.TabSheet) workArea.getTabbedWindowContainer();
        if (tabSheet.getComponentCount() == 0) {
            tabSheet.setCloseHandler((ts, c) -> handleTabWindowClose((com.telsaria.cuba.web.widgets.HasTabSheetBehaviour) ts, c));
        }
        WindowTab tab = new WindowTab(new WindowBreadCrumbs(workArea));
        tab.getBreadCrumbs().addWindow(window);
        tab.addComponent(tab.getBreadCrumbs());
        // content that fills nothing keeps its own height: a panel scrolls it where it is taller than the tab
        com.vaadin.ui.Component shown = content;
        if (content.getHeight() < 0) {
            shown = new com.vaadin.ui.Panel(content);
            shown.setSizeFull();
            shown.addStyleName("borderless");
        }
        tab.addComponent(shown);
        tab.setExpandRatio(shown, 1);
        displayed.put(window, tab);
        tabSheet.addTab(tab, window.getCaption()).setClosable(true);
        workArea.switchTo(com.telsaria.cuba.gui.components.mainwindow.AppWorkArea.State.WINDOW_CONTAINER);
        tabSheet.setSelectedTab(tab);
    }

    /** A tab's close button: the tab's window closes (TabCloseTask). */
    protected void handleTabWindowClose(com.telsaria.cuba.web.widgets.HasTabSheetBehaviour targetTabSheet,
                                        com.vaadin.ui.Component tabContent) {
        new TabCloseTask(((TabWindowContainer) tabContent).getBreadCrumbs()).run();
    }

    /** Takes a closed window out of the browser; the work area shows its initial layout again when no tab is left. */
    protected void undisplay(Window window) {
        com.vaadin.ui.Component view = displayed.remove(window);
        if (view instanceof com.vaadin.ui.Window) {
            ui.removeWindow((com.vaadin.ui.Window) view);
        } else if (view != null && view.getParent() instanceof com.vaadin.ui.TabSheet) {
            com.vaadin.ui.TabSheet tabSheet = (com.vaadin.ui.TabSheet) view.getParent();
            tabSheet.removeComponent(view);
            com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea workArea = getConfiguredWorkAreaOrNull();
            if (tabSheet.getComponentCount() == 0 && workArea != null) {
                workArea.switchTo(com.telsaria.cuba.gui.components.mainwindow.AppWorkArea.State.INITIAL_LAYOUT);
            }
        }
    }

    /** The content of a work-area tab: the breadcrumbs over the window. */
    protected static class WindowTab extends com.vaadin.ui.VerticalLayout implements TabWindowContainer {

        protected final WindowBreadCrumbs breadCrumbs;

        protected WindowTab(WindowBreadCrumbs breadCrumbs) {
            this.breadCrumbs = breadCrumbs;
            setSizeFull();
            setMargin(false);
        }

        @Override
        public WindowBreadCrumbs getBreadCrumbs() {
            return breadCrumbs;
        }
    }

    /** A screen the user may not open is refused (the top-level login and main windows are not asked). */
    protected void checkPermission(WindowInfo windowInfo) {
        if (!AppBeans.<com.telsaria.cuba.core.global.Security>get(com.telsaria.cuba.core.global.Security.NAME)
                .isScreenPermitted(windowInfo.getId())) {
            throw new com.telsaria.cuba.core.global.AccessDeniedException(
                    com.telsaria.cuba.security.entity.PermissionType.SCREEN, windowInfo.getId());
        }
    }

    @Override
    public Window openWindow(WindowInfo windowInfo, OpenType openType, Map<String, Object> params) {
        if (openType.getOpenMode() != OpenMode.ROOT) {
            checkPermission(windowInfo);
        }
        Class<?> controllerClass = windowInfo.getControllerClass();
        if (controllerClass != null && Screen.class.isAssignableFrom(controllerClass)
                && !AbstractWindow.class.isAssignableFrom(controllerClass)) {
            // a screen of the new API: made, initialised with the parameters and shown
            Map<String, Object> p = params == null ? new HashMap<>() : new HashMap<>(params);
            Screen screen = create(windowInfo.getId(), openType.getOpenMode(), new com.telsaria.cuba.gui.screen.MapScreenOptions(p));
            Window window = screen.getWindow();
            if (window instanceof com.telsaria.cuba.gui.components.impl.WindowImpl && window.getContext() == null) {
                ((com.telsaria.cuba.gui.components.impl.WindowImpl) window).setContext(new Context(window, openType, p));
            }
            show(screen);
            if (window != null && window.getContext() != null) {
                window.addCloseListener(actionId -> openWindows.remove(window));
                display(window);
            }
            return window;
        }
        AbstractWindow window = createController(windowInfo, AbstractWindow.class);
        setup(window, windowInfo, openType, params);
        return show(window, params);
    }

    @Override
    public Window openWindow(WindowInfo windowInfo, OpenType openType) {
        return openWindow(windowInfo, openType, Collections.emptyMap());
    }

    @Override
    public Window.Editor openEditor(WindowInfo windowInfo, Entity item, OpenType openType) {
        return openEditor(windowInfo, item, openType, Collections.emptyMap(), null);
    }

    @Override
    public Window.Editor openEditor(WindowInfo windowInfo, Entity item, OpenType openType, Map<String, Object> params) {
        return openEditor(windowInfo, item, openType, params, null);
    }

    @Override
    public Window.Editor openEditor(WindowInfo windowInfo, Entity item, OpenType openType, Datasource parentDs) {
        return openEditor(windowInfo, item, openType, Collections.emptyMap(), parentDs);
    }

    @Override
    public Window.Editor openEditor(WindowInfo windowInfo, Entity listed, OpenType openType, Map<String, Object> params,
                                    Datasource parentDs) {
        checkPermission(windowInfo);
        // an item of the parent datasource's list is edited as a copy: OK puts it in the item's place
        // (DatasourceImpl.commit), Cancel leaves the item as it was
        Entity item = listed != null && parentDs instanceof com.telsaria.cuba.gui.data.CollectionDatasource
                && ((com.telsaria.cuba.gui.data.CollectionDatasource) parentDs).containsItem(listed.getId()) ? copyOf(listed) : listed;
        AbstractEditor editor = createController(windowInfo, AbstractEditor.class);
        Map<String, Object> p = params == null ? new HashMap<>() : new HashMap<>(params);
        p.put("ITEM", item);
        setup(editor, windowInfo, openType, p);
        editor.setParentDs(parentDs);
        if (item != null && editor.getDatasource() == null) {
            com.telsaria.cuba.gui.data.impl.DatasourceImpl mainDs = new com.telsaria.cuba.gui.data.impl.DatasourceImpl();
            mainDs.setup(editor.getDsContext(), dataSupplier(), "mainDs", item.getMetaClass(), null);
            if (parentDs != null) {
                mainDs.setParent(parentDs);
            }
            editor.getDsContext().register(mainDs);
            editor.setDatasource(mainDs);
        }
        show(editor, p, () -> editor.setItem(item));
        saveScreenHistory(editor);
        return editor;
    }

    /** A copy of the item's loaded attributes; a copy of a stored item stands for it, loaded as the item was. */
    protected Entity copyOf(Entity item) {
        Entity copy;
        try {
            copy = item.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (com.telsaria.chile.core.model.MetaProperty p : item.getMetaClass().getProperties()) {
            if (!p.isReadOnly() && com.telsaria.cuba.core.global.PersistenceHelper.isLoaded(item, p.getName())) {
                copy.setValue(p.getName(), item.getValue(p.getName()));
            }
        }
        if (!com.telsaria.cuba.core.global.PersistenceHelper.isNew(item)) {
            com.telsaria.cuba.core.entity.BaseGenericIdEntity stored = (com.telsaria.cuba.core.entity.BaseGenericIdEntity) copy;
            com.telsaria.cuba.core.global.PersistenceHelper.makeDetached(stored);
            stored._persistence_setFetchGroup(((com.telsaria.cuba.core.entity.BaseGenericIdEntity) item)._persistence_getFetchGroup());
        }
        return copy;
    }

    /** An opened editor goes into the user's screen history (the cuba_ScreenHistorySupport bean decides which). */
    protected void saveScreenHistory(AbstractEditor editor) {
        org.springframework.context.ApplicationContext context = com.telsaria.cuba.core.sys.AppContext.getApplicationContext();
        if (context != null && context.containsBean(com.telsaria.cuba.gui.sys.ScreenHistorySupport.NAME)) {
            AppBeans.<com.telsaria.cuba.gui.sys.ScreenHistorySupport>get(com.telsaria.cuba.gui.sys.ScreenHistorySupport.NAME)
                    .saveScreenHistory(editor);
        }
    }

    @Override
    public Window.Lookup openLookup(WindowInfo windowInfo, Window.Lookup.Handler handler, OpenType openType,
                                    Map<String, Object> params) {
        checkPermission(windowInfo);
        AbstractLookup lookup = createController(windowInfo, AbstractLookup.class);
        // opened to pick before its frames and its init ask whether it is a lookup
        lookup.setLookupHandler(handler);
        setup(lookup, windowInfo, openType, params);
        addLookupButtons(lookup);
        show(lookup, params);
        lookup.initLookupLayout();
        return lookup;
    }

    @Override
    public Window.Lookup openLookup(WindowInfo windowInfo, Window.Lookup.Handler handler, OpenType openType) {
        return openLookup(windowInfo, handler, openType, Collections.emptyMap());
    }

    @Override
    public Frame openFrame(Frame parentFrame, Component parent, WindowInfo windowInfo, Map<String, Object> params) {
        // built as a <frame screen=...> of the parent frame's descriptor, with the given parameters
        Frame frame = new WindowDescriptorLoader(parentFrame, parentFrame).loadFrame(windowInfo.getId(),
                windowInfo.getTemplate(), windowInfo.getControllerClass(), params == null ? new HashMap<>() : params);
        if (parent instanceof Component.Container) {
            ((Component.Container) parent).add(frame);
        }
        return frame;
    }

    @Override
    public Window reopen(Window window, Map<String, Object> params) {
        window.close(Window.CLOSE_ACTION_ID, true);
        WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
        return openWindow(windowConfig.getWindowInfo(window.getId()), window.getContext().getOpenType(), params);
    }

    @Override
    public void close(Window window) {
        openWindows.remove(window);
        undisplay(window);
    }

    @Override
    public void closeAllWindowsWithSaving() {
        for (Window w : new ArrayList<>(openWindows)) {
            if (w instanceof Window.Committable && ((Window.Committable) w).isModified()) {
                ((Window.Committable) w).commit();
            }
            w.close(Window.CLOSE_ACTION_ID, true);
        }
    }

    @Override
    public Collection<Window> getOpenWindows() {
        return Collections.unmodifiableList(new ArrayList<>(openWindows));
    }

    @Override
    public void selectWindowTab(Window window) {
        if (openWindows.remove(window)) {
            openWindows.add(window);
        }
    }

    @Override
    public void setWindowCaption(Window window, String caption, String description) {
        window.setCaption(caption);
        window.setDescription(description);
    }

    @Override
    public void showNotification(String caption) {
        showNotification(caption, null, Frame.NotificationType.HUMANIZED);
    }

    @Override
    public void showNotification(String caption, Frame.NotificationType type) {
        showNotification(caption, null, type);
    }

    @Override
    public void showNotification(String caption, String description, Frame.NotificationType type) {
        String text = description == null ? caption : caption + "\n" + description;
        notifications.add(text);
        log.info("Notification (" + type + "): " + text);
        if (ui != null && ui.getSession() != null) {
            showVaadinNotification(caption, description, type);
        }
    }

    /** The notifications shown in this UI, oldest first. */
    public List<String> getNotifications() {
        return Collections.unmodifiableList(notifications);
    }

    @Override
    public void showMessageDialog(String title, String message, Frame.MessageType messageType) {
        lastDialogMessage = message;
        lastDialogActions = new Action[0];
        log.info("Message dialog: " + title + ": " + message);
        showVaadinDialog(title, message, new Action[]{new com.telsaria.cuba.gui.components.DialogAction(
                com.telsaria.cuba.gui.components.DialogAction.Type.OK)});
    }

    @Override
    public void showOptionDialog(String title, String message, Frame.MessageType messageType, Action[] actions) {
        lastDialogMessage = message;
        lastDialogActions = actions;
        log.info("Option dialog: " + title + ": " + message);
        showVaadinDialog(title, message, actions);
    }

    /** A modal window in the browser with the message and a button per action; a button closes it, then acts. */
    protected void showVaadinDialog(String title, String message, Action[] actions) {
        if (ui == null || ui.getSession() == null) {
            return;
        }
        com.vaadin.ui.VerticalLayout content = new com.vaadin.ui.VerticalLayout();
        com.vaadin.ui.Window dialog = new com.vaadin.ui.Window(title, content);
        com.vaadin.ui.Label label = new com.vaadin.ui.Label(message, com.vaadin.shared.ui.ContentMode.HTML);
        content.addComponent(label);
        if (message != null && message.length() > 80) {
            // a long message (an operation's result or error) wraps in a dialog of a fixed width
            dialog.setWidth("640px");
            label.setWidth("100%");
        }
        com.vaadin.ui.HorizontalLayout buttons = new com.vaadin.ui.HorizontalLayout();
        for (Action action : actions) {
            buttons.addComponent(new com.vaadin.ui.Button(action.getCaption(), e -> {
                ui.removeWindow(dialog);
                action.actionPerform(null);
            }));
        }
        content.addComponent(buttons);
        dialog.setModal(true);
        dialog.setClosable(false);
        ui.addWindow(dialog);
    }

    @Override
    public void showWebPage(String url, Map<String, Object> params) {
        if (ui != null) {
            ui.getPage().open(url, params != null && params.get("target") != null ? params.get("target").toString() : "_blank");
        }
    }

    /** The work area of the UI's top-level window; fails when there is none. */
    public com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea getConfiguredWorkArea() {
        com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea workArea = getConfiguredWorkAreaOrNull();
        if (workArea == null) {
            throw new IllegalStateException("The top-level window has no work area");
        }
        return workArea;
    }

    /** The work area of the UI's top-level window, or null. */
    @javax.annotation.Nullable
    public com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea getConfiguredWorkAreaOrNull() {
        Window topLevelWindow = ui == null ? null : ui.getTopLevelWindow();
        if (topLevelWindow instanceof Window.HasWorkArea) {
            return (com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea)
                    ((Window.HasWorkArea) topLevelWindow).getWorkArea();
        }
        return null;
    }

    /** The parameters a window is opened with: the given ones over the screen's registered ones. */
    protected Map<String, Object> createParametersMap(WindowInfo windowInfo, Map<String, Object> params) {
        Map<String, Object> map = new HashMap<>();
        if (params != null) {
            map.putAll(params);
        }
        return map;
    }

    /** Whether the window's before-close listeners stop a close from that origin (the stand-in's windows have none). */
    protected boolean isWindowClosePrevented(Window window, com.telsaria.cuba.gui.components.CloseOriginType closeOriginType) {
        return false;
    }

    /** Closes the tab of the breadcrumbs: its windows are dropped, last first, and the tab goes when empty. */
    public class TabCloseTask implements Runnable {

        protected final WindowBreadCrumbs breadCrumbs;

        public TabCloseTask(WindowBreadCrumbs breadCrumbs) {
            this.breadCrumbs = breadCrumbs;
        }

        @Override
        public void run() {
            Window windowToClose = breadCrumbs.getCurrentWindow();
            if (windowToClose != null) {
                openWindows.remove(windowToClose);
                undisplay(windowToClose);
                breadCrumbs.removeWindow();
                if (breadCrumbs.getCurrentWindow() != null) {
                    breadCrumbs.getCurrentWindow().closeAndRun(Window.CLOSE_ACTION_ID, this);
                }
            }
        }
    }

    // Screens

    /** Makes the screen of that class and initialises it (InitEvent, AfterInitEvent); show() then shows it. */
    @Override
    public <S extends Screen> S create(Class<S> screenClass, OpenMode openMode) {
        S screen = createScreen(screenClass, openMode);
        com.telsaria.cuba.gui.screen.ScreenOptions options = new com.telsaria.cuba.gui.screen.MapScreenOptions(new HashMap<>());
        screen.fireEvent(new Screen.InitEvent(screen, options));
        screen.fireEvent(new Screen.AfterInitEvent(screen, options));
        return screen;
    }

    /** The open modes of the screens made here, which they are shown in. */
    protected final Map<Screen, OpenMode> openModes = new java.util.WeakHashMap<>();

    /**
     * Makes the screen: its descriptor's window, its injections, its {@code @Subscribe("id")} methods on the clicks of
     * the window's buttons, and its context (this window manager).
     */
    protected <S extends Screen> S createScreen(Class<S> screenClass, OpenMode openMode) {
        try {
            S screen = screenClass.getDeclaredConstructor().newInstance();
            loadUiDescriptor(screen);
            new WebControllerDependencyInjector(screen, screen.getWindow(), null).inject();
            subscribeButtonClicks(screen);
            com.telsaria.cuba.gui.screen.UiControllerUtils.setScreenContext(screen, () -> this);
            openModes.put(screen, openMode);
            return screen;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create screen " + screenClass.getName(), e);
        }
    }

    /** A controller's {@code @Subscribe("id")} method taking a button's click event is called on that button's clicks. */
    protected void subscribeButtonClicks(Screen screen) {
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method method : c.getDeclaredMethods()) {
                com.telsaria.cuba.gui.screen.Subscribe subscribe = method.getAnnotation(com.telsaria.cuba.gui.screen.Subscribe.class);
                String id = subscribe == null ? "" : !subscribe.id().isEmpty() ? subscribe.id() : subscribe.value();
                Component button = id.isEmpty() || screen.getWindow() == null ? null : screen.getWindow().getComponent(id);
                if (button instanceof com.telsaria.cuba.gui.components.Button && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == com.telsaria.cuba.gui.components.Button.ClickEvent.class) {
                    method.setAccessible(true);
                    ((com.telsaria.cuba.gui.components.Button) button).addClickListener(event -> {
                        try {
                            method.invoke(screen, event);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                                    : new IllegalStateException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                }
            }
        }
    }

    @Override
    public Screen create(String screenId, OpenMode openMode) {
        WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
        @SuppressWarnings("unchecked")
        Class<? extends Screen> cls = windowConfig.getWindowInfo(screenId).getControllerClass();
        Screen screen = createScreen(cls, openMode);
        screen.setId(screenId);
        if (screen.getWindow() != null && screen.getWindow().getId() == null) {
            screen.getWindow().setId(screenId);
        }
        return screen;
    }

    /** Makes the screen of that id and initialises it with the options (InitEvent, AfterInitEvent). */
    public Screen create(String screenId, OpenMode openMode, com.telsaria.cuba.gui.screen.ScreenOptions options) {
        Screen screen = create(screenId, openMode);
        if (options instanceof com.telsaria.cuba.gui.screen.MapScreenOptions) {
            // its @WindowParam fields take the parameters given
            new com.telsaria.cuba.gui.sys.ControllerDependencyInjector(screen, screen.getWindow(),
                    ((com.telsaria.cuba.gui.screen.MapScreenOptions) options).getParams()).inject();
        }
        screen.fireEvent(new Screen.InitEvent(screen, options));
        screen.fireEvent(new Screen.AfterInitEvent(screen, options));
        return screen;
    }

    /** Shows the screen's window in the browser, in the open mode it was made for. */
    @Override
    public void show(Screen screen) {
        screen.fireEvent(new Screen.BeforeShowEvent(screen));
        Window window = screen.getWindow();
        if (window != null && !openWindows.contains(window)) {
            openWindows.add(window);
        }
        if (window instanceof com.telsaria.cuba.gui.components.impl.WindowImpl && window.getContext() == null
                && openModes.containsKey(screen)) {
            ((com.telsaria.cuba.gui.components.impl.WindowImpl) window).setContext(
                    new Context(window, new OpenType(openModes.get(screen)), new HashMap<>()));
        }
        if (window != null && window.getContext() != null) {
            display(window);
        }
        screen.fireEvent(new Screen.AfterShowEvent(screen));
    }

    @Override
    public void remove(Screen screen) {
        if (screen.getWindow() != null) {
            openWindows.remove(screen.getWindow());
            undisplay(screen.getWindow());
        }
    }

    @Override
    public OpenedScreens getOpenedScreens() {
        return new OpenedScreens() {
            @Override
            public Collection<Screen> getAll() {
                List<Screen> screens = new ArrayList<>();
                for (Window w : openWindows) {
                    if (w instanceof Screen) {
                        screens.add((Screen) w);
                    }
                }
                return screens;
            }

            @Override
            public Collection<Screen> getActiveScreens() {
                return getAll();
            }

            @Override
            public Collection<Screen> getDialogScreens() {
                List<Screen> screens = new ArrayList<>();
                for (Window w : openWindows) {
                    if (w instanceof Screen && w.getContext() != null && w.getContext().getOpenType() != null
                            && w.getContext().getOpenType().getOpenMode() == OpenMode.DIALOG) {
                        screens.add((Screen) w);
                    }
                }
                return screens;
            }
        };
    }

    /** What a window was opened with. */
    protected static class Context implements WindowContext {
        private final Frame frame;
        private final OpenType openType;
        private final Map<String, Object> params;

        Context(Frame frame, OpenType openType, Map<String, Object> params) {
            this.frame = frame;
            this.openType = openType;
            this.params = params;
        }

        @Override
        public Frame getFrame() {
            return frame;
        }

        @Override
        public OpenType getOpenType() {
            return openType;
        }

        @Override
        public Map<String, Object> getParams() {
            return params;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getParamValue(String param) {
            return (T) params.get(param);
        }
    }

    /** Shows the notification in the browser (Vaadin notification of the type's kind). */
    protected void showVaadinNotification(String caption, String description, Frame.NotificationType type) {
        com.vaadin.ui.Notification.Type vaadinType;
        if (type == Frame.NotificationType.ERROR || type == Frame.NotificationType.ERROR_HTML) {
            vaadinType = com.vaadin.ui.Notification.Type.ERROR_MESSAGE;
        } else if (type == Frame.NotificationType.WARNING || type == Frame.NotificationType.WARNING_HTML) {
            vaadinType = com.vaadin.ui.Notification.Type.WARNING_MESSAGE;
        } else if (type == Frame.NotificationType.TRAY || type == Frame.NotificationType.TRAY_HTML) {
            vaadinType = com.vaadin.ui.Notification.Type.TRAY_NOTIFICATION;
        } else {
            vaadinType = com.vaadin.ui.Notification.Type.HUMANIZED_MESSAGE;
        }
        new com.vaadin.ui.Notification(caption, description, vaadinType).show(ui.getPage());
    }

    /** A lookup window's Select and Cancel buttons below its components, taking its select and cancel actions. */
    protected void addLookupButtons(AbstractLookup lookup) {
        lookup.initLookupLayout();
        com.telsaria.cuba.gui.UiComponents uiComponents = AppBeans.get(com.telsaria.cuba.gui.UiComponents.NAME);
        com.telsaria.cuba.gui.components.HBoxLayout box = uiComponents.create(com.telsaria.cuba.gui.components.HBoxLayout.class);
        box.setId("lookupWindowActions");
        box.setSpacing(true);
        for (String actionId : new String[]{Window.LOOKUP_SELECT_ACTION_ID, Window.LOOKUP_CANCEL_ACTION_ID}) {
            com.telsaria.cuba.gui.components.Button button = uiComponents.create(com.telsaria.cuba.gui.components.Button.class);
            button.setAction(lookup.getAction(actionId));
            button.setCaption(AppBeans.<com.telsaria.cuba.core.global.Messages>get(com.telsaria.cuba.core.global.Messages.NAME)
                    .getMainMessage(Window.LOOKUP_SELECT_ACTION_ID.equals(actionId) ? "actions.Select" : "actions.Cancel"));
            box.add(button);
        }
        lookup.add(box);
    }

    /**
     * A screen of the new API with a {@code @UiDescriptor} (relative to its class's package, or a class-path path) gets a
     * window with the descriptor's components and datasources.
     */
    protected void loadUiDescriptor(Screen screen) {
        com.telsaria.cuba.gui.screen.UiDescriptor descriptor =
                screen.getClass().getAnnotation(com.telsaria.cuba.gui.screen.UiDescriptor.class);
        if (descriptor == null || screen.getWindow() != null) {
            return;
        }
        String path = !descriptor.path().isEmpty() ? descriptor.path()
                : screen.getClass().getPackage().getName().replace('.', '/') + "/" + descriptor.value();
        com.telsaria.cuba.gui.components.impl.WindowImpl window = new com.telsaria.cuba.gui.components.impl.WindowImpl();
        window.setFrameOwner(screen);
        window.setDsContext(new DsContextImpl(dataSupplier()));
        screen.setWindow(window);
        new WindowDescriptorLoader(window, screen).load(path);
    }
}
