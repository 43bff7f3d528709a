/* Stand-in for the framework's GUI tier (reports add-on), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.browse;

import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.reports.entity.Report;

import javax.inject.Inject;

/** The list of reports. */
public class ReportBrowser extends AbstractLookup {

    @Inject
    protected Table<Report> reportsTable;
}
