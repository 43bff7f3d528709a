/*
 * Browses task patterns and hosts the actions that work on them. These are create, edit, open in
 * new tab, a guarded remove and creating a task from the selected pattern; the create popup button
 * adds a fresh pattern or a copy of the selected one. Remove is registered before the selection
 * listener and the role check, both of which fetch it with getActionNN and need it to exist.
 * Selection changes enable remove according to the TaskPatternAccessData built for the item, and
 * users outside task_creator have remove hidden.
 */
package com.telsaria.thesis.web.ui.taskpattern;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.KeyCombination;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.ServiceDeskControllerConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.web.actions.CardNewTabAction;
import com.telsaria.thesis.web.ui.common.RemoveCardNullChildAction;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class TaskPatternBrowser extends AbstractLookup {

    @Inject
    protected TaskmanService taskmanService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSession userSession;

    @Inject
    protected Security security;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected DataService dataService;

    @Inject
    protected ClientConfiguration configuration;

    @Inject
    protected Table<TaskPattern> cardsTable;

    @Inject
    protected PopupButton create;

    @Inject
    protected CollectionDatasource<TaskPattern, UUID> cardsDs;

    protected ServiceDeskControllerConfig serviceDeskControllerConfig;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Read once here and kept in the field, because the remove action compares against the
        // configured service desk pattern on every click.
        serviceDeskControllerConfig = configuration.getConfigCached(ServiceDeskControllerConfig.class);

        cardsTable.addAction(new CreateTaskPatternAction("create"));
        cardsTable.addAction(new EditAction(cardsTable));
        cardsTable.addAction(new CardNewTabAction()
                .withCaption(messages.getMessage(CardNewTabAction.class, "openNewTab")));
        // Remove refuses the pattern set as the service desk pattern in configuration and shows a
        // warning. Any other selection, including none, goes to the inherited remove.
        cardsTable.addAction(new RemoveCardNullChildAction<TaskPattern>("remove", this, cardsTable) {
            @Override
            public void actionPerform(Component component) {
                TaskPattern taskPattern = table.getSingleSelected();
                if (taskPattern != null && taskPattern.equals(serviceDeskControllerConfig.getTaskPattern())) {
                    showNotification(messages.getMessage(TaskPatternBrowser.class, "cantRemoveServiceDeskTaskPattern"),
                            NotificationType.WARNING);
                } else {
                    super.actionPerform(component);
                }
            }
        });
        cardsTable.addAction(createCreateTaskAction());

        // Builds access data for each newly selected pattern, and remove is enabled only when it
        // reports global edit rights. A null selection leaves remove in whatever state it had.
        cardsDs.addItemChangeListener(e -> {
            TaskPattern item = e.getItem();
            TaskPatternAccessData accessData = (TaskPatternAccessData) AppBeans.getPrototype(TaskPatternAccessData.NAME,
                    Collections.singletonMap("ITEM", item));
            if (item != null) {
                accessData.setItem(item);
                if (accessData.getGlobalEditable()) {
                    cardsTable.getActionNN("remove").setEnabled(true);
                } else {
                    cardsTable.getActionNN("remove").setEnabled(false);
                }
            }
        });

        // Hides remove but does not disable it, so the listener above still toggles its enabled
        // state without making it visible.
        if (!userSessionTools.isSessionUserInRole(userSession, "task_creator")) {
            cardsTable.getActionNN("remove").setVisible(false);
        }

        // The popup button is optional in the layout. When present, its create entry uses the
        // createNew caption, and its visibility follows the create permission on TaskPattern.
        if (create != null) {
            create.setVisible(security.isEntityOpPermitted(metadata.getClass(TaskPattern.class), EntityOp.CREATE));
            create.addAction(new CreateTaskPatternAction("create") {
                @Override
                public String getCaption() {
                    return TaskPatternBrowser.this.getMessage("createNew");
                }
            });
            create.addAction(createCreateFromCurrentAction());
        }
        initDialogOptions();
    }

    /**
     * Kept as a separate factory method so subclasses can return a different copy action.
     */
    protected CreateFromCurrentAction createCreateFromCurrentAction() {
        return new CreateFromCurrentAction();
    }

    /**
     * Copies the selected pattern into a new one opened in the editor. The table reloads only when
     * that editor closes with commit.
     */
    protected class CreateFromCurrentAction extends AbstractAction {

        public CreateFromCurrentAction() {
            super("actions.Copy");
        }

        @Override
        public void actionPerform(Component component) {
            // Closes the popup before the editor opens.
            create.setPopupVisible(false);

            TaskPattern currentTaskPattern = cardsDs.getItem();

            if (currentTaskPattern != null) {
                // Reloads the selected pattern by id with the edit view of its effective, possibly
                // extended, class. The copy then starts from an instance loaded with that view
                // rather than the row as the browser holds it.
                Class<TaskPattern> taskPatternClass = (Class) metadata.getExtendedEntities().getEffectiveClass(currentTaskPattern.getClass());
                View taskEditView = metadata.getViewRepository().getView(taskPatternClass, "edit");
                LoadContext<TaskPattern> ctx = new LoadContext(taskPatternClass).setId(currentTaskPattern.getId()).setView(taskEditView);
                currentTaskPattern = dataService.load(ctx);

                TaskPattern newTaskPattern = copyPattern(currentTaskPattern);
                Window window = openEditor("tm$TaskPattern.edit", newTaskPattern, WindowManager.OpenType.THIS_TAB);

                window.addListener(actionId -> {
                    if (actionId.equals("commit"))
                        cardsDs.refresh();
                });
            } else {
                showNotification(getMessage("selectTaskPattern.msg"), NotificationType.HUMANIZED);
            }
        }

        /**
         * The copy is produced by the service; subclasses can override this to change how it is
         * built.
         */
        protected TaskPattern copyPattern(TaskPattern currentTaskPattern) {
            return taskmanService.createTaskPattern(currentTaskPattern);
        }

        @Override
        public String getCaption() {
            return getMessage("actions.Copy");
        }
    }

    /**
     * Opens a blank TaskPattern editor in the current tab. The table reloads after the editor
     * closes with any action, not only commit, and the shortcut comes from the client table-insert
     * shortcut setting.
     */
    protected class CreateTaskPatternAction extends AbstractAction {

        protected CreateTaskPatternAction(String id) {
            super(id);
            ClientConfig clientConfig = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            setShortcut(clientConfig.getTableInsertShortcut());
        }

        @Override
        public void actionPerform(Component component) {
            create.setPopupVisible(false);

            Window window = openEditor("tm$TaskPattern.edit", metadata.create(TaskPattern.class), WindowManager.OpenType.THIS_TAB);
            window.addListener(actionId -> cardsDs.refresh());
        }

        @Override
        public String getCaption() {
            return messages.getMainMessage("actions.Create");
        }

        @Override
        public boolean isEnabled() {
            return security.isEntityOpPermitted(metadata.getClass(TaskPattern.class), EntityOp.CREATE);
        }

        /**
         * Builds the key combination from the table-insert shortcut setting anew on each call.
         */
        public KeyCombination getShortcutCombination() {
            ClientConfig clientConfig = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            return KeyCombination.create(clientConfig.getTableInsertShortcut());
        }
    }

    protected CreateTaskAction createCreateTaskAction() {
        return new CreateTaskAction();
    }

    /**
     * Creates a task from the selected pattern and opens it in a new tab, passing the pattern as
     * initialTemplate. Without a selection only a notice is shown.
     */
    protected class CreateTaskAction extends AbstractAction {

        public CreateTaskAction() {
            super("createTask");
        }

        @Override
        public void actionPerform(Component component) {
            TaskPattern taskPattern = cardsDs.getItem();

            if (taskPattern != null) {
                Task newTask = createTaskFromPattern(taskPattern);

                openEditor("tm$Task.edit", newTask, WindowManager.OpenType.NEW_TAB,
                        Collections.singletonMap("initialTemplate", taskPattern));
            } else {
                showNotification(getMessage("selectTaskPattern.msg"), NotificationType.HUMANIZED);
            }
        }

        protected Task createTaskFromPattern(TaskPattern taskPattern) {
            return taskmanService.createFromPattern(taskPattern);
        }

        @Override
        public String getCaption() {
            return getMessage("actions.createTask");
        }

        @Override
        public boolean isEnabled() {
            // Enabled only while the user may create Task entities.
            return security.isEntityOpPermitted(metadata.getSession().getClass(Task.class), EntityOp.CREATE);
        }
    }

    /**
     * Sets the size used when the browser opens as a dialog: 750 wide by 600 high.
     */
    protected void initDialogOptions() {
        getDialogOptions()
                .setWidth(750f)
                .setHeight(600f);
    }
}
