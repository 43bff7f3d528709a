/*
 * Dialog that shows a list of file names that could not be downloaded or printed. The list arrives
 * in the screen parameters as a hex string of UTF-8 bytes. Which parameter key is present decides
 * both captions and which value is decoded; the decoded text is shown read-only, and OK closes the
 * dialog with "commit".
 */
package com.telsaria.thesis.web.ui.docprint;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.TextArea;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class NotDownloadedFilesMessageDlg extends AbstractWindow {
    protected static final String NOT_DOWNLOADED_FILES = "notDownloadedFiles";
    protected static final String NOT_PRINTED_FILES = "notPrintedFiles";

    @Inject
    protected TextArea fileListTA;

    @Override
    public void init(final Map<String, Object> params) {
        super.init(params);

        getDialogOptions().setWidth(800);
        // The text area is editable only while the value is put in, then locked again after it is
        // set.
        fileListTA.setEditable(true);

        String filesListInHex;

        // If neither key is present, the not-printed branch runs and filesListInHex is null.
        if (params.containsKey(NOT_DOWNLOADED_FILES)) {
            fileListTA.setCaption(getMessage("thisFilesNotDownloaded"));
            setCaption(getMessage("notDownloadedFilesList.caption"));
            filesListInHex = (String) params.get(NOT_DOWNLOADED_FILES);
        } else {
            fileListTA.setCaption(getMessage("thisFilesNotPrinted"));
            setCaption(getMessage("notPrintedFilesList.caption"));
            filesListInHex = (String) params.get(NOT_PRINTED_FILES);
        }

        String filesListInString = null;

        try {
            // Each pair of hex digits is one byte, so "4142" becomes the bytes 0x41 and 0x42 and
            // then the text "AB". If decoding fails, the stack trace is printed and the text area
            // gets null.
            filesListInString = new String(Hex.decodeHex(filesListInHex.toCharArray()), "UTF-8");
        } catch (DecoderException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        fileListTA.setValue(filesListInString);
        fileListTA.setEditable(false);

        addAction(new OkAction());
    }

    @Override
    public boolean close(String actionId) {
        return super.close(actionId);
    }

    protected class OkAction extends AbstractAction {

        protected OkAction() {
            super("okAction");
        }

        @Override
        public void actionPerform(Component component) {
            // OK closes the dialog with the action id "commit".
            close("commit");
        }
    }

}
