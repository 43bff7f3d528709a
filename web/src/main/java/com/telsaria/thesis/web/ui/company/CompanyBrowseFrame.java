/*
 * Company browse frame that supplies the companies table and the companies import type to the
 * shared correspondent browse logic. On init it decides whether the table allows multi-select and
 * how new companies open.
 */
package com.telsaria.thesis.web.ui.company;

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

public class CompanyBrowseFrame extends AbstractCorrespondentBrowseFrame {

    @Inject
    protected CollectionDatasourceImpl companiesDs;

    @Inject
    protected Table companiesTable;

    @Named("companiesTable.create")
    protected CreateAction createCompanyAction;

    protected boolean isMultiSelectAllowed;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // An explicit isCompanyMultiSelectAllowed parameter wins; without it, multi-select is on
        // only when the frame is not shown as a lookup window, so a lookup gets single selection.
        if (params.get("isCompanyMultiSelectAllowed") != null) {
            isMultiSelectAllowed = (Boolean) params.get("isCompanyMultiSelectAllowed");
            companiesTable.setMultiSelect(isMultiSelectAllowed);
        } else {
            companiesTable.setMultiSelect(!(getFrame() instanceof Window.Lookup));
        }

        // openType comes from the parent class; when it is unset, newly created companies open in
        // the current tab.
        createCompanyAction.setOpenType(openType == null ? WindowManager.OpenType.THIS_TAB : openType);
    }

    @Override
    protected Table getTable() {
        return companiesTable;
    }

    @Override
    protected ImporterService.ImportEntitiesTypes getEntityFileType() {
        return ImporterService.ImportEntitiesTypes.COMPANIES;
    }
}
