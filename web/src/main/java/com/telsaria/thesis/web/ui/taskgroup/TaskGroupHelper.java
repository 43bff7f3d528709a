/*
 * Provides a Spring bean that opens the task group editor and builds new, unsaved task groups.
 * openTaskGroupEditor chooses the template or regular editor from the template param, fills in
 * params, and refreshes a datasource passed under collectionDatasource after a commit.
 * createTaskGroup makes a group owned by the session user and optionally copies card attachments
 * into it through cloneAttachment.
 */
package com.telsaria.thesis.web.ui.taskgroup;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupAttachment;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(TaskGroupHelper.NAME)
public class TaskGroupHelper {

    public static final String NAME = "thesis_TaskGroupHelper";

    private static Log log = LogFactory.getLog(TaskGroupHelper.class);

    @Inject
    protected WindowConfig windowConfig;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Overwritten with the chosen alias on every call to openTaskGroupEditor.
     */
    protected String windowAlias = "tm$TaskGroup.edit";

    /**
     * The caller's params map is modified in place: taskGroupCreated, and for TASK_GROUP groups
     * typeGroup, are added to it. Null params are replaced by a fresh map.
     */
    public Window openTaskGroupEditor(Map<String, Object> params,
                                      TaskGroup taskGroup) {
        if (params == null)
            params = new HashMap<String, Object>();
        params.put("taskGroupCreated", true);
        String alias;
        // A template value of true selects the template editor and marks the group as a template.
        // A missing or false value selects the regular editor and clears the flag.
        if (params.get("template") != null && (Boolean) params.get("template")) {
            taskGroup.setTemplate(true);
            alias = "tm$TaskGroupTemplate.edit";
        } else {
            taskGroup.setTemplate(false);
            alias = "tm$TaskGroup.edit";
        }
        windowAlias = alias;

        CollectionDatasource collectionDatasource = (CollectionDatasource) params.get("collectionDatasource");

        WindowInfo windowInfo = windowConfig.getWindowInfo(alias);
        if (TaskGroupType.TASK_GROUP.equals(taskGroup.getTaskGroupType()))
            params.put("typeGroup", "true");

        WindowManager.OpenType openType = WindowManager.OpenType.THIS_TAB;

        // An open type supplied through ThesisScreenParameters.OPEN_TYPE overrides the default
        // THIS_TAB.
        if (ThesisScreenParameters.OPEN_TYPE.isPresent(params)) {
            openType = (WindowManager.OpenType) ThesisScreenParameters.OPEN_TYPE.get(params);
        }

        Window resultWindow = App.getInstance().getWindowManager()
                .openEditor(windowInfo, taskGroup, openType, params);

        // The refresh listener is added only when a datasource was passed, and it fires only on
        // commit.
        if (collectionDatasource != null)
            resultWindow.addListener(actionId -> {
                if ("commit".equals(actionId)) {
                    collectionDatasource.refresh();
                }
            });

        return resultWindow;
    }

    /**
     * Returns a new group that has not been saved. The creator is the session's logged-in user and
     * the sub-creator is the current or substituted user. A null type leaves the group type unset.
     */
    protected TaskGroup createTaskGroup(List<CardAttachment> attachments,
                                    boolean cloneAttachments,
                                    String type) {

        UserSession userSession = userSessionSource.getUserSession();
        TaskGroup taskGroup = metadata.create(TaskGroup.class);
        taskGroup.setCreator(AppBeans.get(UserSessionSource.class).getUserSession().getUser());
        taskGroup.setSubCreator(userSession.getCurrentOrSubstitutedUser());

        if (type != null) {
            taskGroup.setTaskGroupType(TaskGroupType.fromId(type));
        }

        // attachments must be non-null when cloneAttachments is true, because it is iterated. Each
        // card attachment becomes a new TaskGroupAttachment.
        if (cloneAttachments) {
            List<TaskGroupAttachment> taskGroupAttachments = new ArrayList<>();
            for (CardAttachment attachment : attachments) {
                taskGroupAttachments.add(cloneAttachment(taskGroup, attachment));
            }
            taskGroup.setAttachments(taskGroupAttachments);
        }
        return taskGroup;
    }

    /**
     * Copies the type, comment, name, file and version number into a new attachment that points
     * back to the given group. The new attachment refers to the same file object as the source. It
     * is not added to the group's list here, so the caller must do that.
     */
    protected TaskGroupAttachment cloneAttachment(TaskGroup taskGroup,
                                                  Attachment srcAttachment) {
        TaskGroupAttachment taskGroupAttachment =
                metadata.create(TaskGroupAttachment.class);
        taskGroupAttachment.setAttachType(srcAttachment.getAttachType());
        taskGroupAttachment.setComment(srcAttachment.getComment());
        taskGroupAttachment.setName(srcAttachment.getName());
        taskGroupAttachment.setFile(srcAttachment.getFile());
        taskGroupAttachment.setVersionNum(srcAttachment.getVersionNum());
        taskGroupAttachment.setTaskGroup(taskGroup);

        return taskGroupAttachment;
    }

}
