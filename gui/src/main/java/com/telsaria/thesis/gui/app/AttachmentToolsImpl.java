/*
 * Client-side AttachmentTools bean, registered as thesis_AttachmentTools, that returns the
 * disabled attachment types straight from the injected AttachmentService.
 */
package com.telsaria.thesis.gui.app;

import com.telsaria.thesis.core.app.AttachmentService;
import com.telsaria.thesis.core.app.AttachmentTools;

import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean("thesis_AttachmentTools")
public class AttachmentToolsImpl implements AttachmentTools {

    @Inject
    protected AttachmentService attachmentService;

    @Override
    public List<String> getDisabledAttachmentTypes() {
        return attachmentService.getDisabledAttachmentTypes();
    }
}
