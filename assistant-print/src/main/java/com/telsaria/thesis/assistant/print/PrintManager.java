/*
 * Prints a prepared map of files, each paired with its PrintProvider, on a SwingWorker thread
 * while a ProgressMonitor shows progress. startPrinting sets the completion callback and starts a
 * new PrintTask. The task prints the entries in the map's iteration order, collects the names of
 * files whose provider throws PrintException, and can pause between files. done() then reports an
 * error, runs the callback or sends a cancel notification.
 */
package com.telsaria.thesis.assistant.print;

import com.telsaria.thesis.assistant.print.exceptions.PrintException;
import com.telsaria.thesis.assistant.print.printing.PrintProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PrintManager {

    private static Logger log = LogManager.getLogger(PrintManager.class);

    private ProgressMonitor progressMonitor;
    private PrintTask task;
    private PrintApplet applet;
    private Map<File, PrintProvider> filesToPrint;
    private List<String> notPrintedFiles = new ArrayList<>();
    private Runnable afterDownload;
    private boolean withDelay;
    /**
     * Pause in milliseconds between files, used only when withDelay is set.
     */
    private Integer printDelay = 0;

    public PrintManager(Map<File, PrintProvider> filesToPrint, PrintApplet applet, boolean withDelay, Integer printDelay) {
        this.applet = applet;
        this.filesToPrint = filesToPrint;
        this.withDelay = withDelay;
        this.printDelay = printDelay;
        progressMonitor = new ProgressMonitor(applet, Messages.get("printFiles"), "", 0, 100);
        progressMonitor.setProgress(0);
        progressMonitor.setMillisToPopup(0);
    }

    /**
     * Valid only after startPrinting, because task is null before that.
     */
    public void cancel() {
        task.cancel(true);
    }

    public void startPrinting(Runnable afterDownload) {
        this.afterDownload = afterDownload;
        task = new PrintTask();
        task.execute();
    }

    protected class PrintTask extends SwingWorker<Void, Void> {

        private RuntimeException threadException;

        @Override
        protected Void doInBackground() throws Exception {
            // Reset for each run.
            notPrintedFiles.clear();
            try {
                Iterator<Map.Entry<File, PrintProvider>> iterator = filesToPrint.entrySet().iterator();
                int countPrinted = 0;
                Map.Entry<File, PrintProvider> printTask;
                while (iterator.hasNext()) {
                    if (progressMonitor.isCanceled() || isCancelled()) {
                        return null;
                    }
                    printTask = iterator.next();
                    File file = printTask.getKey();
                    progressMonitor.setNote(file.getName());
                    PrintProvider printer = printTask.getValue();
                    // A PrintException from one file only marks that file as not printed and the
                    // loop goes on; any other exception ends the loop and is kept for done().
                    try {
                        printer.print(file);
                    } catch (PrintException ex) {
                        log.debug(ex.getMessage(), ex);
                        notPrintedFiles.add(file.getName());
                    }

                    // Progress counts attempts, not successes: with 3 files it goes 33, 67, 100
                    // whether or not each print worked.
                    progressMonitor.setProgress(Math.round(100f * ++countPrinted / filesToPrint.size()));

                    // There is no pause after the last file, so N files wait N - 1 times.
                    if (withDelay && countPrinted < filesToPrint.size()) {
                        try {
                            // An interrupt from cancel(true) ends the sleep and is kept; the loop
                            // then stops on the task's cancel as on the monitor's.
                            Thread.sleep(printDelay);
                        } catch (InterruptedException e) {
                            log.debug(e.getMessage(), e);
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } catch (Exception ex) {
                log.debug(ex.getMessage(), ex);
                // Kept so that done() passes it to applet.handleException instead of running
                // afterDownload.
                threadException = new PrintException(ex);
            }
            return null;
        }

        @Override
        public void done() {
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
     * Holds bare file names without folders, so two files with the same name in different folders
     * show up as identical entries.
     */
    public List<String> getNotPrintedFiles() {
        return notPrintedFiles;
    }
}
