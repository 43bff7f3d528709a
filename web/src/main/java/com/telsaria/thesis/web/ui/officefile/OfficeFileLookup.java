/*
 * Lists office files for selection and narrows its datasource from screen parameters before the
 * first load. With a department parameter, the ids of that department's hierarchy are put into the
 * parameters under "departments". When an organization parameter is present but null, the query is
 * replaced by one for files with a fixed state value and no nomenclature organization.
 */
package com.telsaria.thesis.web.ui.officefile;

import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class OfficeFileLookup extends AbstractLookup {
    @Inject
    protected CollectionDatasource officeFilesDs;
    @Inject
    protected OrgStructureService orgStructureService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        refreshDs(params);
    }

    /**
     * The ids are written into the same params map that init received, so that map must be
     * mutable. The datasource is refreshed on every path.
     */
    protected void refreshDs(Map<String, Object> params) {
        if (ThesisScreenParameters.DEPARTMENT.isPresent(params)) {
            List<Department> departments = orgStructureService
                    .getDepartmentsHierarchy((Department) ThesisScreenParameters.DEPARTMENT.get(params));
            List<UUID> departmentIds = new ArrayList<>(departments.size());
            for(Department department : departments) {
                departmentIds.add(department.getId());
            }
            params.put("departments", departmentIds);
            officeFilesDs.refresh();
        } else {
            if (ThesisScreenParameters.ORGANIZATION.isPresent(params)
                    && ThesisScreenParameters.ORGANIZATION.get(params) == null) {
                officeFilesDs.setQuery("select o from df$OfficeFile o where o.state = 10 and o.nomenclature.organization is null");
            }
            officeFilesDs.refresh();
        }
    }
}
