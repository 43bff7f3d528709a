package com.telsaria.thesis.web.ui.doctransferlog;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocTransferLog;
import com.telsaria.thesis.core.enums.TransferLogType;
import com.telsaria.thesis.web.ui.tools.DocTransferLogTools;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.BooleanUtils;

/**
 * @deprecated Use {@link DocTransferLogTools} instead
 */
@Deprecated
public class DocTransferLogHelper {

    /**
     * An original counts as not returned when the returned flag is false or null.
     */
    protected static boolean isNotReturnedOriginal(DocTransferLog docTransferLog) {
        return (docTransferLog.getType() == TransferLogType.ORIGINAL)
                && BooleanUtils.isNotTrue(docTransferLog.getReturned());
    }

    /**
     * Get not returned original docs for DocOfficeData
     * @param docTransferLogDs docTransferLog ds
     * @param docOfficeData docOfficeData ref
     * @return list of DocTransferLogs which should be retuned
     */
    public static List<DocTransferLog> getNotReturnedOriginals(CollectionPropertyDatasourceImpl<DocTransferLog, UUID> docTransferLogDs,
                                                               DataSupplier dataSupplier, DocOfficeData docOfficeData) {
        // Delegates to the DocTransferLogTools bean, so the results match it.
        return AppBeans.get(DocTransferLogTools.class).getNotReturnedOriginals(docTransferLogDs, dataSupplier, docOfficeData);
    }
}
