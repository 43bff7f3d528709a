/*
 * Edits a project group, replacing the parent-group picker's standard lookup with one that opens
 * the group lookup screen. The edited group is added to the screen parameters under "group", the
 * same key the browser's move action uses, and that parameter map is then handed to the lookup, so
 * the lookup is told which group is being edited.
 */
package com.telsaria.thesis.web.ui.projectgroup;

import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.entity.ProjectGroup;

import java.util.Map;

import javax.inject.Inject;

public class ProjectGroupEditor extends AbstractEditor<ProjectGroup> {

    @Inject
    private PickerField parentProjectGroup;

    protected CollectionDatasourceImpl projectGroupDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Must precede initProjectGroupHierarchy, since the same map, with this entry, becomes the
        // lookup's parameters.
        params.put("group", WindowParams.ITEM.getEntity(params));

        initProjectGroupHierarchy(params);
    }

    private void initProjectGroupHierarchy(Map<String, Object> params) {

        // The default lookup action is removed first so the picker keeps only the replacement
        // added below.
        parentProjectGroup.removeAction(parentProjectGroup.getAction(PickerField.LookupAction.NAME));

        PickerField.LookupAction parentProjectGroupLookupAction = new PickerField.LookupAction(parentProjectGroup) {};
        parentProjectGroupLookupAction.setLookupScreen("tm$ProjectGroup.lookup");
        // This flag is added to the shared params map as well, so the lookup screen receives it
        // together with "group".
        params.put("useDefaultDialogSizeParams", true);
        parentProjectGroupLookupAction.setLookupScreenParams(params);
        parentProjectGroup.addAction(parentProjectGroupLookupAction);
    }
}
