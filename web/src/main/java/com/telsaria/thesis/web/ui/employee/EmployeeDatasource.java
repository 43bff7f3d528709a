/*
 * A group datasource that, after committing, refreshes the main window's avatar when any deleted
 * employee's user needs it.
 */
package com.telsaria.thesis.web.ui.employee;

import com.telsaria.cuba.gui.data.impl.GroupDatasourceImpl;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.web.DocflowApp;

import java.util.ArrayList;
import java.util.List;

public class EmployeeDatasource extends GroupDatasourceImpl {

    @Override
    public void commit() {
        // The items are copied before super.commit() so the check still sees the employees that
        // were pending deletion.
        List<Object> itemsForCheck = new ArrayList<>(getItemsToDelete());
        super.commit();
        for (Object employee: itemsForCheck) {
            if (DocflowApp.getInstance().getMainWindow().needRefreshUserIndicator(((Employee) employee).getUser())) {
                DocflowApp.getInstance().getMainWindow().refreshUserAvatar();
                break;
            }
        }
    }
}
