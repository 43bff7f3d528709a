/*
 * Sets up the department editor so that its parent-department picker opens the department lookup
 * screen with the editor's own screen parameters. It then fills defaults into that same parameter
 * map: whether the organization field may be edited, the edited department's organization and the
 * department itself. Values already present in the map are kept.
 */
package com.telsaria.thesis.web.ui.department;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;

import java.util.Map;

import javax.inject.Inject;

public class DepartmentEditor extends AbstractEditor {
    @Inject
    protected PickerField parentDepartment;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initDep(params);
    }

    private void initDep(Map<String, Object> params) {
        final Department item = (Department) params.get("ITEM");
        // Removes the stock lookup action so that the custom one added below is the picker's only
        // lookup action.
        parentDepartment.removeAction(parentDepartment.getAction(PickerField.LookupAction.NAME));
        PickerField.LookupAction parentDepartmentLookupAction = new PickerField.LookupAction(parentDepartment) {
            @Override
            public void actionPerform(Component component) {
                super.actionPerform(component);
            }
        };
        // The lookup action receives the editor's params map, which the steps below fill with
        // defaults.
        parentDepartmentLookupAction.setLookupScreen("df$Department.lookup");
        parentDepartmentLookupAction.setLookupScreenParams(params);
        parentDepartment.addAction(parentDepartmentLookupAction);

        // DepartmentLookupFrame enables its organization field only when this entry is TRUE, so
        // the default false leaves that field disabled.
        if (!params.containsKey("visibleOrganizationField")) {
            params.put("visibleOrganizationField", false);
        }

        // The organization is copied only when the caller gave none, the property is loaded in the
        // item's view and it is non-null.
        if (!ThesisScreenParameters.ORGANIZATION.isPresent(params)
                && TsPersistenceHelper.isPropertyAccessible((Entity) item, "organization")
                && item.getOrganization() != null) {
            ThesisScreenParameters.ORGANIZATION.set(params, item.getOrganization());
        }
        // The edited item becomes the default department unless a value is already present.
        if (!ThesisScreenParameters.DEPARTMENT.isPresent(params)) {
            ThesisScreenParameters.DEPARTMENT.set(params, item);
        }
    }
}
