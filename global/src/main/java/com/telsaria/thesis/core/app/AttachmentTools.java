/*
 * Declares only the disabled attachment type list, with the same signature as the
 * AttachmentService method.
 */
package com.telsaria.thesis.core.app;

import java.util.List;

public interface AttachmentTools {
    String NAME = "thesis_AttachmentTools";

    List<String> getDisabledAttachmentTypes();
}
