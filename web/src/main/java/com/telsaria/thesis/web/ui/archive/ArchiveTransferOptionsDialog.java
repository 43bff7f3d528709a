/*
 * Dialog that asks how to proceed with documents in an archive transfer. It shows a count-based
 * message or a caller-supplied one, and offers choices keyed by their localized captions. apply
 * maps the chosen caption to a close action id ("d" to download, "o" to open the browser), or
 * closes with the comment text for the cancel-processes choice.
 */
package com.telsaria.thesis.web.ui.archive;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.TextArea;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ArchiveTransferOptionsDialog extends AbstractWindow {

    public static final String DOC_COUNT_PARAM = "docCount";
    public static final String MESSAGE_PARAM = "message";

    @Inject
    protected Label descriptionLabel;
    @Inject
    protected OptionsGroup<String, String> options;
    @Inject
    protected TextArea<String> commentRTA;
    @Inject
    protected Label commentLabel;
    @Inject
    protected Button continueBtn;

    /**
     * These hold localized captions; the option group's value is the caption itself, so apply
     * compares against them.
     */
    protected String openDocBrowserOption;
    protected String downloadOption;
    protected String cancelProcessesOption;

    /**
     * Close action ids that tell the caller which choice was made.
     */
    public static final String DOWNLOAD_DOCS = "d";
    public static final String OPEN_DOCS = "o";

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // The count is unboxed directly, so the caller must pass it as an Integer.
        int docCount = (int) params.get(DOC_COUNT_PARAM);
        String messageStr = (String) params.get(MESSAGE_PARAM);

        openDocBrowserOption = getMessage("openDocBrowser");
        downloadOption = getMessage("optionDownloadDocs");
        cancelProcessesOption = getMessage("optionCancelProcesses");

        // A caller-supplied message replaces the default text built from the document count.
        if (messageStr == null) {
            descriptionLabel.setValue(formatMessage("transferOptionsDialogMsg", docCount));
        } else {
            descriptionLabel.setValue(messageStr);
        }

        List<String> optionList = Arrays.asList(openDocBrowserOption, downloadOption);
        options.setOptionsList(optionList);

        // The comment area and label show only when the selected caption equals the
        // cancel-processes caption, and any selection enables Continue.
        options.addValueChangeListener(e -> {
            boolean showComment = cancelProcessesOption.equals(e.getValue());
            commentRTA.setVisible(showComment);
            commentLabel.setVisible(showComment);

            continueBtn.setEnabled(true);
        });

        // Continue stays disabled until the user picks an option.
        continueBtn.setEnabled(false);
    }

    /**
     * With no match, the window stays open.
     */
    public void apply() {
        String value = options.getValue();
        if (downloadOption.equals(value)) {
            close(DOWNLOAD_DOCS);
        } else if (cancelProcessesOption.equals(value)) {
            close(commentRTA.getValue());
        } else if (openDocBrowserOption.equals(value)) {
            close(OPEN_DOCS);
        }
    }

    public void cancel() {
        close(CLOSE_ACTION_ID);
    }
}
