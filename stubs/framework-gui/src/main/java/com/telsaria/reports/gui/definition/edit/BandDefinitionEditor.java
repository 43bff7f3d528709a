/* Stand-in for the framework's reports GUI, written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.definition.edit;

import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.reports.entity.BandDefinition;

import javax.inject.Inject;

/**
 * The editor of a report's band (part of the report editor): its data sets ("dataSets" table over
 * "dataSetsDs"); "viewEditButton" edits the view of the selected entity data set.
 */
public class BandDefinitionEditor extends AbstractEditor<BandDefinition> {

    @Inject
    protected Button viewEditButton;
}
