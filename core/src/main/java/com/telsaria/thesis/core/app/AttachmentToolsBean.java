/*
 * A managed bean that exposes only the disabled attachment-type list, read straight from the
 * shared AttachmentWorker.
 */
package com.telsaria.thesis.core.app;

import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean("thesis_AttachmentTools")
public class AttachmentToolsBean implements AttachmentTools {

    @Inject
    protected AttachmentWorker attachmentWorker;

    @Override
    public List<String> getDisabledAttachmentTypes() {
        return attachmentWorker.getDisabledAttachmentTypes();
    }
}
