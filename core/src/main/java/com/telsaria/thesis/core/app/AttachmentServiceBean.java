/*
 * A Spring service that exposes attachment-type lookups. It has no logic of its own: each of its
 * three methods hands the call unchanged to the injected AttachmentWorker and returns that result.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.AttachmentType;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("ts_AttachmentService")
public class AttachmentServiceBean implements AttachmentService {

    @Inject
    protected AttachmentWorker attachmentWorker;

    @Override
    public AttachmentType getDefaultAttachmentType() {
        return attachmentWorker.getDefaultAttachmentType();
    }

    @Override
    public AttachmentType loadAttachmentTypeByCode(String code) {
        return attachmentWorker.loadAttachmentTypeByCode(code);
    }

    @Override
    public List<String> getDisabledAttachmentTypes() {
        return attachmentWorker.getDisabledAttachmentTypes();
    }
}
