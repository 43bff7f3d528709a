/*
 * Provides the editor screen for a scheduled task and wires actions onto its schedule actions,
 * triggers and created tasks tables. setItem stamps the creator on a new task, and init attaches
 * the table actions, a row style for failed log entries, lazy init of the log tab and voice
 * commands for six buttons. New schedule actions either open the single known type's editor
 * directly or go through a type selection screen. Editors for schedule actions are linked to
 * scheduleActionsDs so the edited action lands in the actions table's collection.
 */
package com.telsaria.thesis.web.ui.scheduletask;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.ListAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.schedule.ScheduleAction;
import com.telsaria.thesis.core.entity.schedule.ScheduleActionLog;
import com.telsaria.thesis.core.entity.schedule.ScheduleActionType;
import com.telsaria.thesis.core.entity.schedule.ScheduleTask;
import com.telsaria.thesis.web.ui.entitylogframe.EntityLogFrame;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class ScheduleTaskEditor extends AbstractEditor {

    @Inject
    private Datasource scheduleTaskDs;
    @Inject
    private CollectionDatasource<ScheduleAction, UUID> scheduleActionsDs;
    @Inject
    protected TabSheet tabsheet;
    @Inject
    protected EntityLogFrame scheduleTaskLogFrame;
    @Inject
    protected Table actionsTable;
    @Inject
    protected Table triggersTable;
    @Inject
    protected Table createdTasksTable;

    @Inject
    protected Metadata metadata;

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        // super.setItem runs first so getItem returns the new item; only a new entity gets the
        // current or substituted user as creator, and saved tasks keep their stored value.
        if (PersistenceHelper.isNew(item)) {
            ((ScheduleTask) getItem()).setSubstitutedCreator(AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser());
        }
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        actionsTable.addAction(getActionsTableCreateAction());
        actionsTable.addAction(getActionsTableEditAction());
        actionsTable.addAction(new RemoveAction(actionsTable, false));

        // A new trigger is prefilled with the schedule task being edited, so the dialog's trigger
        // already points at it.
        triggersTable.addAction(new CreateAction(triggersTable, WindowManager.OpenType.DIALOG) {
            @Override
            public Map<String, Object> getInitialValues() {
                return Collections.singletonMap("scheduleTask", scheduleTaskDs.getItem());
            }
        });
        triggersTable.addAction(new EditAction(triggersTable, WindowManager.OpenType.DIALOG));
        triggersTable.addAction(new RemoveAction(triggersTable, false));

        createdTasksTable.addAction(getCreatedTasksTableEditAction());

        // The log table is looked up by id rather than injected, and the cast assumes the
        // component with that id is a Table.
        Table logTable = (Table) getComponent("logTable");
        logTable.addStyleProvider(new Table.StyleProvider<ScheduleActionLog>() {
            @Nullable
            @Override
            public String getStyleName(ScheduleActionLog entity, String property) {
                // A null property means the style applies to the whole row; only rows whose error
                // flag is true get the style, and null or false returns an empty style name.
                if (property == null && BooleanUtils.isTrue(entity.getError())) {
                    return "thesis-task-overdue";
                }
                return "";
            }
        });

        initLazyTabs();
        initVoiceControl();
    }

    //VOICE client mapping
    protected void initVoiceControl() {
        // Each id must resolve to a component because getComponentNN is used; the spoken command
        // comes from the message key formed as id plus "Command", e.g. "createTrigger" reads
        // "createTriggerCommand".
        Stream.of("createAction", "editAction", "removeAction", "createTrigger", "editTrigger", "removeTrigger")
                .forEach(buttonId -> VoiceCompanionsRepository.voiceCompanion((Component) getComponentNN(buttonId))
                        .setComponentCommand(getMessage(buttonId + "Command")));
    }

    /**
     * @return Load context for loading all schedule action types from the database
     */
    protected LoadContext getLoadContextForScheduleActionTypes() {
        // The query has no filter, so every schedule action type is loaded and the count decides
        // which create path runs.
        LoadContext ctx = new LoadContext(ScheduleActionType.class);
        ctx.setQueryString("select sat from tm$ScheduleActionType sat");
        return ctx;
    }

    protected void initLazyTabs() {
        // The log frame is initialised only once its tab is selected, and init runs again on every
        // later selection of that tab.
        tabsheet.addSelectedTabChangeListener(e -> {
            final TabSheet.Tab newTab = e.getSelectedTab();
            if ("scheduleTaskLogTab".equals(newTab.getName())) {
                scheduleTaskLogFrame.init(Collections.emptyMap());
            }
        });
    }

    /**
     * Protected factory methods let a subclass swap in its own table actions without changing
     * init.
     */
    protected Action getActionsTableCreateAction() {
        return new ActionsTableCreateAction();
    }

    protected Action getActionsTableEditAction() {
        return new ActionsTableEditAction();
    }

    protected Action getCreatedTasksTableEditAction() {
        return new CreatedTasksTableEditAction();
    }

    /**
     * Action for adding new scheduled actions
     */
    protected class ActionsTableCreateAction extends AbstractAction {

        public ActionsTableCreateAction() {
            super("create");
        }

        @Override
        public void actionPerform(Component component) {
            LoadContext ctx = getLoadContextForScheduleActionTypes();

            List<ScheduleActionType> scheduleActionTypes = getDsContext().getDataSupplier().loadList(ctx);

            // If we have only one type, show corresponding editor for it
            if (scheduleActionTypes.size() == 1) {
                ScheduleActionType scheduleActionType = scheduleActionTypes.get(0);

                // The type's entity name is resolved to a metaclass so the matching ScheduleAction
                // subclass can be created.
                MetaClass metaClass = metadata.getSession().getClass(scheduleActionType.getEntityName());
                if (metaClass == null)
                    throw new RuntimeException("Can't find meta class for entity " + scheduleActionType.getEntityName());

                Class clazz = metaClass.getJavaClass();
                try {
                    // newInstance needs a public no-argument constructor, and any failure here,
                    // including while opening the editor, is rethrown as a RuntimeException
                    // carrying the cause's text.
                    ScheduleAction scheduleAction = (ScheduleAction) clazz.newInstance();
                    scheduleAction.setType(scheduleActionType);
                    scheduleAction.setScheduleTask((ScheduleTask) scheduleTaskDs.getItem());

                    Window.Editor scheduleActionEditor = openEditor(scheduleActionType.getScreenId(), (Entity) scheduleAction,
                            WindowManager.OpenType.THIS_TAB);
                    // Linking the editor to scheduleActionsDs puts the new action into the
                    // collection shown by the actions table.
                    scheduleActionEditor.setParentDs(scheduleActionsDs);
                } catch (Exception e) {
                    throw new RuntimeException("Can't instantiate class: " + e);
                }
            }
            // Otherwise show selection dialog
            else {
                Map<String, Object> params = new HashMap<>();
                // The selection screen receives the task and the datasource so it can link the
                // chosen type's action in the same way.
                params.put("scheduleTask", scheduleTaskDs.getItem());
                params.put("scheduleActionsDs", scheduleActionsDs);
                openWindow("tm$ScheduleActionType.select", WindowManager.OpenType.THIS_TAB, params);
            }
        }

        @Override
        public String getCaption() {
            return getMessage("actions.Create");
        }
    }

    protected class ActionsTableEditAction extends ListAction {
        public ActionsTableEditAction() {
            super("edit");
        }

        @Override
        public void actionPerform(Component component) {
            // Only the first element of the selection is edited; an empty selection does nothing.
            Set selected = target.getSelected();
            if (!selected.isEmpty()) {
                ScheduleAction selectedAction = (ScheduleAction) selected.iterator().next();
                // The editor screen id comes from the action's own type, and scheduleActionsDs is
                // passed as the parent datasource.
                openEditor(
                        selectedAction.getType().getScreenId(),
                        (Entity) selectedAction,
                        WindowManager.OpenType.THIS_TAB,
                        scheduleActionsDs
                );
            }
        }

        @Override
        public String getCaption() {
            return getMessage("actions.Edit");
        }
    }

    protected class CreatedTasksTableEditAction extends ListAction {
        public CreatedTasksTableEditAction() {
            super("edit");
        }

        @Override
        public void actionPerform(Component component) {
            Set selected = target.getSelected();
            if (!selected.isEmpty()) {
                Task selectedTask = (Task) selected.iterator().next();
                // The user setting "openEditorMode" picks the tab mode: only the value "newTab"
                // opens a new tab, and anything else, including no setting, reuses this tab.
                UserSettingService uss = AppBeans.get("cuba_UserSettingService");
                WindowManager.OpenType openType = "newTab".equals(uss.loadSetting("openEditorMode")) ? WindowManager.OpenType.NEW_TAB : WindowManager.OpenType.THIS_TAB;

                Window window = openEditor(
                        "tm$Task.edit",
                        (Entity) selectedTask, openType);
                // Only a close with "commit" commits and then refreshes the table's datasource, so
                // the created tasks list shows the saved task; other close actions leave it
                // untouched.
                window.addListener(actionId -> {
                    if ("commit".equals(actionId)) {
                        target.getDatasource().commit();
                        target.getDatasource().refresh();
                    }
                });
            }
        }

        @Override
        public String getCaption() {
            return getMessage("edit");
        }
    }
}
