/*
 * Shows employees in a group table. After the base browse setup, it applies the selection mode
 * from screen parameters, sets the open type of the create action, attaches an import action when
 * the layout has an import button, and adds a generated avatar column. The avatar column reloads
 * only the signed-in user's own row with its photo.
 */
package com.telsaria.thesis.web.ui.employee;

import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.web.ui.common.avatar.AvatarTools;
import com.telsaria.thesis.web.ui.correspondent.AbstractCorrespondentBrowseFrame;
import com.telsaria.thesis.web.ui.employee.action.ImportUsersAction;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.BooleanUtils;

public class EmployeeBrowseFrame extends AbstractCorrespondentBrowseFrame {

    @Inject
    protected CollectionDatasource<Employee, UUID> employeesDs;

    @Inject
    protected GroupTable employeesTable;

    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected DataSupplier dataSupplier;

    @Named("employeesTable.create")
    protected CreateAction createEmployeeAction;

    @Inject
    protected MessageTools messageTools;

    @Inject
    protected AvatarTools avatarTools;
    @Inject
    private ComponentsFactory componentsFactory;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // A missing MULTI_SELECT parameter means multi-select, so only an explicit false turns it
        // off. A departmentLookup of true forces multi-select back on either way.
        Boolean multiSelect = (Boolean) WindowParams.MULTI_SELECT.get(params);
        employeesTable.setMultiSelect(multiSelect == null || multiSelect);
        if (BooleanUtils.isTrue((Boolean) params.get("departmentLookup"))) {
            employeesTable.setMultiSelect(true);
        }

        // Uses the screen's open type when one is set and falls back to THIS_TAB.
        createEmployeeAction.setOpenType(openType == null ? WindowManager.OpenType.THIS_TAB : openType);

        initImportButton();

        addAvatarColumn();
    }

    protected void initImportButton() {
        // The import button is optional in the layout, and when it is absent nothing is attached.
        Button importButton = (Button) getComponent("import");
        if (importButton != null) {
            importButton.setDescription(getMessage("import"));

            // The import action works on the same employees datasource and opens with the same
            // open type as this screen.
            importButton.setAction(new ImportUsersAction("import", employeesDs, openType));
        }
    }

    @Override
    protected Table getTable() {
        return employeesTable;
    }

    protected void addAvatarColumn() {
        // Builds a new image component for each rendered row.
        employeesTable.addGeneratedColumn("avatar", entity -> {
            Employee employee = (Employee) entity;
            Embedded embedded = componentsFactory.createComponent(Embedded.class);

            // With substitution active, the substituted user is compared, not the logged-in one.
            User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();

            //if it's the current employee, reload with photo. Photo is not loaded in table
            if (employee.getUser() != null && employee.getUser().getId().equals(currentUser.getId())
                    && !PersistenceHelper.isNew(employee)) {
                // This reloads on every render of that row. New employees are excluded because
                // they cannot be reloaded.
                embedded.setSource(avatarTools.getEmployeeAvatarUrl(dataSupplier.reload(employee, "withPhoto")));
            } else {
                embedded.setSource(avatarTools.getEmployeeAvatarUrl(employee));
            }
            embedded.setType(Embedded.Type.IMAGE);
            embedded.setStyleName("user-avatar");
            return embedded;
        });
    }
}
