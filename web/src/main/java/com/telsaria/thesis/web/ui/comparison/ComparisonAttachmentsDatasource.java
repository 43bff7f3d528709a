/*
 * Attachment datasource filled in memory: loadData does nothing and init replaces its contents
 * with the given attachments keyed by id.
 */
package com.telsaria.thesis.web.ui.comparison;

import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.web.ui.common.attachments.ThesisAttachmentsDataSource;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.Collection;
import java.util.Map;

public class ComparisonAttachmentsDatasource<T extends ThesisCardAttachment> extends ThesisAttachmentsDataSource<T> {

    // disable loading data from database
    @Override
    protected void loadData(Map params) {
    }

    public void init(Collection<Attachment> attachments) {
        // Clearing first makes each init call replace the previous set.
        data.clear();
        for (Attachment attachment : attachments) {
            data.put(attachment.getId(), (T) attachment);
        }
    }
}
