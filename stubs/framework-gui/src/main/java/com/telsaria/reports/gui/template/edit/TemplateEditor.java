/* Stand-in for the framework's reports GUI, written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.template.edit;

import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.reports.entity.ReportOutputType;

import javax.inject.Inject;

/** The editor of a report template: its file, output type and the "alterable" (output type chosen at run) field. */
public class TemplateEditor extends AbstractEditor {

    @Inject
    protected CheckBox alterable;

    @Inject
    protected Label alterableLabel;

    /** Shows the fields that apply to the template as it now is (custom or file based, of the output type). */
    protected void setupVisibility(boolean customEnabled, ReportOutputType reportOutputType) {
        alterable.setVisible(true);
        alterableLabel.setVisible(true);
    }
}
