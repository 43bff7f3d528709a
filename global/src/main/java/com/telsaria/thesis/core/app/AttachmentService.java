/*
 * Service contract for attachment type lookups: the default type, a type by code, and a list of
 * disabled type strings.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.AttachmentType;

import javax.annotation.Nullable;
import java.util.List;

public interface AttachmentService {
    String NAME ="ts_AttachmentService";

    /**
     * The result may be null, so callers must check it before use.
     */
    @Nullable
    AttachmentType getDefaultAttachmentType();

    AttachmentType loadAttachmentTypeByCode(String code);

    List<String> getDisabledAttachmentTypes();
}
