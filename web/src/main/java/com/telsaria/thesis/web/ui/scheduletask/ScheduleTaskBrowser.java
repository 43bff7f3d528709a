/*
 * Schedule task list whose "create" popup button offers two actions: a new empty task, or a copy
 * of the selected one. Both open the "tm$ScheduleTask.edit" editor in the current tab and refresh
 * the table's datasource afterwards. Creating refreshes on any close; copying refreshes only on
 * "commit". The button is enabled only when the user may create ScheduleTask entities.
 */
package com.telsaria.thesis.web.ui.scheduletask;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.schedule.ScheduleTaskService;
import com.telsaria.thesis.core.entity.schedule.ScheduleTask;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class ScheduleTaskBrowser extends AbstractWindow {

    private Table table;
    private PopupButton create;

    @Inject
    protected Metadata metadata;
    @Inject
    protected DataSupplier dataSupplier;
    @Inject
    protected UserSession userSession;
    @Inject
    protected Security security;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        table = (Table) getComponent("table");
        create = (PopupButton) getComponent("create");

        // The popup is optional in the layout; without it, no create actions are added.
        if(create != null) {
            create.setEnabled(security.isEntityOpPermitted(
                    metadata.getSession().getClass(ScheduleTask.class), EntityOp.CREATE));
            // The anonymous subclass replaces the default "actions.Create" caption with this
            // screen's "createNew" message.
            create.addAction(new CreateAction() {
                @Override
                public String getCaption() {
                    return getMessage("createNew");
                }
            });

            create.addAction(new CreateFromCurrentAction());
        }
    }

    /**
     * Action with id "create" that opens the editor on a fresh ScheduleTask built by
     * metadata.create.
     */
    protected class CreateAction extends AbstractAction {
        private static final long serialVersionUID = -1030196636365183281L;

        protected CreateAction() {
            super("create");
            ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            // Uses the configured table-insert shortcut, so that key combination triggers this
            // action.
            setShortcut(config.getTableInsertShortcut());
        }

        @Override
        public void actionPerform(Component component) {
            ScheduleTaskBrowser.this.create.setPopupVisible(false);
            Map<String, Object> params = new HashMap<>();
            params.put("justCreated", true);
            Window window = openEditor("tm$ScheduleTask.edit",  metadata.create(ScheduleTask.class),
                    WindowManager.OpenType.THIS_TAB, params);
            // Refreshes on every close, whatever the action id, so a cancelled new task still
            // triggers a reload.
            window.addListener(actionId -> table.getDatasource().refresh());
        }

        @Override
        public String getCaption() {
            return messages.getMainMessage("actions.Create");
        }

        /**
         * Checks the CREATE permission on each call instead of caching it, using the same check
         * that enables the popup.
         */
        @Override
        public boolean isEnabled() {
            return AppBeans.get(Security.class).isEntityOpPermitted(
                    metadata.getSession().getClass(ScheduleTask.class), EntityOp.CREATE);
        }
    }

    /**
     * Action with id "actions.Copy" that duplicates the selected task through ScheduleTaskService.
     */
    protected class CreateFromCurrentAction extends AbstractAction {
        private static final long serialVersionUID = 2399839792500311745L;

        protected CreateFromCurrentAction() {
            super("actions.Copy");
        }

        @Override
        public void actionPerform(Component component) {
            create.setPopupVisible(false);
            ScheduleTask currentScheduleTask = (ScheduleTask) table.getDatasource().getItem();
            if (currentScheduleTask != null) {
                // The selected row is reloaded by id with the "edit" view before cloning, so the
                // clone is made from that view's data rather than from the table row.
                LoadContext<ScheduleTask> loadContext = new LoadContext<>(ScheduleTask.class);
                loadContext.setId(currentScheduleTask.getId());
                loadContext.setView("edit");
                currentScheduleTask = dataSupplier.load(loadContext);

                // The service bean is looked up by the name "tm_ScheduleTaskService" on each copy.
                ScheduleTaskService scheduleTaskService = AppBeans.get("tm_ScheduleTaskService");

                currentScheduleTask = scheduleTaskService.cloneScheduleTask(currentScheduleTask);

                Window window = openEditor("tm$ScheduleTask.edit", (Entity) currentScheduleTask, WindowManager.OpenType.THIS_TAB);
                // Only a "commit" close refreshes the table, so discarding the copy leaves the
                // list as it was.
                window.addListener(actionId -> {
                    if ("commit".equals(actionId))
                        table.getDatasource().refresh();
                });
            } else {
                // show notification if no object is selected
                showNotification(getMessage("selectScheduleTask.msg"), Frame.NotificationType.HUMANIZED);
            }
        }

        @Override
        public String getCaption() {
            return getMessage("actions.Copy");
        }
    }

}
