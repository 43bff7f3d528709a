/*
 * Lookup screen listing task types, with a remove action added to the table at init. Removal first
 * asks for confirmation. After OK, it refuses to delete the configured default task type or any
 * type for which the TaskmanService counts tasks or patterns, and reports each outcome as a
 * notification. The datasource is then committed. On a runtime failure it is refreshed before the
 * exception is rethrown.
 */
package com.telsaria.thesis.web.ui.tasktype;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.TaskType;

import java.util.Map;

import javax.inject.Inject;

public class TaskTypeBrowser extends AbstractLookup {
    @Inject
    protected Table<TaskType> table;
    @Inject
    protected CollectionDatasource taskTypesDs;
    @Inject
    protected ClientConfiguration configuration;
    @Inject
    protected TaskmanService service;
    @Inject
    protected Messages messages;
    @Inject
    protected UserSession userSession;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // The action is created with the id "remove", and its shortcut comes from ClientConfig.
        table.addAction(new RemoveAction());
    }

    /**
     * Read through getConfigCached, so repeated removals do not reload the config each time.
     */
    protected TaskType getDefaultTaskType() {
        return configuration.getConfigCached(DefaultEntityConfig.class).getTaskTypeDefault();
    }

    /**
     * Table action whose enabled state combines the base action's state with DELETE permission on
     * the datasource's entity.
     */
    protected class RemoveAction extends AbstractAction {

        public RemoveAction() {
            super("remove");

            ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            setShortcut(config.getTableRemoveShortcut());
        }

        @Override
        public String getCaption() {
            return getMessage("actions.Remove");
        }

        @Override
        public boolean isEnabled() {
            // Disabled whenever the user lacks DELETE permission on the datasource's meta class,
            // even if the base action is enabled.
            return super.isEnabled() &&
                    AppBeans.get(Security.class).isEntityOpPermitted(taskTypesDs.getMetaClass(), EntityOp.DELETE);
        }

        protected long getTasksAndPatternsCount(TaskType taskType){
            return service.getTasksAndPatternsCount(taskType.getId());
        }

        @Override
        public void actionPerform(Component component) {
            // The enabled state is checked again here, so invoking the action while it is
            // disabled, for example through its shortcut, does nothing.
            if (!isEnabled()) {
                return;
            }
            // Only a single selected row is handled; with no selection no dialog is shown.
            final TaskType taskType = table.getSingleSelected();
            if (taskType != null){
                final String messagesPackage = AppConfig.getMessagesPack();
                getFrame().showOptionDialog(
                        messages.getMessage(messagesPackage, "dialogs.Confirmation"),
                        messages.getMessage(messagesPackage, "dialogs.Confirmation.Remove"),
                        Frame.MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.OK) {
                                    // Removal runs only when OK is chosen, and it uses the task
                                    // type captured when the action fired, not the selection at
                                    // the time of the click.
                                    @Override
                                    public void actionPerform(Component comp) {
                                        doRemove(taskType);
                                    }

                                    // Both dialog buttons override isEnabled to return true
                                    // regardless of their base state.
                                    @Override
                                    public boolean isEnabled() {
                                        return true;
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL) {
                                    @Override
                                    public boolean isEnabled() {
                                        return true;
                                    }
                                }
                        }
                );
            }
        }

        protected void doRemove(TaskType taskType){
            // The count is fetched before the default check, so the service is called even for the
            // default type.
            final long countTask = getTasksAndPatternsCount(taskType);
            // The default type is matched by equals, not by reference.
            if (!taskType.equals(getDefaultTaskType())){
                // Example: a type used by 3 tasks or patterns is kept, and the notification is
                // formatted with 3.
                if (countTask > 0) {
                    showNotification(
                            formatMessage("dialogs.Confirmation.Count", countTask),
                            Frame.NotificationType.HUMANIZED);
                } else {
                    // This removes the item only from the datasource; storage changes happen
                    // through the commit below.
                    taskTypesDs.removeItem(taskType);
                    showNotification(
                            formatMessage("dialogs.Confirmation.Delete", taskType.getInstanceName()),
                            Frame.NotificationType.HUMANIZED);
                }
            } else {
                // The message for the default type is a format pattern filled with the type's
                // instance name.
                showNotification(
                        String.format(
                                getMessage("defaultTaskType.message"),
                                taskType.getInstanceName()),
                        Frame.NotificationType.HUMANIZED);
            }

            // The commit runs on every branch, including when nothing was removed.
            try {
                taskTypesDs.commit();
            } catch (RuntimeException e) {
                // On failure the datasource is reloaded so the table reflects stored state, and
                // then the exception propagates to the caller.
                taskTypesDs.refresh();
                throw e;
            }
        }
    }
}
