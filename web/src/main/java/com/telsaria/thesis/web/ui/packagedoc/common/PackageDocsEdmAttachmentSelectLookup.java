/*
 * Shows a lookup list of a card's attachments for the user to pick from. init applies the optional
 * multi-select flag and reloads the attachment datasource with the card from the screen parameters
 * and the excluded attachment-type entries. It then adds the file and size columns. When the card
 * is a Doc, it puts the document's kind and number into the caption. Saving and applying settings
 * are overridden with empty bodies, so no table layout is stored or restored.
 */
package com.telsaria.thesis.web.ui.packagedoc.common;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.web.ui.tools.AttachmentTypeTools;
import com.telsaria.thesis.web.ui.tools.FileDownloadTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentColumnGeneratorHelper;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class PackageDocsEdmAttachmentSelectLookup extends AbstractLookup {

    /**
     * Goes between the document kind name and the number string in the caption text.
     */
    protected static final String DOC_DESC_SEPARATOR = " ";

    @Inject
    protected Table attachsTable;

    @Inject
    protected CollectionDatasource<CardAttachment, UUID> edmCardAttachmentsDs;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected AttachmentTypeTools attachmentTypeTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The flag is optional, so when the caller gives none the table keeps the selection mode
        // declared for it.
        Boolean multiSelect = (Boolean) WindowParams.MULTI_SELECT.get(params);
        if (multiSelect != null) {
            attachsTable.setMultiSelect(multiSelect);
        }

        // The datasource gets a fresh map built from the screen parameters, not the screen's own
        // map.
        edmCardAttachmentsDs.refresh(getEdmCardAttachmentsDsParams(params));

        FileDownloadTools.initGeneratedColumn(attachsTable, "file");
        AttachmentColumnGeneratorHelper.addSizeGeneratedColumn(attachsTable);

        Card card = (Card) params.get("card");
        // Only a Doc has a kind, number and registration data, so other cards keep the default
        // caption.
        if(card != null && card instanceof Doc) {
            setCaption(formatMessage("edmAttachmentSelect.titleWithDoc",getDocDesc((Doc) card)));
        }
    }

    /**
     * Gives the kind name, one space, then whatever getDocNumberString formats.
     */
    protected String getDocDesc(Doc doc) {
        return doc.getDocKind().getName() + DOC_DESC_SEPARATOR + getDocNumberString(doc);
    }

    /**
     * Registered documents show their registration number and date, and unregistered ones show
     * their working number and date. A null number becomes an empty string, and the date is
     * formatted by the "date" datatype in the session user's locale.
     */
    protected String getDocNumberString(Doc doc) {
        Datatype datatype = Datatypes.get("date");
        String docNumber;
        Date docDate;
        if (!doc.getRegistered()) {
            docNumber = doc.getNumber();
            docDate = doc.getDate();
        } else {
            docNumber = doc.getRegNo();
            docDate = doc.getRegDate();
        }

        return formatMessage("docInfoLinkColumn",
                docNumber != null ? docNumber : "", datatype.format(docDate, userSessionSource.getLocale())
        );
    }
    /**
     * Left empty so nothing about this screen's layout is saved between openings.
     */
    @Override
    public void saveSettings() {
    }

    /**
     * Left empty so stored settings are never applied to this screen.
     */
    @Override
    public void applySettings(Settings settings) {
    }

    /**
     * Copies only the "card" entry from the screen parameters, then lets attachmentTypeTools add
     * its excluded-type entries to the same new map.
     */
    protected Map<String, Object> getEdmCardAttachmentsDsParams(Map<String, Object> params) {
        Map<String, Object> dsParams = Maps.newHashMap();

        dsParams.put("card", params.get("card"));

        attachmentTypeTools.addExcludedAttachmentTypes(dsParams);

        return dsParams;
    }
}
