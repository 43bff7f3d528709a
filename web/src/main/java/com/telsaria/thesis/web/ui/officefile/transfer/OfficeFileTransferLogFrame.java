/*
 * Frame that hosts the transfer log table of an office file. init adds a dialog-based create
 * action, which seeds each new entry with the current item of the host screen's officeFileDs, plus
 * dialog edit and remove actions. prepareActions then shows or hides all three by the file's
 * state, so it must be called after init, which registers the actions it looks up by id.
 */
package com.telsaria.thesis.web.ui.officefile.transfer;

import com.telsaria.cuba.gui.GuiDevelopmentException;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.ListActionType;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.enums.OfficeFileState;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

public class OfficeFileTransferLogFrame extends AbstractFrame {

    @Inject
    protected Table transferLogTable;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        transferLogTable.addAction(new CreateAction(transferLogTable, WindowManager.OpenType.DIALOG) {
            @Override
            public Map<String, Object> getInitialValues() {
                // The host's officeFileDs is looked up each time the action runs. A screen without
                // it gets a GuiDevelopmentException naming this frame, and the new log entry
                // receives that datasource's current item under "officeFile".
                Datasource<OfficeFile> ds = getDsContext().get("officeFileDs");
                if (ds == null) {
                    throw new GuiDevelopmentException("OfficeFileDs is null", frame.getId());
                }

                return Collections.singletonMap("officeFile", ds.getItem());
            }
        });
        transferLogTable.addAction(new EditAction(transferLogTable, WindowManager.OpenType.DIALOG));
        transferLogTable.addAction(new RemoveAction(transferLogTable, false));
    }

    public void prepareActions(OfficeFile officeFile) {
        // Compares numeric state ids: states whose id is lower than DESTROYED's keep create, edit
        // and remove visible, while DESTROYED and any state with a higher id hide them.
        boolean visible = (officeFile.getState().getId() < OfficeFileState.DESTROYED.getId());
        transferLogTable.getAction(ListActionType.CREATE.getId()).setVisible(visible);
        transferLogTable.getAction(ListActionType.EDIT.getId()).setVisible(visible);
        transferLogTable.getAction(ListActionType.REMOVE.getId()).setVisible(visible);
    }
}
