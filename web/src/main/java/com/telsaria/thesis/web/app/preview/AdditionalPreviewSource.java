/*
 * Contract for one way of showing an attachment preview: whether it is switched on, whether it
 * handles a file, the Resource to show (null allowed), viewer CSS style names, and a priority
 * number.
 */
package com.telsaria.thesis.web.app.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.workflow.core.entity.Attachment;
import com.vaadin.server.Resource;

import javax.annotation.Nullable;

public interface AdditionalPreviewSource {

    boolean isEnabled();

    boolean isContentApplicable(FileDescriptor fDesc);

    @Nullable
    Resource createSource(FileDescriptor fDesc, @Nullable Attachment previewAttachment) throws FileStorageException;

    // select viewer element styles
    String getViewerStyleName(FileDescriptor fDesc);

    int getPriority();
}
