/*
 * Hides the frame's resolution split while the attachments tab is active in preview mode and shows
 * it again when another tab is selected. The anotherTabActive flag makes the split show only once
 * each time the user leaves the tab.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.thesis.web.gui.components.ThesisWebSplitPanel;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;

/**
 * Обработчик пояснения resolutionSplit во фрейме ThesisCardAttachmentsFrame для разных вкладок
 *
 */
public class AttachmentTabChangeHandler implements CardTabSheetHelper.TabChangeHandler {

    protected ThesisCardAttachmentsFrame frame;
    protected boolean anotherTabActive;

    public AttachmentTabChangeHandler(ThesisCardAttachmentsFrame frame) {
        this.frame = frame;
        this.anotherTabActive = false;
    }

    @Override
    public void handleTargetTab() {
        frame.validAndPaintMode();

        if (frame.isModePreview()) {
            ThesisWebSplitPanel resolutionSplit = frame.getResolutionSplit();
            if (resolutionSplit != null)
                resolutionSplit.hide();
            anotherTabActive = false;
        }
    }

    @Override
    public void handleAnotherTab() {
        // Repeated switches between other tabs do nothing until handleTargetTab resets the flag.
        // Outside preview mode nothing happens at all.
        if (!anotherTabActive && frame.isModePreview()) {
            ThesisWebSplitPanel resolutionSplit = frame.getResolutionSplit();
            if (resolutionSplit != null)
                resolutionSplit.show();
            anotherTabActive = true;
        }
    }
}
