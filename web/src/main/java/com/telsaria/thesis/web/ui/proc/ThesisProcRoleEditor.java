/*
 * Process role editor that hides the name label and field and the assign-to-creator components
 * during init. When an item is set, it makes the multiUser checkbox editable only if
 * processInfoService reports the role as multi-user.
 */
package com.telsaria.thesis.web.ui.proc;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.gui.app.proc.ProcRoleEditor;

import java.util.Map;

import javax.inject.Inject;

public class ThesisProcRoleEditor extends ProcRoleEditor {
    @Inject
    protected ProcessInfoService processInfoService;

    @Inject
    protected Label nameLabel;

    @Inject
    protected TextField name;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        hideAssignToCreator();
        nameLabel.setVisible(false);
        name.setVisible(false);
        // The required flag is cleared together with hiding, so the form does not demand a value
        // for a field the user cannot see.
        name.setRequired(false);
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        // Assumes the component "multiUser" exists and is a CheckBox, and that the item is a
        // ProcRole. Otherwise this throws.
        CheckBox multiUser = (CheckBox) getComponent("multiUser");
        ProcRole procRole = (ProcRole) item;
        multiUser.setEditable(processInfoService.isMultiUserProcRole(procRole));
    }

    protected void hideAssignToCreator() {
        getComponent("assignToCreatorLabel").setVisible(false);
        getComponent("assignToCreator").setVisible(false);
    }
}
