/*
 * Dialog that asks for a schedule action type, then creates and opens a new schedule action of
 * that type. The caller must pass "scheduleTask" and "scheduleActionsDs" in params. The OK action
 * binds the new action to that task and closes this dialog with "commit". It then opens the type's
 * editor screen in the same tab, with scheduleActionsDs as the editor's parent datasource.
 */
package com.telsaria.thesis.web.ui.scheduletask;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.schedule.ScheduleAction;
import com.telsaria.thesis.core.entity.schedule.ScheduleActionType;
import com.telsaria.thesis.core.entity.schedule.ScheduleTask;

import java.util.Map;

public class ScheduleActionTypeSelect extends AbstractWindow {

    private LookupField<ScheduleActionType> scheduleActionTypes;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        scheduleActionTypes = getComponent("scheduleActionTypes");

        final ScheduleTask scheduleTask = (ScheduleTask)params.get("scheduleTask");
        final CollectionDatasource scheduleActionsDs = (CollectionDatasource)params.get("scheduleActionsDs");

        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                ScheduleActionType scheduleActionType = scheduleActionTypes.getValue();
                // With no type selected, a warning is shown and the dialog stays open.
                if (scheduleActionType == null) {
                    showNotification(getMessage("selectScheduleActionType.msg"), Frame.NotificationType.WARNING);
                    return;
                }

                // The type's entityName picks the meta class whose Java class is instantiated. An
                // unknown name throws before anything is created.
                MetaClass metaClass = AppBeans.get(Metadata.class).getSession().getClass(scheduleActionType.getEntityName());
                if (metaClass == null)
                    throw new RuntimeException("Can't find meta class for entity " + scheduleActionType.getEntityName());
                Class clazz = metaClass.getJavaClass();

                try {
                    // The class needs a no-argument constructor and must implement ScheduleAction.
                    // Any failure in this block, including opening the editor, is rethrown as a
                    // RuntimeException carrying the cause's text.
                    ScheduleAction scheduleAction = (ScheduleAction) clazz.newInstance();
                    scheduleAction.setType(scheduleActionTypes.getValue());
                    scheduleAction.setScheduleTask(scheduleTask);

                    close("commit");

                    Window.Editor scheduleActionEditor = openEditor(scheduleActionType.getScreenId(), (Entity) scheduleAction, WindowManager.OpenType.THIS_TAB);
                    scheduleActionEditor.setParentDs(scheduleActionsDs);

                } catch (Exception e) {
                    throw new RuntimeException("Can't instantiate class: " + e);
                }
            }

            @Override
            public String getCaption() {
                // Button captions come from the application's main message pack, not from this
                // screen's pack.
                return AppBeans.get(Messages.class).getMessage(AppConfig.getMessagesPack(), "actions.Ok");
            }
        });

        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                // Cancel closes with "windowClose", so a caller can tell it apart from the
                // "commit" close of the OK action.
                close("windowClose");
            }

            @Override
            public String getCaption() {
                return AppBeans.get(Messages.class).getMessage(AppConfig.getMessagesPack(), "actions.Cancel");
            }
        });
    }
}
