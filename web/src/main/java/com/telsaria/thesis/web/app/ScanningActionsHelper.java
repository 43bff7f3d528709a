/*
 * Provides static shortcuts that build scan and scan-version actions for an attachments table.
 * Each call looks up the ScanningActionsTools bean through AppBeans and forwards to it. The
 * shorter overloads fill in defaults and chain down to the five-argument forms, which make the
 * actual call.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

import java.util.Map;

/**
 * Support for backward compatibility.
 */

@Deprecated
public class ScanningActionsHelper {

    /**
     * The Frame is cast to Window, so passing a frame that is not a Window throws
     * ClassCastException.
     */
    public static Action createScanAction(Table attachmentsTable, Frame window, AttachmentCreator creator, WindowManager.OpenType openType, Map<String, Object> defaultValues) {
        return AppBeans.get(ScanningActionsTools.class).createScanAction(attachmentsTable, (Window) window, creator, defaultValues);
    }

    public static Action createScanAction(Table attachmentsTable, ThesisCardAttachmentsFrame thesisCardAttachmentsFrame, AttachmentCreator creator, WindowManager.OpenType openType, Map<String, Object> defaultValues) {
        // The frame of the attachments frame is the one passed to the tools, cast to Window in the
        // same way.
        return AppBeans.get(ScanningActionsTools.class).createScanAction(attachmentsTable, (Window) thesisCardAttachmentsFrame.getFrame(), creator, defaultValues);
    }

    public static Action createScanVersionAction(Table attachmentsTable, ThesisCardAttachmentsFrame thesisCardAttachmentsFrame, AttachmentCreator creator, WindowManager.OpenType openType, Map<String, Object> defaultValues) {
        // Unlike the scan variant, this passes the attachments frame itself rather than its inner
        // frame.
        return AppBeans.get(ScanningActionsTools.class).createScanVersionAction(attachmentsTable, thesisCardAttachmentsFrame, creator, defaultValues);
    }

    /**
     * Uses DIALOG as the open type and then goes on to the four-argument overload.
     */
    public static Action createScanAction(Table attachmentsTable, Frame window, AttachmentCreator creator) {
        return createScanAction(attachmentsTable, window, creator, WindowManager.OpenType.DIALOG);
    }

    public static Action createScanAction(Table attachmentsTable, Frame window, AttachmentCreator creator, WindowManager.OpenType openType) {
        // Supplies null default values and ends at the five-argument overload.
        return createScanAction(attachmentsTable, window, creator, openType, null);
    }

    public static Action createScanVersionAction(Table attachmentsTable, ThesisCardAttachmentsFrame window, AttachmentCreator creator, WindowManager.OpenType openType) {
        // Supplies null default values, in the same way as the scan chain above.
        return createScanVersionAction(attachmentsTable, window, creator, openType, null);
    }
}
