/*
 * Script built from a report data set, with id "<report>___<band>___<data set>", for example
 * "Sales___Header___rows", keeping the data set so edited text can be written back.
 */
package com.telsaria.thesis.core.utils.scriptmigration;

import com.telsaria.reports.entity.DataSet;

class ReportScript extends Script {
    DataSet dataSet;

    ReportScript(DataSet dataSet) {
        this(dataSet.getText(), getScriptId(dataSet));
        this.dataSet = dataSet;
    }

    ReportScript(String text, String id) {
        super(text, id);
    }

    private static String getScriptId(DataSet script) {
        return script.getBandDefinition().getReport().getName()
                + ID_SEPARATOR
                + script.getBandDefinition().getName()
                + ID_SEPARATOR
                + script.getName();
    }
}
