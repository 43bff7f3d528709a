/*
 * Builds the parameter frame for the workload diagram report. The user picks a department and an
 * employee. The employee options are filtered by the chosen department. When the department
 * changes, an employee who is not in it is cleared. init sets up both lookups and the department
 * listener, then refreshes the frame's datasources. getReportParams passes the two selections,
 * either of which may be null. modifyJson relabels the chart from localized messages.
 */
package com.telsaria.thesis.web.ui.diagramreports;

import com.google.gson.Gson;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.gui.components.lookup.SearchPickerFieldAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class WorkloadReportParamFrame extends DiagramReportParamFrame {

    @Inject
    protected LookupPickerField<Department> departmentLookup;

    @Inject
    protected LookupPickerField<Employee> employeeLookup;

    @Inject
    protected CollectionDatasource<Employee, UUID> employeeDs;

    @Inject
    protected DataSupplier dataSupplier;

    @Inject
    protected Metadata metadata;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        departmentLookup.removeAction("open");
        // The "open" action is always removed. A plain lookup also loses "lookup", while a
        // SearchPickerFieldAdapter keeps it and gains a clear action instead.
        if (!(departmentLookup instanceof SearchPickerFieldAdapter)) {
            departmentLookup.removeAction("lookup");
        } else {
            departmentLookup.addClearAction();
        }

        departmentLookup.addValueChangeListener(e -> {
            Department value = e.getValue();
            // The employee list is reloaded for the new department, including null when the
            // department is cleared.
            employeeDs.refresh(Collections.singletonMap("departmentDsParam", value));

            if (value == null) {
                employeeLookup.setValue(null);
            } else {
                Department department = departmentLookup.getValue();
                Employee employee = employeeLookup.getValue();

                View departmentWithEmployees = metadata.getViewRepository()
                        .getView(Department.class, "departmentWithEmployees");
                // The department is reloaded with the "departmentWithEmployees" view so its
                // employees can be checked. An employee outside it is cleared, and a null employee
                // also ends up set to null.
                Department reloaded =
                        dataSupplier.reload(department, departmentWithEmployees);

                if (!reloaded.getEmployees().contains(employee)) {
                    employeeLookup.setValue(null);
                }
            }
        });

        employeeLookup.removeAction("open");
        if (!(employeeLookup instanceof SearchPickerFieldAdapter)) {
            employeeLookup.removeAction("lookup");
        } else {
            employeeLookup.addClearAction();
        }

        // Loads all datasources once the listeners are in place.
        getDsContext().refresh();
    }

    @Override
    public Map<String, Object> getReportParams() {
        Department department = departmentLookup.getValue();
        Employee employee = employeeLookup.getValue();

        // A new map is built here instead of starting from super.getReportParams(), so only these
        // two keys are sent.
        Map<String, Object> params = new HashMap<>();
        params.put("departmentParam", department);
        params.put("employeeParam", employee);

        return params;
    }

    @Override
    protected String modifyJson(String chartJson) {
        Gson gson = new Gson();
        Map chart = gson.fromJson(chartJson, Map.class);

        Map<String, Object> category = (Map<String, Object>) chart.get("categoryAxis");
        String employees = messages.getMessage(DiagramReportsWindow.class, "employeeName");
        category.put("title", employees);

        List<Map> graphs = (List<Map>) chart.get("graphs");
        // Each graph's valueField is used as a message key for both its tooltip and its legend
        // title. A valueField "x" gives the message for "x" followed by " : [[value]]".
        for (Map graph : graphs) {
            String valueField = (String) graph.get("valueField");
            graph.put("balloonText", messages.getMessage(DiagramReportsWindow.class, valueField) + " : [[value]]");
            graph.put("title", messages.getMessage(DiagramReportsWindow.class, valueField));
        }

        List<Map> valueAxes = (List<Map>) chart.get("valueAxes");
        Map valueAxis = valueAxes.get(0);
        String assignmentsAmount = messages.getMessage(DiagramReportsWindow.class, "assignmentsAmount");
        valueAxis.put("title", assignmentsAmount);
        valueAxis.put("integersOnly", true);
        valueAxis.put("minimum", 0);

        return gson.toJson(chart);
    }
}
