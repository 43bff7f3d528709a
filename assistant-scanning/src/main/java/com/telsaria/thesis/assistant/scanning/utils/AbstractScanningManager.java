/*
 * Shared base for scanner front-ends. It keeps session and document settings, uploads scanned page
 * files to a web service and reports the outcome to the reminder web service. Callers first fill
 * the state through initMainFields and the setters; nameDoc is URL-encoded during upload and must
 * not be null. showUploadDialog sizes a progress dialog from the page files and hands it a
 * runnable that calls sendImages. sendImages posts the pages as one multipart request, reads the
 * returned document id and sends a document-info status. Errors and cancellation end in a warning
 * on the Swing event thread, and the dialog is always hidden and released.
 */
package com.telsaria.thesis.assistant.scanning.utils;

import com.telsaria.thesis.assistant.scanning.Messages;
import com.telsaria.thesis.assistant.scanning.dialogs.UploadProgressDialog;
import com.telsaria.thesis.assistant.scanning.objects.CancelException;
import com.telsaria.thesis.assistant.scanning.objects.CountingMultipartEntity;
import com.telsaria.thesis.assistant.scanning.objects.PageDescriptor;
import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.reminder.ui.common.Command;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;
import com.telsaria.thesis.reminderfx.utils.TemporalSettingsTool;
import com.telsaria.thesis.reminderfx.windows.common.CancelWindowListener;
import com.telsaria.thesis.reminderfx.windows.common.SuccessWindowListener;

import java.awt.Dialog;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class AbstractScanningManager implements CancelWindowListener, SuccessWindowListener {

    private static Logger log = LogManager.getLogger(AbstractScanningManager.class);

    protected static final String DOCUMENT_ID = "documentId";
    protected static final String DOCUMENT_INFO = "documentInfo";

    /**
     * Status key sent by sendCancelCommand.
     */
    private static final String CANCEL_COMMAND = "cancel";

    /**
     * Created by showUploadDialog and set to null when sendImages ends. sendImages therefore must
     * run only after showUploadDialog has set it.
     */
    protected UploadProgressDialog progressDialog;

    protected JFrame currentJFrame;

    protected String action;
    protected String locale;
    protected String serviceUrl;
    protected String appUrl;
    protected String sessionId;
    protected String outputExt;
    protected boolean outputUseRecognition;
    protected String nameDoc;
    protected String uuidType;
    protected String comment;

    // Method for execute after closing form
    protected Command onCloseCommand = null;
    protected Command onSuccessCommand = null;

    /**
     * Both are lowercased once at class load so that the later contains checks ignore case.
     */
    protected static String arch = System.getProperty("os.arch").toLowerCase();
    protected static String os = System.getProperty("os.name").toLowerCase();

    /**
     * Messages is re-initialised only for a non-null locale. TemporalSettingsTool receives the
     * locale even when it is null, and always-on-top is switched on in every case.
     */
    public void initMainFields(String action, String locale, String serviceUrl, String appUrl, String sessionId) {
        this.action = action;
        this.locale = locale;
        this.serviceUrl = serviceUrl;
        this.appUrl = appUrl;
        this.sessionId = sessionId;

        log.debug("locale: " + this.locale);

        if (this.locale != null) {
            Messages.init(this.locale);
        }

        TemporalSettingsTool.setLocale(this.locale);
        TemporalSettingsTool.setIsAlwaysOnTop(true);
    }

    public abstract boolean buildDocument(final List<PageDescriptor> descriptors);

    protected void showUploadDialog(final List<PageDescriptor> descriptors) {
        // Total upload size in bytes, summed into an int. File.length gives 0 for a missing file,
        // which matches sendImages skipping missing pages. Pages of 300000 and 500000 bytes give
        // 800000.
        int uploadingSize = 0;
        for(PageDescriptor page: descriptors) {
            uploadingSize += page.getImageFile().length();
        }
        // getLevel returns only the level set on this logger itself, so these lines log only when
        // this logger is set to DEBUG explicitly.
        if (Level.DEBUG.equals(log.getLevel())){
            log.debug("Images: " + Integer.toString(descriptors.size()));
            log.debug("Size: " + Integer.toString(uploadingSize));
        }

        progressDialog = new UploadProgressDialog(currentJFrame, uploadingSize);
        // Document-modal blocks input to the owner frame while the upload dialog is shown.
        progressDialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        progressDialog.pack();

        Runnable sendingRunnable = new Runnable() {
            public void run() {
                sendImages(descriptors);
            }
        };
        progressDialog.startSending(sendingRunnable);
    }

    protected void sendImages(final List<PageDescriptor> descriptors) {

        HttpClient client = null;
        try {
            // Forwards each count reported by the counting entity to the progress dialog.
            CountingMultipartEntity.ProgressListener progressListener = new CountingMultipartEntity.ProgressListener() {
                public void transferred(long num) {
                    progressDialog.updateProgress(num);
                }
            };
            MultipartEntity multiPartContent = new CountingMultipartEntity(progressListener);
            // Part names follow list indexes, so a skipped missing page leaves a gap: with page 1
            // missing, the parts are img0 and img2.
            for (int i = 0; i < descriptors.size(); i++) {
                PageDescriptor page = descriptors.get(i);
                if (page.getImageFile().exists()) {
                    multiPartContent.addPart("img" + i, new FileBody(page.getImageFile()));
                }
            }

            // Only the name is URL-encoded, so "Q1 report" is sent as "Q1+report". The extension
            // and recognition flag are appended as they are.
            HttpPost imagesPost = new HttpPost(serviceUrl + "?sid=" + sessionId
                    + "&name=" + URLEncoder.encode(nameDoc, StandardCharsets.UTF_8.name()) + "&ext=" + outputExt
                    + "&useRec=" + outputUseRecognition);
            imagesPost.setEntity(multiPartContent);
            client = new DefaultHttpClient();
            HttpResponse response = client.execute(imagesPost);

            // A null response or any status other than 200 becomes a plain RuntimeException, which
            // the general catch reports as sendImagesError.
            if (response == null) {
                throw new RuntimeException();
            }
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new RuntimeException();
            }
            // get document Id and send info to server
            Header docHeader = response.getFirstHeader("documentId");
            // If the response has no documentId header, getFirstHeader returns null, and the
            // resulting NullPointerException is reported as an error.
            String docId = docHeader.getValue();
            // Pipe-joined fields, for example "42|pdf|Scan|type|note". Any null field is written
            // as "null".
            String docInfo = docId + "|" + outputExt + "|" + nameDoc + "|" + uuidType + "|" + comment;
            // getReminderWsClient can return null. The NullPointerException this causes here falls
            // to the general catch.
            getReminderWsClient().createOfficeActionsStatus(sessionId, action, DOCUMENT_INFO, docInfo, appUrl);


        } catch (CancelException ex) {
            // The warning is posted with invokeLater so that the Swing component is touched on the
            // event dispatch thread.
            log.debug(ex.getMessage(), ex);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ComponentsHelper.showWarningCaption(Messages.get("sendImagesCancel"), currentJFrame, locale);
                }
            });
            return;

        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ComponentsHelper.showWarningCaption(Messages.get("sendImagesError"), currentJFrame, locale);
                }
            });
            return;
        } finally {
            // Runs after either catch's return as well. It releases the HTTP connections and hides
            // and drops the dialog, so each upload needs a fresh showUploadDialog.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            if (progressDialog.isVisible()) {
                progressDialog.setVisible(false);
            }
            progressDialog = null;
        }
    }

    /**
     * Returns null when the client cannot be built. Each caller then fails with
     * NullPointerException; sendImages catches it, but sendCancelCommand lets it propagate.
     */
    private ReminderWSClient getReminderWsClient() {
        try {
            return ReminderWSClient.getInstance();

        } catch (MalformedURLException | URISyntaxException e) {
            log.debug(e.getMessage(), e);
            return null;
        }
    }

    public void sendCancelCommand() {
        // Reports cancellation as a "cancel" status with an empty value.
        getReminderWsClient().createOfficeActionsStatus(sessionId, action, CANCEL_COMMAND, "", appUrl);
    }

    public void setCurrentJFrame(JFrame currentJFrame) {
        this.currentJFrame = currentJFrame;
    }

    public JFrame getCurrentJFrame() {
        return currentJFrame;
    }

    public void setNameDoc(String nameDoc) {
        this.nameDoc = nameDoc;
    }

    public void setUuidType(String uuidType) {
        this.uuidType = uuidType;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLocale() {
        return locale;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setOnCloseCommand(Command onCloseCommand) {
        this.onCloseCommand = onCloseCommand;
    }

    public void setOnSuccessCommand(Command successCommand) {
        this.onSuccessCommand = successCommand;
    }

    public static String getTwainLibName(){
        // The name is chosen by substring tests: "windows 10" with "amd64" gives twain64, and
        // "linux" with "amd64" gives twain.
        return (os.contains("windows") && arch.contains("64")) ? "twain64" : "twain";
    }

    protected static void installTwainLibrary(File srcFile, File libraryFile) throws Exception{
        // Copies only when the target is absent or empty, so an existing non-empty library is kept
        // unchanged. Parent folders are created first.
        if(!libraryFile.exists() || libraryFile.length() == 0) {
            libraryFile.getParentFile().mkdirs();
            FileUtils.copyFile(srcFile, libraryFile);
        }
    }
}
