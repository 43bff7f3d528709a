/*
 * Creates a fast-upload field for an attachment frame by handing every argument unchanged to the
 * FileDownloadTools bean, which it looks up on each call.
 */
package com.telsaria.thesis.web.ui.arm;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.web.ui.tools.FileDownloadTools;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

@Deprecated
public class ArmAttachmentActionsHelper {

    /**
     * The upload screen id and open type decide which editor opens for an uploaded file; see
     * ArmAttachmentFrame.initFastUpload for a caller.
     */
    public static FileUploadField createFastUploadButton(final ArmAttachmentFrame frame,
                                                         final CollectionDatasource attachmentDatasource,
                                                         final AttachmentCreator creator,
                                                         final String uploadScreenId,
                                                         final WindowManager.OpenType openType) {
        return AppBeans.get(FileDownloadTools.class).createFastUploadButton(frame, attachmentDatasource, creator, uploadScreenId, openType);
    }
}
