/*
 * Edit rules for task patterns: an unsaved pattern, its creator or an administrator may edit it
 * and its attachments, and the main attachment column is always enabled.
 */
package com.telsaria.thesis.shared.workflow.permission;

import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.thesis.core.entity.TaskPattern;

import java.util.Map;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@ManagedBean(TaskPatternAccessManager.NAME)
@Scope("prototype")
public class TaskPatternAccessManager<T extends TaskPattern> extends DefaultCardAccessManager<T> {

    public static final String NAME = "thesis_taskPatternAccessManager";

    public TaskPatternAccessManager(T item, Map<String, Object> params) {
        super(item, params);
    }

    @Override
    public boolean isGlobalEditable() {
        return PersistenceHelper.isNew(item) || isUserCardCreator() || userSessionTools.isCurrentUserAdministrator();
    }

    @Override
    public boolean isCardAttachmentsEditable() {
        // Attachment editing follows general editing exactly and ignores the inherited attachment
        // rule.
        return isGlobalEditable();
    }

    @Override
    public boolean isAttachmentMainColumnEnabled() {
        return true;
    }
}
