/*
 * Lookup screen listing card attachments for the "card" parameter, grouped by card description and
 * fully expanded, with multi-select taken from the window parameters. Saving and applying settings
 * are no-ops, so stored user settings cannot override the grouping and selection mode set in init.
 */
package com.telsaria.thesis.web.ui.common.attachments;

import com.google.common.collect.Maps;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.data.GroupDatasource;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.thesis.web.ui.tools.AttachmentTypeTools;
import com.telsaria.thesis.web.ui.tools.FileDownloadTools;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentColumnGeneratorHelper;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class AttachmentBrowser extends AbstractLookup{

    @Inject
    protected GroupTable attachsTable;

    @Inject
    protected GroupDatasource<CardAttachment, UUID> subCardAttachmentsDs;

    @Inject
    protected AttachmentTypeTools attachmentTypeTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        Boolean multiSelect = (Boolean) WindowParams.MULTI_SELECT.get(params);
        // The table keeps its default selection mode when the parameter is absent.
        if (multiSelect != null) {
            attachsTable.setMultiSelect(multiSelect);
        }
        // The datasource is loaded with a new map holding only the card and whatever the type
        // tools add, not the full screen parameters.
        subCardAttachmentsDs.refresh(getSubCardAttachmentsDsParams(params));
        FileDownloadTools.initGeneratedColumn(attachsTable, "file");
        AttachmentColumnGeneratorHelper.addSizeGeneratedColumn(attachsTable);

        // Grouping by the card.description property path is applied after the refresh, and
        // expandAll then opens every group.
        attachsTable.groupBy(new Object[] {subCardAttachmentsDs.getMetaClass().getPropertyPath("card.description")});
        attachsTable.expandAll();
    }

    @Override
    public void saveSettings() {}

    @Override
    public void applySettings(Settings settings) {}
    
    protected Map<String, Object> getSubCardAttachmentsDsParams(Map<String, Object> params) {
        Map<String, Object> dsParams = Maps.newHashMap();
        dsParams.put("card", params.get("card"));
        attachmentTypeTools.addExcludedAttachmentTypes(dsParams);
        return dsParams;
    }
}
