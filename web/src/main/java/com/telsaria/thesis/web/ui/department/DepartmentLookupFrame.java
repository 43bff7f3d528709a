/*
 * Shows the departments of a chosen organization as a tree table and leaves out some departments.
 * init loads the organizations, optionally enables the organization field, preselects the
 * organization from the screen parameters, reads extra departments to exclude and wires the search
 * button. Both a change of the current organization and the search button call refreshTree.
 * refreshTree excludes the "department" window parameter together with every descendant, found by
 * recursive queries through DataService, plus the extra departments. It then reloads the tree
 * datasource for the field's organization and expands every node.
 */
package com.telsaria.thesis.web.ui.department;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;

public class DepartmentLookupFrame extends AbstractFrame {

    /**
     * Key of the params entry whose collection of departments is always excluded from the tree.
     */
    public static final String PARAM_KEY_EXCLUDE_DEPARTMENTS = "excludeDepartments";

    @Inject
    protected CollectionDatasource<Organization, UUID> organizationsDs;
    @Inject
    protected TextField<String> searchSimpleText;
    @Named("organization")
    protected LookupField organizationField;
    @Named("departmentsTable")
    protected TreeTable tree;
    @Named("departmentsDsH")
    protected CollectionDatasource treeDS;
    @WindowParam(name = "department")
    protected Department parentDepartment;
    @Inject
    protected Button searchSimple;
    @Inject
    protected DataService dataService;

    /**
     * Stays null unless the key was present in init; when set, it is added to the exclusions on
     * every refresh.
     */
    protected Collection extExcludeDepartments;

    @Override
    public void init(Map<String, Object> params) {
        // The caller's own value for this window parameter is kept; the default true is added only
        // when none is given, before super.init runs.
        params.putIfAbsent(WindowParams.DISABLE_RESUME_SUSPENDED.name(), true);
        super.init(params);

        // The organization options are loaded before an organization is preselected at the lines
        // below.
        organizationsDs.refresh();
        organizationField.setNullOptionVisible(false);

        // Without the key the field keeps its default state. With it, any value other than Boolean
        // TRUE, including null, disables the field.
        if (params.containsKey("visibleOrganizationField")) {
            organizationField.setEnabled(Boolean.TRUE.equals(params.get("visibleOrganizationField")));
        }

        // The listener is registered before the preselection below.
        initOrganizationListener();

        final Organization organization = (Organization) ThesisScreenParameters.ORGANIZATION.get(params);
        if (organization != null) {
            organizationField.setValue(organization);
        }
        //departments that have to be excluded from the tree
        if (params.containsKey(PARAM_KEY_EXCLUDE_DEPARTMENTS)) {
            extExcludeDepartments = (Collection) params.get(PARAM_KEY_EXCLUDE_DEPARTMENTS);
        }
        initSearchAction();

        // Focus goes to the search text when an organization is already chosen, otherwise to the
        // organization field.
        if (organizationField.getValue() != null) {
            searchSimpleText.requestFocus();
        } else {
            organizationField.requestFocus();
        }
    }

    protected void initSearchAction() {
        searchSimple.setAction(new AbstractAction("search") {
            @Override
            public void actionPerform(Component component) {
                // The search uses the same parentDepartment exclusions as an organization change.
                refreshTree(parentDepartment);
            }

            public String getCaption() {
                return DepartmentLookupFrame.this.getMessage("actions.Apply");
            }
        });
    }

    protected void initOrganizationListener() {
        organizationsDs.addItemChangeListener(e -> refreshTree(parentDepartment));
    }

    /**
     * For example, if parent A has child B and B has child C, the excluded list is [A, B, C]
     * followed by any departments from the excludeDepartments parameter.
     */
    protected void refreshTree(Department parent) {
        List<Department> excludeDepartments = new ArrayList<>();
        if (parent != null) {
            excludeDepartments.add(parent);
            getChildDepartments(parent, excludeDepartments);
        }
        if (extExcludeDepartments != null) {
            excludeDepartments.addAll(extExcludeDepartments);
        }
        Map<String, Object> paramsMap = new HashMap<>();
        // placeholder entity so the "departments" parameter is never an empty list
        if (excludeDepartments.isEmpty()) {
            // The placeholder is created through Metadata and is only used as the query parameter.
            excludeDepartments.add(AppBeans.get(Metadata.class).create(Department.class));
        }
        paramsMap.put("departments", excludeDepartments);
        // The organization comes from the field's current value, which may be null.
        ThesisScreenParameters.ORGANIZATION.set(paramsMap, organizationField.getValue());
        treeDS.refresh(paramsMap);
        // The notice appears only when the search text is not blank and the refreshed tree has no
        // items.
        if (!StringUtils.isBlank(searchSimpleText.getValue()) && treeDS.getItemIds().size() == 0) {
            showNotification(getMessage("validTreeDepartments"), Frame.NotificationType.HUMANIZED);
        }
        tree.expandAll();
    }

    /**
     * Works depth-first and appends each level's children before it descends into them, with one
     * query per visited department. The _minimal view loads only the fields needed to use the
     * departments as query parameters.
     */
    protected void getChildDepartments(Department parent, List<Department> departments) {
        LoadContext<Department> ctx = new LoadContext<>(Department.class).setView("_minimal");
        ctx.setQueryString("select p from df$Department p where p.parentDepartment.id = :parent")
                .setParameter("parent", parent);
        List<Department> departmentList = dataService.loadList(ctx);
        departments.addAll(departmentList);
        for (Department child : departmentList) {
            getChildDepartments(child, departments);
        }
    }
}
