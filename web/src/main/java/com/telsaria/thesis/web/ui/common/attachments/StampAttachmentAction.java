/*
 * Table action that opens a stamp window for the selected attachment and passes the file's content
 * to it as PDF bytes. A file whose extension maps to PDF is loaded directly from file storage. Any
 * other file first goes through a conversion dialog, and its getPdf result is passed on only when
 * that dialog reports "success". The constructor takes the "cardDs" and "docOfficeDataDs"
 * datasources from the table's datasource context, and their current items go to the stamp window
 * together with the attachment.
 */
package com.telsaria.thesis.web.ui.common.attachments;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ListAction;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.web.ui.stamp.ConversionTaskWindow;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class StampAttachmentAction extends ListAction {

    public static final String ID = "stampAttachment";

    /**
     * Services are resolved from AppBeans when the action is constructed.
     */
    protected WindowManagerProvider windowManagerProvider = AppBeans.get(WindowManagerProvider.class);
    protected WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
    protected DataService dataService = AppBeans.get(DataService.class);
    protected FileStorageService fileStorageService = AppBeans.get(FileStorageService.NAME);
    protected Messages messages = AppBeans.get(Messages.NAME);

    protected Table table;
    protected Datasource cardDs;
    protected Datasource docOfficeDataDs;

    public StampAttachmentAction(Table table) {
        super(ID);
        this.table = table;

        // Throws NullPointerException when the table has no datasource.
        DsContext dsContext = Objects.requireNonNull(table.getDatasource()).getDsContext();
        cardDs = dsContext.get("cardDs");
        docOfficeDataDs = dsContext.get("docOfficeDataDs");
    }

    @Override
    public void actionPerform(Component component) {
        ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
        // Does nothing when no row is selected or when the attachment fails validation.
        if (attachment != null && validateAttachment(attachment)) {
            // Any extension that does not map to PDF takes the conversion path.
            if (ExportFormat.getByExtension(attachment.getFile().getExtension()) == ExportFormat.PDF) {
                try {
                    showStampWindow(attachment, fileStorageService.loadFile(attachment.getFile()));
                } catch (FileStorageException e) {
                    // On a storage failure no window opens; only a notification is shown, and its
                    // text comes from ConversionTaskWindow's messages.
                    table.getFrame().showNotification(messages.getMessage(ConversionTaskWindow.class, "fileLoadingError"), Frame.NotificationType.HUMANIZED);
                }
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("attachment", attachment);

                ConversionTaskWindow conversionWindow = (ConversionTaskWindow) windowManagerProvider.get().openWindow(
                        windowConfig.getWindowInfo("conversionToPdfTaskWindow"), WindowManager.OpenType.DIALOG, params);
                conversionWindow.addListener(actionId -> {
                    // Any other action id ends the flow without stamping.
                    if ("success".equals(actionId)) {
                        showStampWindow(attachment, conversionWindow.getPdf());
                    }
                });
            }
        }
    }

    protected void showStampWindow(CardAttachment attachment, byte[] pdf) {
        Map<String, Object> params = new HashMap<>();
        params.put("attachment", attachment);
        // The items are read when the window opens, not when the action is constructed.
        params.put("doc", cardDs.getItem());
        params.put("docOfficeData", docOfficeDataDs.getItem());
        params.put("pdf", pdf);
        Window window = windowManagerProvider.get().openWindow(windowConfig.getWindowInfo("stampWindow"), WindowManager.OpenType.THIS_TAB, params);
        window.addListener(new Window.CloseListener() {
            @Override
            public void windowClosed(String actionId) {
                if ("commit".equals(actionId)) {
                    // Reloads the attachments only when the stamp window closes with "commit".
                    table.getDatasource().refresh();
                }
            }
        });
    }

    /**
     * Must run before the extension check, because that line dereferences getFile().
     */
    protected boolean validateAttachment(ThesisCardAttachment cardAttachment) {
        return cardAttachment.getFile() != null;
    }

    @Override
    public String getCaption() {
        // The caption key is ID, looked up under the runtime class, so a subclass shifts where the
        // message is looked up.
        return messages.getMessage(getClass(), ID);
    }
}
