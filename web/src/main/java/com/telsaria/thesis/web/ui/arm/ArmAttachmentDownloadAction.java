/*
 * Action that downloads or shows the file of whichever attachment its handler reports as current,
 * through the ExportDisplay bean.
 */
package com.telsaria.thesis.web.ui.arm;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.workflow.core.entity.Attachment;

public class ArmAttachmentDownloadAction extends AbstractAction {

    protected CollectionDatasource attachmentDs;
    protected MetaClass metaClass;
    protected ArmAttachmentFrame.AttachmentsHandler handler;

    public ArmAttachmentDownloadAction(CollectionDatasource attachmentDs, ArmAttachmentFrame.AttachmentsHandler handler) {
        // The string passed to the superclass is the action id.
        super("actions.MultiDownload");
        this.attachmentDs = attachmentDs;
        this.metaClass = attachmentDs.getMetaClass();
        this.handler = handler;
    }

    @Override
    public void actionPerform(Component component) {
        Attachment attachment = handler.getAttachmentByPos();
        // Nothing happens when the handler returns null, that is, when no attachment is selected.
        if (attachment != null)
            AppBeans.get(ExportDisplay.class).show(attachment.getFile());
    }

}
