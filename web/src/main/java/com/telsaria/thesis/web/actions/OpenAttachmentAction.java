/*
 * Wraps a single attachment as a UI action. Performing it hands the attachment's file to the
 * export display. Unless a caption was set explicitly, the caption is built from the attachment
 * name plus the file extension, or from the file name when the attachment has no name.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.workflow.core.entity.Attachment;

import org.apache.commons.lang.StringUtils;

public class OpenAttachmentAction extends AbstractAction {

    protected Attachment attachment;

    public OpenAttachmentAction(Attachment attachment) {
        this("open", attachment);
    }

    public OpenAttachmentAction(String id, Attachment attachment) {
        super(id);
        this.attachment = attachment;
    }

    @Override
    public void actionPerform(Component component) {
        // An attachment without a file has nothing to show, so the action silently does nothing
        // and no export display is fetched.
        if (attachment.getFile() == null)
            return;

        ExportDisplay exportDisplay = (ExportDisplay) AppBeans.get(ExportDisplay.NAME);
        exportDisplay.show(attachment.getFile());
    }

    @Override
    public String getCaption() {
        return caption == null ? getAttachmentName() : caption;
    }

    /**
     * Example: attachment name "Report" with file extension "pdf" gives "Report (pdf)". A blank
     * attachment name falls back to the file descriptor's name. No name and no file yield an empty
     * string.
     */
    protected String getAttachmentName() {
        FileDescriptor fd = attachment.getFile();
        StringBuilder linkName = new StringBuilder();

        if (StringUtils.isNotBlank(attachment.getName())) {
            linkName.append(attachment.getName());
            if (fd != null && StringUtils.isNotBlank(fd.getExtension()))
                linkName.append(" (").append(fd.getExtension()).append(")");
        } else if (fd != null) {
            linkName.append(fd.getName());
        }
        return linkName.toString();
    }
}
