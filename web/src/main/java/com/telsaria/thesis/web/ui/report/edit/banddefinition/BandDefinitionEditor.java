/*
 * Report band definition editor whose view-edit button runs EditDataSetViewAction; it also
 * supplies the upper-case extensions that the action maps to the XLSX template type.
 */
package com.telsaria.thesis.web.ui.report.edit.banddefinition;

import com.telsaria.cuba.gui.components.Action;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BandDefinitionEditor extends com.telsaria.reports.gui.definition.edit.BandDefinitionEditor {

    protected List xlsExts = Arrays.asList("XLS", "XLSX");

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        Action editDataSetViewAction = new EditDataSetViewAction(this);
        viewEditButton.setAction(editDataSetViewAction);
    }

    public List getXlsExts() {
        return xlsExts;
    }
}
