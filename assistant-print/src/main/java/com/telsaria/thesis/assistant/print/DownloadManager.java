/*
 * Downloads a tree of file groups from a web service into a local folder on a SwingWorker thread,
 * mirroring each group as a subfolder and showing a ProgressMonitor. startDownloads creates and
 * runs a DownloadTask. The task counts the files, walks the tree depth-first, fetches each file
 * with an HTTP GET carrying the session and file id, saves it, and records its path relative to
 * the download folder in resultFileInfoMap. The task's done() then calls the applet's error
 * handler, runs the afterDownload callback or sends the cancel notification. The task writes the
 * outer object's shared fields, so the getters are meaningful only after it finishes.
 */
package com.telsaria.thesis.assistant.print;

import com.telsaria.thesis.assistant.FileInfo;
import com.telsaria.thesis.assistant.FilesGroup;
import com.telsaria.thesis.assistant.exceptions.DownloadException;
import com.telsaria.thesis.assistant.utils.DownloadFilesHelper;
import com.telsaria.thesis.assistant.utils.IOHelper;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DownloadManager {

    private static Logger log = LogManager.getLogger(DownloadManager.class);

    private ProgressMonitor progressMonitor;
    private DownloadTask task;
    private Integer fileCount = 0;
    private String serviceUrl;
    private String sessionId;
    private File downloadDirectory;
    private List<FilesGroup> filesGroupList = new ArrayList<>();
    private List<String> notDownloadedFiles = new ArrayList<>();
    /**
     * Ids of files whose download failed, filled alongside notDownloadedFiles and never cleared.
     */
    private Set<String> notDownloadedFilesId = new HashSet<>();
    /**
     * Maps a file id to its path relative to downloadDirectory, with an empty string for a file
     * that failed.
     */
    private Map<UUID, String> resultFileInfoMap = new HashMap<>();
    private PrintApplet applet;
    private Runnable afterDownload;
    private boolean withoutPrinting;
    private static final int HTTP_OK = 200;
    /**
     * Status code treated as a missing file; any code other than this and 200 also fails the file.
     */
    private static final int HTTP_NOT_FOUND = 468;

    /**
     * Defaults withoutPrinting to true, so the download folder is opened in explorer.exe when the
     * task ends.
     */
    public DownloadManager(List<FilesGroup> filesGroupList, String serviceUrl, String sessionId, File downloadDirectory, PrintApplet applet) {
        this(filesGroupList, serviceUrl, sessionId, downloadDirectory, applet, true);
    }


    public DownloadManager(List<FilesGroup> filesGroupList, String serviceUrl, String sessionId, File downloadDirectory, PrintApplet applet, boolean withoutPrinting) {
        this.applet = applet;
        this.serviceUrl = serviceUrl;
        this.sessionId = sessionId;
        this.downloadDirectory = downloadDirectory;
        this.withoutPrinting = withoutPrinting;
        this.filesGroupList = filesGroupList;
        // The range 0 to 100 matches the percentages set in downloadFile and in done().
        progressMonitor = new ProgressMonitor(applet, Messages.get("downloadFiles"), "", 0, 100);
        progressMonitor.setProgress(0);
        progressMonitor.setMillisToPopup(0);
    }

    /**
     * Valid only after startDownloads, because task is null before that; cancel(true) also
     * interrupts the worker thread.
     */
    public void cancel() {
        task.cancel(true);
    }

    public List<FilesGroup> getFilesGroupList() {
        return filesGroupList;
    }

    /**
     * threadException is written on the worker thread and read in done() on the event thread. A
     * single failed file sets it, so done() then reports the error instead of running
     * afterDownload, even when other files were saved.
     */
    class DownloadTask extends SwingWorker<Void, Void> {
        protected RuntimeException threadException;

        @Override
        public Void doInBackground() {
            // Builds the base request address ending in s=<sessionId>, to which downloadFile
            // appends &f=<fileId>. Example: serviceUrl svc and session abc give svc?s=abc&f=<id>.
            String url = new StringBuilder(serviceUrl).append("?").append("s=").append(sessionId).toString();
            setProgress(0);
            // Cleared for each run, while notDownloadedFilesId and resultFileInfoMap keep their
            // entries from earlier runs.
            notDownloadedFiles.clear();
            int index = 0;
            fileCount = countFiles(filesGroupList);
            String path = downloadDirectory.getAbsolutePath();
            StringBuilder filePath = new StringBuilder();
            StringBuilder fileNameConstructor = new StringBuilder();
            // While the tree is walked fileCount is the number of its files, the base of the
            // percentage in downloadFile; afterwards it is the number of files downloaded.
            fileCount = prepareFilesToDownload(filesGroupList, url, index, path, filePath, fileNameConstructor);
            // The file map is sent to the applet only in inventory mode, and only when neither the
            // monitor nor the task was cancelled.
            if (applet.isInventoryOutput() && !progressMonitor.isCanceled() && !isCancelled()) {
                applet.sendFileInfoMap(resultFileInfoMap);
            }
            if (withoutPrinting) {
                // openDownloadDirectory waits for the explorer process, so the end of
                // doInBackground, and with it done(), is delayed until that process exits.
                openDownloadDirectory();
            }
            return null;
        }

        /**
         * Recursive and depth-first: a group's subgroups are downloaded before its own files. path
         * is the parent's absolute folder, filePath is the sanitized path relative to
         * downloadDirectory, and fileNameConstructor is the same path with raw group names, used
         * for failure reports. index carries the count of successful downloads across the whole
         * tree and is returned. A cancel returns 0, and each enclosing call also returns 0 because
         * the cancel flags stay set.
         */
        private int prepareFilesToDownload(List<FilesGroup> filesGroupList, String url, int index, String path,
                                           StringBuilder filePath, StringBuilder fileNameConstructor) {
            for (FilesGroup filesGroup : filesGroupList) {
                if (progressMonitor.isCanceled() || isCancelled()) {
                    return 0;
                }
                // The separator is a backslash, so the folder layout assumes Windows paths.
                StringBuilder downloadPath = new StringBuilder(path);
                downloadPath.append("\\").append(DownloadFilesHelper.replaceSpecialChars(filesGroup.getFileGroupName()));
                File dir = new File(downloadPath.toString());
                // mkdir creates one level only; the parent already exists because
                // downloadDirectory or the enclosing call provides it. A folder that already
                // exists is handed to DownloadFilesHelper.clearDirectory instead.
                if (!dir.exists()) {
                    dir.mkdir();
                } else {
                    DownloadFilesHelper.clearDirectory(dir);
                }

                // Fresh copies let sibling groups start from the same parent prefix; appending to
                // the shared builders would carry one sibling's name into the next.
                StringBuilder newFilePath = new StringBuilder(filePath.toString());
                newFilePath.append(DownloadFilesHelper.replaceSpecialChars(filesGroup.getFileGroupName())).append("\\");
                StringBuilder newFileNameConstructor = new StringBuilder(fileNameConstructor);
                newFileNameConstructor.append(filesGroup.getFileGroupName()).append("\\");

                index = prepareFilesToDownload(filesGroup.getFilesGroupList(), url, index, downloadPath.toString(),
                        newFilePath, newFileNameConstructor);

                for (FileInfo fileInfo : filesGroup.getFileInfoList()) {
                    if (progressMonitor.isCanceled() || isCancelled()) {
                        return 0;
                    }
                    String fileName = generateFileName(fileInfo);
                    // index advances only on success, so it is also the number of files saved
                    // before this one.
                    if (downloadFile(url, index, fileInfo, newFilePath.toString() + fileName)) {
                    index++;
                    } else {
                        // Failures are reported under the raw group names, for example
                        // Reports\March\plan.docx, not the sanitized folder names.
                        notDownloadedFiles.add(newFileNameConstructor.toString() + fileInfo.getAttachmentName());
                        notDownloadedFilesId.add(fileInfo.getFileID());
                    }
                }
            }

            return index;
        }

        /**
         * Counts every FileInfo in the tree. Example: a group with two files that holds one
         * subgroup with one file gives (0 + 1) for the subgroup plus 2, so 3.
         */
        private int countFiles(List<FilesGroup> filesGroupList) {
            int count = 0;
            for (FilesGroup filesGroup : filesGroupList) {
                count += countFiles(filesGroup.getFilesGroupList()) + filesGroup.getFileInfoListCount();
            }
            return count;
        }

        /**
         * Appends the extension only when the sanitized name does not already end with it: report
         * with pdf becomes report.pdf, while report.pdf stays as it is.
         */
        private String generateFileName(FileInfo fileInfo) {
            String fileName = DownloadFilesHelper.replaceSpecialChars(fileInfo.getAttachmentName());
            String ext = fileInfo.getFileExtension();
            if (!fileName.endsWith(ext)) {
                fileName = fileName + "." + ext;
            }
            return fileName;
        }

        /**
         * Opens a new HttpClient for each file and shuts its connection manager down in finally,
         * on success and failure alike. Each failure, including the explicit IOExceptions for a
         * missing body, status 468 or any other code, lands in the catch. The catch records a
         * DownloadException and an empty map entry, and the method returns false.
         */
        private boolean downloadFile(String url, int fileIndex, FileInfo fileInfo, String filePath) {
            boolean successful = false;
            HttpClient httpClient = new DefaultHttpClient();
            final HttpGet httpGet = new HttpGet(url + "&f=" + fileInfo.getFileID());
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                switch (httpResponse.getStatusLine().getStatusCode()) {
                    case HTTP_OK:
                        HttpEntity httpEntity = httpResponse.getEntity();
                        if (httpEntity != null) {
                            saveFile(fileInfo, filePath, httpEntity);
                            // fileIndex counts the files saved before this one, so the first file
                            // shows 0%; with fileCount 4 the second file shows round(1 * 100.0 /
                            // 4) = 25. min keeps the value within the monitor's range.
                            int progress = (int) Math.round(fileIndex * 100.0 / fileCount);
                            progressMonitor.setProgress(Math.min(progress, 100));
                            progressMonitor.setNote(filePath);
                            // The saved file, possibly renamed by saveFile, is relativized against
                            // downloadDirectory's URI, which gives a slash-separated path; the
                            // file id must parse as a UUID.
                            resultFileInfoMap.put(UUID.fromString(fileInfo.getFileID()), downloadDirectory.toURI().relativize(fileInfo.getFile().toURI()).getPath());
                            successful = true;
                            break;
                        } else {
                            throw new IOException("Couldn't load file from core layer");
                        }

                    case HTTP_NOT_FOUND:
                        throw new IOException("File missing");

                    default:
                        System.out.println("HTTP STATUS: ");
                        System.out.print(httpResponse.getStatusLine().getStatusCode());
                        throw new IOException("Unknown status code");
                }
            } catch (Exception ex) {
                threadException = new DownloadException(ex);
                System.out.print("Download fail:" + fileInfo.getFileName());
                log.debug(ex.getMessage(), ex);
                resultFileInfoMap.put(UUID.fromString(fileInfo.getFileID()), "");
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return successful;
        }

        /**
         * filePath is relative to downloadDirectory. If that name is taken, the loop finds the
         * first free numbered name: A\r.pdf becomes A\r(1).pdf, then A\r(2).pdf. The final File is
         * stored on fileInfo for the map entry that downloadFile makes after this returns.
         */
        private void saveFile(FileInfo fileInfo, String filePath, HttpEntity httpEntity) throws IOException {

            InputStream inputStream = httpEntity.getContent();
            File newFile= new File(downloadDirectory, filePath);
            if(newFile.exists()){
                int i = 1;
                String indexedName;
                String baseName = filePath.substring(0, filePath.lastIndexOf("."));
                do {
                    indexedName = getNameWithIndex(baseName,i, fileInfo.getFileExtension());
                    i++;
                } while (new File(downloadDirectory, indexedName).exists());
                newFile = new File(downloadDirectory, indexedName);
            }
            IOHelper.writeFileFromStream(inputStream, newFile);
            fileInfo.setFile(newFile);
        }

        public String getNameWithIndex(String baseName, int index, String ext) {
            return new StringBuilder(baseName).append("(").append(index).append(").").append(ext).toString();
        }

        /**
         * Runs on the event thread after doInBackground, and the checks go in order. A recorded
         * error wins; otherwise normal completion runs afterDownload. A cancel from either the
         * monitor or cancel() sends the cancel notification.
         */
        @Override
        public void done() {
            progressMonitor.setProgress(100);
            if (threadException != null) {
                applet.handleException(threadException);
            } else if (!progressMonitor.isCanceled() && !isCancelled()) {
                if (afterDownload != null) {
                    afterDownload.run();
                }
            } else {
                applet.sendCancelNotification();
            }
        }
    }

    /**
     * Holds the total file count while the tree is walked. Once doInBackground finishes, it holds
     * the number of files downloaded, or 0 after a cancel.
     */
    public Integer getFileCount() {
        return fileCount;
    }

    public List<String> getNotDownloadedFiles() {
        return notDownloadedFiles;
    }

    /**
     * A SwingWorker runs only once, so each call builds a new DownloadTask; afterDownload is set
     * before execute because done() reads it.
     */
    public void startDownloads(Runnable afterDownload) {
        this.afterDownload = afterDownload;
        task = new DownloadTask();
        task.execute();
    }

    /**
     * Blocks the calling thread until explorer.exe exits; failures to start it or to wait for it
     * are only logged.
     */
    public void openDownloadDirectory() {
        ProcessBuilder explorer = new ProcessBuilder("explorer.exe", "/n,/e,", downloadDirectory.getAbsolutePath());
        try {
            Process start = explorer.start();
            start.waitFor();
        } catch (Exception ignored) {
            log.debug(ignored.getMessage(), ignored);
        }
    }

    public Map getResultFileInfoMap() {
        return resultFileInfoMap;
    }

    public File getDownloadDirectory() {
        return downloadDirectory;
    }

    /**
     * Returns null when ReminderWSClient.getInstance fails with a URL or URI syntax error, so any
     * caller has to handle null.
     */
    private ReminderWSClient getReminderWsClient() {
        try {
            return ReminderWSClient.getInstance();
        } catch (MalformedURLException|URISyntaxException e) {
            log.debug(e.getMessage(), e);
            return null;
        }
    }
}
