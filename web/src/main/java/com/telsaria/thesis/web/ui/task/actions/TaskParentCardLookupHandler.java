/*
 * Parent-card lookup for tasks that can carry a document's resolution into the new task.
 * isCloneAttachmentsDialogNeeded has to run first. When the parent is a Doc of a type listed in
 * ThesisConfig, it records the Doc's resolution in resolutionText. That recorded text forces the
 * dialog to show, selects its message, and makes copyAttachments rebuild the task name and full
 * description through TaskResolution from the parent and the task.
 */
package com.telsaria.thesis.web.ui.task.actions;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.gui.app.TaskResolution;
import com.telsaria.thesis.web.ui.common.ParentCardLookupHandler;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TaskParentCardLookupHandler extends ParentCardLookupHandler {

    /**
     * Null until isCloneAttachmentsDialogNeeded finds a resolution on a listed Doc parent. No code
     * here sets it back to null.
     */
    protected String resolutionText;

    protected Metadata metadata = AppBeans.get(Metadata.NAME);

    protected Configuration configuration = AppBeans.get(Configuration.NAME);

    protected TaskResolution taskResolution = AppBeans.get("thesis_TaskResolution");

    public TaskParentCardLookupHandler(Task card, AbstractEditor editor) {
        super(card, editor);
    }

    @Override
    protected void copyAttachments(List<CardAttachment> attachments) {
        // The name and description are rebuilt before the base class copies the attachments.
        if (resolutionText != null) {
            ((Task) card).setTaskName(taskResolution.getTaskName((Doc) parentCard, (Task) card));
            ((Task) card).setFullDescr(taskResolution.getTaskFullDesc((Doc) parentCard, (Task) card));
        }
        super.copyAttachments(attachments);
    }

    @Override
    protected boolean isCloneAttachmentsDialogNeeded(List<CardAttachment> attachments) {
        // If a listed Doc has a null resolution, resolutionText is not set and the decision falls
        // back to the base rule.
        if (parentCard instanceof Doc && copyResolutionRequired()) {
            resolutionText = ((Doc) parentCard).getResolution();
        }

        return resolutionText != null || super.isCloneAttachmentsDialogNeeded(attachments);
    }

    @Override
    public String getDialogHeader() {
        return messages.getMessage(editor.getMessagesPack(), "dialogs.copyResolutionCaption");
    }

    @Override
    public String getDialogMessage() {
        // The full-text message is chosen when a resolution was recorded.
        String key = resolutionText != null ?
                "dialogs.copyResolutionFullText" :
                "dialogs.copyResolutionText";
        return messages.getMessage(editor.getMessagesPack(), key);
    }

    protected boolean copyResolutionRequired() {
        // The setting is a comma-separated list of entity names. For each name it resolves the
        // effective class and returns true at the first one whose meta class equals the parent's.
        // A blank setting, or no match, returns false.
        String copyResolutionRequiredTypes = configuration.getConfig(ThesisConfig.class).getResolutionCopyRequiredDocTypes();
        if (StringUtils.isNotBlank(copyResolutionRequiredTypes)) {
            for (String entityMetaName : StringUtils.split(copyResolutionRequiredTypes, ",")) {
                if (parentCard.getMetaClass().equals(metadata.getClass(metadata.getExtendedEntities().getEffectiveClass(entityMetaName)))) {
                    return true;
                }
            }
        }
        return false;
    }
}
