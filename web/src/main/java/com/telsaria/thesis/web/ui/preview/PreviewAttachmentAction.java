/*
 * Opens the attachment preview screen as a dialog editor for a card. It passes the card, the
 * attachment to show first and an optional collection datasource as screen parameters. The screen
 * id defaults to "attachmentPreviewer" and can be replaced. Subclasses can react to the dialog
 * closing by overriding firePreviewClosed.
 */
package com.telsaria.thesis.web.ui.preview;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.web.actions.OpenAttachmentAction;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.HashMap;
import java.util.Map;

public class PreviewAttachmentAction extends OpenAttachmentAction {

    protected Card card;

    protected String screenId = "attachmentPreviewer";

    protected CollectionDatasource collectionDatasource;

    public PreviewAttachmentAction(Card card, CardAttachment attachment, CollectionDatasource collectionDatasource) {
        // The attachment handed to the base action is the one later sent as "previewItem" in
        // getScreenParams.
        super("attachment.preview", attachment);
        this.card = card;
        this.collectionDatasource = collectionDatasource;
    }

    @Override
    public void actionPerform(Component component) {
        // The screen is looked up through getScreenId on every run, so a changed id takes effect
        // on the next use.
        WindowManagerProvider wmp = AppBeans.get("cuba_WindowManagerProvider");
        WindowConfig windowConfig = AppBeans.get("cuba_WindowConfig");
        WindowInfo windowInfo = windowConfig.getWindowInfo(getScreenId());
        Window previewWindow = wmp.get().openEditor(windowInfo, (Entity) card, WindowManager.OpenType.DIALOG, getScreenParams());
        previewWindow.addCloseListener(this::firePreviewClosed);
    }

    protected void firePreviewClosed(String actionId) {
        //do nothing
    }

    protected Map<String, Object> getScreenParams() {
        Map<String, Object> params = new HashMap<>();
        // The card goes under the standard item key. The preview controller reads "previewItem",
        // and the preview actions frame reads "collectionDatasource" from its parameters.
        params.put(WindowParams.ITEM.name(), card);
        params.put("previewItem", attachment);
        params.put("collectionDatasource", collectionDatasource);

        return params;
    }

    public String getScreenId() {
        return screenId;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }
}
