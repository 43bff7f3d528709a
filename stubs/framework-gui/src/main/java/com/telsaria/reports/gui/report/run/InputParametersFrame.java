/* Stand-in for the framework's GUI tier (reports add-on), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.run;

import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.reports.entity.Report;

import java.util.HashMap;
import java.util.Map;

/** The fields of a report's input parameters; collectParameters gives their values by field id. */
public class InputParametersFrame extends AbstractFrame {

    protected Report report;

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public Map<String, Object> collectParameters() {
        Map<String, Object> params = new HashMap<>();
        for (Component c : getComponents()) {
            if (c instanceof HasValue && c.getId() != null) {
                params.put(c.getId(), ((HasValue) c).getValue());
            }
        }
        return params;
    }
}
