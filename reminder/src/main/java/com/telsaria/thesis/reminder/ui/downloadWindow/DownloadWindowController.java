/*
 * Downloads one URL to a local file on a background thread while a JavaFX window shows the
 * progress. runDownload starts a Task on a plain Thread, and the Task streams 4096-byte chunks
 * into the file, posting each progress value to the FX thread with Platform.runLater. The Cancel
 * button and the Task share downloadStatus: cancelDownloadProcess sets it, and the read loop
 * checks it once per chunk. Whatever the outcome, the Task's finally closes both streams and calls
 * closeDownloadWindow, which deletes the file only after a cancel.
 */
package com.telsaria.thesis.reminder.ui.downloadWindow;

import com.telsaria.thesis.reminder.ui.common.BaseController;
import com.telsaria.thesis.reminder.ui.utils.DownloadStatuses;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;

public class DownloadWindowController extends BaseController implements Initializable {
    private Logger log = Logger.getLogger(DownloadWindowController.class);

    @FXML
    private ProgressBar progressBar;
    @FXML
    private Button cancelButton;

    @FXML
    private Label downloadingLabel;
    @FXML
    private VBox captionVBox;

    protected Thread mainThread;

    /**
     * The streams are kept in fields so closeThreads can reach them from the Task's finally.
     * Either may still be null if the connection or the file failed to open.
     */
    protected BufferedInputStream in = null;
    protected BufferedOutputStream bout = null;
    /**
     * Written by the FX thread on cancel and by the worker thread, and holds a DownloadStatuses
     * code.
     */
    protected AtomicInteger downloadStatus = new AtomicInteger(DownloadStatuses.DOWNLOAD_NOT_STARTED.intValue());
    protected String outputFile = null;
    protected String infoBoxBaseText = "";

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                cancelDownloadProcess();
            }
        });
    }

    public void setMessages(String downloadingMsg, String descriptionMsg) {
        downloadingLabel.setText(downloadingMsg);
        this.infoBoxBaseText = descriptionMsg;
    }

    /**
     * outputFile is set before the worker starts, and closeDownloadWindow reads it again to delete
     * a canceled download.
     */
    public void runDownload(String downloadUrl, String outputFilePath) {
        outputFile = outputFilePath;
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                    // Length from the response header; -1 when the server sends none, in which case
                    // the progress is shown as indeterminate.
                    long completeFileSize = httpConnection.getContentLength();
                    in = new BufferedInputStream(httpConnection.getInputStream());
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    bout = new BufferedOutputStream(fos, 4096);
                    byte[] data = new byte[4096];
                    long downloadedFileSize = 0;
                    int bytesRead = 0;
                    // A cancel that arrived before this line is kept; the loop below then stops.
                    downloadStatus.updateAndGet(s -> DownloadStatuses.DOWNLOAD_CANCELED.intValue() == s
                            ? s : DownloadStatuses.DOWNLOAD_IN_PROCESS.intValue());
                    // Inserts the percentage label at index 0 of captionVBox. runLater keeps the
                    // order of queued tasks, so the progress updates queued later find the label
                    // there.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            captionVBox.setAlignment(Pos.CENTER_RIGHT);
                            captionVBox.getChildren().add(0, new Label("0%"));
                        }
                    });
                    while ((bytesRead = in.read(data, 0, 4096)) >= 0) {
                        // Checked after each read, so a cancel stops the transfer within one
                        // chunk. Returning here still runs the finally below, which deletes the
                        // file.
                        if (DownloadStatuses.DOWNLOAD_CANCELED.equals(downloadStatus.get())) {
                            return 0;
                        }
                        downloadedFileSize += bytesRead;
                        // Example: 2048 of 8192 bytes gives 0.25, shown as 25%. With no length the
                        // value is indeterminate (negative), and the label is left blank.
                        final double currentProgress = completeFileSize > 0
                                ? (double) downloadedFileSize / (double) completeFileSize
                                : ProgressBar.INDETERMINATE_PROGRESS;
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(currentProgress);
                                ((Label) captionVBox.getChildren().get(0)).setText( currentProgress >= 0 ? Math.round(currentProgress * 100) + "%" : "" );
                            }
                        });
                        bout.write(data, 0, bytesRead);
                    }
                    // A cancel set after the last read still counts, and the file is then deleted.
                    if (!DownloadStatuses.DOWNLOAD_CANCELED.equals(downloadStatus.get())) {
                        downloadStatus.set(DownloadStatuses.DOWNLOADED);
                    }
                } catch (IOException e) {
                    // The error is only logged at debug level. The status does not become
                    // DOWNLOADED, and unless the download was canceled the partial file stays in
                    // place.
                    log.debug(e.getMessage(), e);
                } finally {
                    // Runs on the worker thread after success, cancel or error, so the streams and
                    // the window are closed in every case.
                    closeThreads();
                    closeDownloadWindow(DownloadStatuses.DOWNLOAD_CANCELED.equals(downloadStatus.get()));
                }
                return 0;
            }
        };
        mainThread = new Thread(task);
        mainThread.start();
    }

    public void cancelDownloadProcess() {

        // Once the download has finished, a cancel is ignored so the completed file is kept. A
        // cancel made before the start survives the updateAndGet in runDownload.
        if (DownloadStatuses.DOWNLOADED.intValue() != downloadStatus.get()) {
            downloadStatus.set(DownloadStatuses.DOWNLOAD_CANCELED);
        }
    }

    public void closeThreads() {
        closeThread(in);
        closeThread(bout);
    }

    private void closeThread(Closeable stream) {
        // Null streams are skipped and a close failure is only printed, so a failure on the input
        // still lets the output close.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeDownloadWindow(boolean removeFile) {
        try {
            if (removeFile) {
                File file = new File(outputFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        } finally {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    log.debug("CloseDownloadWindow");
                    // removeFrame queues the dialog disposal on the Swing thread, while
                    // removeScene runs here on the FX thread.
                    removeFrame();
                    removeScene();
                }
            });
        }
    }

    public Integer getDownloadStatus() {
        return downloadStatus.get();
    }
}
