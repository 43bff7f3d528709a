/*
 * Merges the attachment types disabled by the application into a screen's "exclTypes" parameter,
 * so those types can be hidden.
 */
package com.telsaria.thesis.web.ui.tools;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.app.AttachmentTools;

import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;

@ManagedBean(AttachmentTypeTools.NAME)
public class AttachmentTypeTools {
    public static final String NAME = "thesis_AttachmentTypeTools";

    public static final String EXCL_TYPES_PARAM = "exclTypes";

    @Inject
    protected AttachmentTools attachmentTools;

    /**
     * Mutates the given map in place: an absent list is created and stored, existing entries are
     * kept, and duplicates are skipped; if nothing is disabled, the map is left untouched.
     */
    public void addExcludedAttachmentTypes(Map<String, Object> params) {
        List<String> disabledAttachmentTypes = attachmentTools.getDisabledAttachmentTypes();
        if (CollectionUtils.isEmpty(disabledAttachmentTypes)) {
            return;
        }

        List<String> exclTypes = (List<String>) params.get(EXCL_TYPES_PARAM);
        if (exclTypes == null) {
            exclTypes = Lists.newArrayList();
            params.put(EXCL_TYPES_PARAM, exclTypes);
        }

        for (String type : disabledAttachmentTypes) {
            if (!exclTypes.contains(type)) {
                exclTypes.add(type);
            }
        }
    }
}
