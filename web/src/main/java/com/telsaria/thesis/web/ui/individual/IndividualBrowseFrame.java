/*
 * Browse frame for individual correspondents that plugs its table, create action and import entity
 * type into the shared correspondent browse frame. init sets multi-selection and the create
 * action's open mode once the inherited setup has run.
 */
package com.telsaria.thesis.web.ui.individual;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.app.ImporterService;
import com.telsaria.thesis.web.ui.correspondent.AbstractCorrespondentBrowseFrame;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class IndividualBrowseFrame extends AbstractCorrespondentBrowseFrame {

    @Inject
    protected CollectionDatasourceImpl individualsDs;
    @Inject
    protected Table individualsTable;
    @Named("individualsTable.create")
    protected CreateAction createIndividualAction;

    protected boolean isMultiSelectAllowed;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // An explicit Boolean parameter overrides the default; otherwise the table allows
        // multi-selection unless the frame is opened as a Lookup window.
        if (params.get("isIndividualMultiSelectAllowed") != null) {
            isMultiSelectAllowed = (Boolean) params.get("isIndividualMultiSelectAllowed");
            individualsTable.setMultiSelect(isMultiSelectAllowed);
        } else {
            individualsTable.setMultiSelect(!(getFrame() instanceof Window.Lookup));
        }

        // Uses the inherited openType and falls back to opening new records in the current tab
        // when it is null.
        createIndividualAction.setOpenType(openType == null ? WindowManager.OpenType.THIS_TAB : openType);
    }

    @Override
    protected Table getTable() {
        return individualsTable;
    }

    @Override
    protected ImporterService.ImportEntitiesTypes getEntityFileType(){
        return ImporterService.ImportEntitiesTypes.INDIVIDUALS;
    }
}
