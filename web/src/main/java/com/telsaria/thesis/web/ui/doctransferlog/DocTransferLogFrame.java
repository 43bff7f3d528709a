/*
 * Frame inside a document screen that lists the document's transfer log entries, with create, edit
 * and remove actions on the table. New entries are prefilled with the current document and the
 * current time. validate adds an error when more than one original is out, and setEditable turns
 * the buttons panel and every table action on or off.
 */
package com.telsaria.thesis.web.ui.doctransferlog;

import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocTransferLog;
import com.telsaria.thesis.web.ui.tools.DocTransferLogTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class DocTransferLogFrame extends AbstractFrame {

    @Inject
    protected TimeSource timeSource;
    @Inject
    protected DocTransferLogTools docTransferLogTools;
    @Inject
    protected Datasource<DocOfficeData> docOfficeDataDs;
    @Inject
    protected CollectionPropertyDatasourceImpl<DocTransferLog, UUID> docTransferLogsDs;
    @Inject
    protected Table docTransferLogTable;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Create and edit open their editors in the current tab.
        docTransferLogTable.addAction(new CreateAction(docTransferLogTable, WindowManager.OpenType.THIS_TAB) {
            @Override
            public Map<String, Object> getInitialValues() {
                // These values prefill a new entry: the document shown in docOfficeDataDs and the
                // current timestamp as the transfer date.
                Map<String, Object> values = new HashMap<>(2);

                values.put("docOfficeData", docOfficeDataDs.getItem());
                values.put("transferDate", timeSource.currentTimestamp());

                return values;
            }
        });
        docTransferLogTable.addAction(new EditAction(docTransferLogTable, WindowManager.OpenType.THIS_TAB));
        docTransferLogTable.addAction(new RemoveAction(docTransferLogTable, false));
    }

    /**
     * The host screen must call this itself. One unreturned original is allowed, so two or more
     * add an error on the table.
     */
    public void validate(ValidationErrors errors) {
        List<DocTransferLog> docTransferLogs = docTransferLogTools.getNotReturnedOriginals(docTransferLogsDs,
                getDsContext().getDataSupplier(), docOfficeDataDs.getItem());

        if (docTransferLogs.size() > 1) {
            errors.add(docTransferLogTable, getMessage("alreadyIssued"));
        }
    }

    /**
     * Disables the buttons panel and also each action, so the actions cannot be triggered while
     * disabled.
     */
    public void setEditable(boolean editable) {
        docTransferLogTable.getButtonsPanel().setEnabled(editable);
        for (Action action: docTransferLogTable.getActions()) {
            action.setEnabled(editable);
        }
    }
}
