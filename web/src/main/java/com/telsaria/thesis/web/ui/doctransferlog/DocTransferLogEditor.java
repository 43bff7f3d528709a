/*
 * Editor for one transfer log entry of a document. It keeps the return date field in step with the
 * returned checkbox and reloads the linked DocOfficeData for new entries. It also refuses to save
 * an unreturned original while another original of the same document is still out. init must run
 * before setItem, because setItem uses the returnDate field that init looks up. The sibling
 * entries used in the check come from the parent collection datasource of the item datasource.
 */
package com.telsaria.thesis.web.ui.doctransferlog;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocTransferLog;
import com.telsaria.thesis.core.enums.TransferLogType;
import com.telsaria.thesis.web.ui.tools.DocTransferLogTools;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class DocTransferLogEditor extends AbstractEditor<DocTransferLog> {

    @Inject
    protected CheckBox returned;
    @Inject
    protected LookupField type;
    @Inject
    protected DataSupplier dataService;
    @Inject
    protected DocTransferLogTools docTransferLogTools;

    protected DateField returnDate;
    protected CollectionPropertyDatasourceImpl<DocTransferLog, UUID> docTransferLogsCollectionDs;

    @Inject
    protected Datasource<DocTransferLog> docTransferLogDs;

    @Inject
    protected TimeSource timeSource;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // This component is looked up by id, not injected.
        returnDate = (DateField) getComponent("returnDate");

        // Checking returned makes the date required and editable and fills it with the current
        // time; unchecking clears the date and locks the field.
        docTransferLogDs.addItemPropertyChangeListener(e -> {
            if ("returned".equals(e.getProperty())) {
                returnDate.setRequired((Boolean) e.getValue());
                getItem().setReturnDate(Boolean.TRUE.equals(e.getValue()) ? timeSource.currentTimestamp() : null);
                returnDate.setEditable((Boolean) e.getValue());
            }
        });
    }

    @Override
    protected void initNewItem(DocTransferLog item) {
        DocOfficeData docOfficeData = item.getDocOfficeData();

        // Missing or not yet saved document data is left as it is; only persisted data is
        // reloaded.
        if (docOfficeData == null) return;

        if (PersistenceHelper.isNew(docOfficeData)) return;

        // Reloads with the "doc" view so the item holds the document data loaded in that view.
        LoadContext<? extends DocOfficeData> ctx = new LoadContext(docOfficeData.getClass())
                .setId(docOfficeData.getId()).setView("doc");

        docOfficeData = dataService.load(ctx);
        item.setDocOfficeData(docOfficeData);
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        // The cast expects the item datasource to be nested in a collection property datasource,
        // which supplies the other entries of the same document.
        docTransferLogsCollectionDs = (CollectionPropertyDatasourceImpl<DocTransferLog, UUID>)
                ((DatasourceImplementation) docTransferLogDs).getParent();
        // BooleanUtils.isTrue treats null as false, so an entry with no returned value starts with
        // the date locked and not required.
        boolean returned = BooleanUtils.isTrue(((DocTransferLog) item).getReturned());
        returnDate.setEditable(returned);
        returnDate.setRequired(returned);
    }

    private boolean isAllOriginalsReturned() {
        DocTransferLog item = getItem();
        List<DocTransferLog> docTransferLogs = docTransferLogTools
                .getNotReturnedOriginals(docTransferLogsCollectionDs, getDsContext().getDataSupplier(), item.getDocOfficeData());
        // The entry being edited is removed so it does not count against itself; if it was the
        // only outstanding original, the list becomes empty and the result is true.
        docTransferLogs.remove(item);

        return docTransferLogs.isEmpty();
    }

    @Override
    public void commitAndClose() {
        // The error needs three conditions together: another original is out, this entry is
        // explicitly not returned (null does not count), and its type is ORIGINAL. For example,
        // saving a second unreturned original is blocked, but marking it returned lets it save.
        if (!isAllOriginalsReturned() && BooleanUtils.isFalse(returned.getValue())
                && TransferLogType.ORIGINAL.equals(type.getValue())) {
            showNotification(getMessage("alreadyIssued"), Frame.NotificationType.ERROR);
        } else {
            super.commitAndClose();
        }
    }
}
