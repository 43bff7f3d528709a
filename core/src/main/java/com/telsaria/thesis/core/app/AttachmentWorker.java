/*
 * The contract for attachment-type lookups; both facade beans in this package delegate to it.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.AttachmentType;

import java.util.List;

public interface AttachmentWorker {

    String NAME = "ts_AttachmentWorker";

    AttachmentType getDefaultAttachmentType();

    AttachmentType loadAttachmentTypeByCode(String code);

    List<String> getDisabledAttachmentTypes();
}
