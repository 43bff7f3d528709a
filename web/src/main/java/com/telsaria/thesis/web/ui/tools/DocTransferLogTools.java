/*
 * Finds a document's ORIGINAL transfer log entries that are not yet returned, combining stored
 * rows with unsaved edits in a datasource. The query loads entries whose returned flag is false or
 * null. Pending updates and deletions then drop the stale loaded rows, and pending creations and
 * updates that still qualify are added.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocTransferLog;
import com.telsaria.thesis.core.enums.TransferLogType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.stereotype.Component;

@Component(DocTransferLogTools.NAME)
@SuppressWarnings("unused")
public class DocTransferLogTools {

    public static final String NAME = "thesis_DocTransferLogTools";

    /**
     * Applies the query's filter in memory; BooleanUtils.isNotTrue treats a null returned flag the
     * same as false.
     */
    protected boolean isNotReturnedOriginal(DocTransferLog docTransferLog) {
        return (docTransferLog.getType() == TransferLogType.ORIGINAL) && BooleanUtils.isNotTrue(docTransferLog.getReturned());
    }

    public List<DocTransferLog> getNotReturnedOriginals(@Nullable CollectionPropertyDatasourceImpl<DocTransferLog, UUID> docTransferLogDs,
                                                        DataSupplier dataSupplier, DocOfficeData docOfficeData) {
        LoadContext<DocTransferLog> ctx = new LoadContext<>(DocTransferLog.class).setView("_local");
        ctx.setQueryString("select d from df$DocTransferLog d where d.type = :type and d.docOfficeData.id = :currentDocId " +
                "and (d.returned = FALSE " +
                "   or d.returned is null)")
                .setParameter("type", TransferLogType.ORIGINAL.getId())
                .setParameter("currentDocId", docOfficeData.getId());
        List<DocTransferLog> docTransferLogs = dataSupplier.loadList(ctx);
        // Without a datasource, the query result is returned exactly as loaded.
        if (docTransferLogDs != null) {
            ArrayList<DocTransferLog> irrelevantItems = new ArrayList<>();
            irrelevantItems.addAll(docTransferLogDs.getItemsToUpdate());
            irrelevantItems.addAll(docTransferLogDs.getItemsToDelete());
            ArrayList<DocTransferLog> changedItems = new ArrayList<>();
            changedItems.addAll(docTransferLogDs.getItemsToCreate());
            changedItems.addAll(docTransferLogDs.getItemsToUpdate());
            // Removal uses entity equality, so a loaded row whose edit is pending is taken out.
            // Example: an original marked returned in the editor is removed here and not added
            // below, while one still unreturned is added back once.
            for (DocTransferLog dtl : irrelevantItems) {
                docTransferLogs.remove(dtl);
            }
            for (DocTransferLog dtl : changedItems) {
                if (isNotReturnedOriginal(dtl)) {
                    docTransferLogs.add(dtl);
                }
            }
        }
        return docTransferLogs;
    }
}
