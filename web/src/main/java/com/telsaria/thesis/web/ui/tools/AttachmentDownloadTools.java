/*
 * Turns a button into a multi-file download for the attachments listed in a table. The action
 * archives the files under a name taken from the screen's entity, and the button stays disabled
 * until the table's datasource reports a current item.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.thesis.web.actions.MultiDownloadAction;
import com.telsaria.thesis.web.actions.ZipNameHandler;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component(AttachmentDownloadTools.NAME)
public class AttachmentDownloadTools {

    public static final String NAME = "ts_AttachmentDownloadTools";

    public void initMultiDownload(Button button, Table table) {
        initMultiDownload(button, table, getZipNameHandler(table), true);
    }

    /**
     * The listener enables the button whenever the current item becomes non-null and disables it
     * when it becomes null.
     */
    public void initMultiDownload(Button button, Table table, ZipNameHandler zipNameHandler, boolean forceDownload) {
        button.setAction(new MultiDownloadAction(table, zipNameHandler, forceDownload));
        button.setCaption("");
        button.setEnabled(false);
        table.getDatasource().addItemChangeListener(e -> button.setEnabled(e.getItem() != null));
    }

    /**
     * The name source prefers the screen's "ITEM" parameter and falls back to "card", which may be
     * null; parameters are read lazily, when the handler asks.
     */
    protected ZipNameHandler getZipNameHandler(Table table) {
        return new ZipNameHandler(() -> {
            Map<String, Object> params = table.getFrame().getContext().getParams();
            if (params.get("ITEM") != null) {
                return (Entity) params.get("ITEM");
            }
            return (Entity) params.get("card");
        });
    }
}
