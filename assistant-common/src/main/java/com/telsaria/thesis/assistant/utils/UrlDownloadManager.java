/*
 * Downloads the URLs of a list of FileInfo entries into a local directory on a SwingWorker
 * background thread, and reports the result to a DownloadFilesAble callback. startDownloads stores
 * an optional follow-up Runnable and runs a DownloadTask. The task prepares the target directory,
 * fetches each URL with its own HTTP client and writes each 200 response to a uniquely named file.
 * Each FileInfo is recorded in downloadFiles or notDownloadedFiles. When the worker finishes,
 * done() does one of three things: it passes the last recorded exception to the callback, starts
 * the follow-up on a new thread, or calls the cancel hook.
 */
package com.telsaria.thesis.assistant.utils;

import com.telsaria.thesis.assistant.DownloadFilesAble;
import com.telsaria.thesis.assistant.FileInfo;
import com.telsaria.thesis.assistant.exceptions.DownloadException;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.SwingWorker;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class UrlDownloadManager {
    protected Logger log = LogManager.getLogger(this.getClass());
    /**
     * Set only by startDownloads, so cancel() must not be called before it.
     */
    protected DownloadTask task;
    /**
     * Reset at the start of each run and set from the background thread when the loop ends; it is
     * 0 if the loop stopped on cancellation.
     */
    protected Integer fileCount = 0;
    protected File downloadDirectory;
    protected List<FileInfo> notDownloadedFiles = new ArrayList<>();
    protected List<FileInfo> downloadFiles = new ArrayList<>();
    protected DownloadFilesAble downloadFilesAble;
    protected List<FileInfo> files;
    protected Runnable afterDownload;

    protected static final int HTTP_OK = 200;
    protected static final int HTTP_NOT_FOUND = 468;

    public UrlDownloadManager(List<FileInfo> files,
                              File downloadDirectory,
                              DownloadFilesAble downloadFilesAble) {
        this.downloadFilesAble = downloadFilesAble;
        this.downloadDirectory = downloadDirectory;
        this.files = files;
    }

    /**
     * Passing true lets a running worker thread be interrupted, but the download loop stops early
     * only through downloadFilesIsCancelled, which subclasses override.
     */
    public void cancel() {
        task.cancel(true);
    }

    protected class DownloadTask extends SwingWorker<Void, Void> {
        protected RuntimeException threadException;

        @Override
        public Void doInBackground() {
            // Runs off the event thread; clearing both lists first keeps results of an earlier run
            // out of this one.
            setProgress(0);

            notDownloadedFiles.clear();
            downloadFiles.clear();
            fileCount = 0;
            String path = downloadDirectory.getAbsolutePath();
            fileCount = prepareFilesToDownload(files, path);
            return null;
        }

        protected String processDownloadPath(String path) {
            return path;
        }

        /**
         * Returns the number of files saved. A missing directory is created with mkdir, and an
         * existing one goes to DownloadFilesHelper.clearDirectory first. Failed files do not
         * advance the count, so the count doubles as the index for progress.
         */
        private int prepareFilesToDownload(List<FileInfo> files, String path) {
            int processingFileCount = 0;
            File directory = new File(processDownloadPath(path));
            if (!directory.exists()) {
                directory.mkdir();
            } else {
                DownloadFilesHelper.clearDirectory(directory);
            }
            for (FileInfo fileInfo : files) {
                // Checked before each file, so a cancellation returns 0 even when earlier files
                // are already on disk.
                if (downloadFilesIsCancelled()) {
                    return 0;
                }

                if (downloadFile(fileInfo, directory.toString(), processingFileCount)) {
                    processingFileCount++;
                } else {
                    notDownloadedFiles.add(fileInfo);
                }
            }
            return processingFileCount;
        }

        protected boolean downloadFilesIsCancelled() {
            return false;
        }

        /**
         * The random UUID prefix keeps two entries with the same name, such as two files called
         * report.pdf, from landing on the same path.
         */
        protected String generateFileName(FileInfo fileInfo) {
            return UUID.randomUUID() + DownloadFilesHelper.replaceSpecialChars(fileInfo.getFileName());
        }

        /**
         * Returns true only when a 200 response with a body was written to disk. Every other
         * outcome stores a DownloadException in threadException and returns false, and a later
         * failure overwrites an earlier one.
         */
        private boolean downloadFile(FileInfo file, String localPath, int processingFileCount) {
            boolean res = false;
            ReminderWSClient reminderWsClient = getReminderWsClient();
            if (reminderWsClient == null) {
                threadException = new DownloadException(new IOException("Couldn't create web service client"));
                return res;
            }
            // A new client is made for each file, and its connection manager is shut down in the
            // finally block whether or not the request worked.
            HttpClient httpClient = reminderWsClient.createHttpTrustAllClient();
            HttpGet request = null;
            try {
                request = new HttpGet(file.getUrl().toURI());
            } catch (URISyntaxException e) {
                // An unparseable URL leaves request null and is logged only at debug level.
                log.debug(e.getMessage(), e);
            }
            try {
                HttpResponse response = httpClient.execute(request);

                switch (response.getStatusLine().getStatusCode()) {
                    case HTTP_OK:
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            saveFile(file, localPath, entity);
                            // With 4 files, the first success gives round(100 * 1 / 4) = 25 and
                            // the fourth gives 100. A failed file does not raise
                            // processingFileCount, so with one failure among 4 files the last
                            // value is 75.
                            int progress = (int) Math.round((100.0 * (processingFileCount + 1)) / files.size());
                            processDownloadFileProgress(file, progress);
                            res = true;
                        } else {
                            throw new IOException("Couldn't load file from core layer");
                        }
                        break;
                    case HTTP_NOT_FOUND:
                        throw new IOException("File missing");
                    default:
                        throw new IOException("Unknown status code");
                }
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
                threadException = new DownloadException(e);
                return res;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return res;
        }

        protected void processDownloadFileProgress(FileInfo fileInfo, int progress) {
        }

        /**
         * If the write throws, the FileInfo is neither given a local file nor added to
         * downloadFiles.
         */
        private void saveFile(FileInfo fileInfo, String localPath, HttpEntity entity) throws IOException {
            InputStream input = entity.getContent();
            String fileName = generateFileName(fileInfo);

            File localFile = new File(localPath, fileName);
            if (localFile.exists()) {
                while (new File(downloadDirectory, fileName).exists()) {
                }
                localFile = new File(downloadDirectory, fileName);
            }
            IOHelper.writeFileFromStream(input, localFile);

            fileInfo.setFile(localFile);
            downloadFiles.add(fileInfo);
        }


        @Override
        public void done() {
            // Runs on the Swing event thread. A stored exception takes priority, so the follow-up
            // is skipped even when other files were saved.
            if (threadException != null) {
                downloadFilesAble.handleException(threadException);
            } else if (!downloadFilesIsCancelled()) {
                if (afterDownload != null) {
                    new Thread(afterDownload).start();
                }
            } else {
                processDownloadFileCancel();
            }
        }

        protected void processDownloadFileCancel() {
        }
    }

    public Integer getFileCount() {
        return fileCount;
    }

    public List<FileInfo> getNotDownloadedFiles() {
        return notDownloadedFiles;
    }

    public void startDownloads(Runnable afterDownload) {
        this.afterDownload = afterDownload;

        task = createDownloadTask();
        task.execute();
    }

    protected DownloadTask createDownloadTask() {
        return new DownloadTask();
    }

    public void openDownloadDirectory() {
        // Opens the folder with Windows Explorer and blocks the caller until that process exits;
        // any failure, including an interrupt, is only logged.
        ProcessBuilder pb = new ProcessBuilder("explorer.exe", "/n,/e,",
                downloadDirectory.getAbsolutePath());
        try {
            Process p = pb.start();
            p.waitFor();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
        }
    }

    public List<FileInfo> getDowloadFiles() {
        return downloadFiles;
    }

    /**
     * A null return here becomes a DownloadException in downloadFile.
     */
    private ReminderWSClient getReminderWsClient() {
        try {
            return ReminderWSClient.getInstance();
        } catch (MalformedURLException | URISyntaxException e) {
            log.debug(e.getMessage(), e);
            return null;
        }
    }
}
