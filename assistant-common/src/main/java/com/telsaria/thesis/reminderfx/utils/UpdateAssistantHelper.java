/*
 * Runs the assistant's self-update. showDownloadWindow builds a Swing dialog that hosts a JavaFX
 * download view and starts the download through that view's controller. A watcher thread then
 * polls the controller's status every 200 ms until the download is no longer pending: a cancel
 * exits with status 1, and any other final status launches the Windows installer and exits with 0.
 * The controller reference is shared by the Swing, FX and watcher threads through a one-element
 * array, and reads and writes of it synchronize on that array. The Linux and macOS paths instead
 * unlock the app, run an update.sh script that sits beside the jar, and exit. Every external
 * command goes through the array form of execCommand, which drains both output streams and can
 * retry when stderr reports a locked process.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.assistant.utils.ThemeHelper;
import com.telsaria.thesis.reminder.ui.downloadWindow.DownloadWindowController;
import com.telsaria.thesis.reminder.ui.utils.DownloadStatuses;
import com.telsaria.thesis.reminder.ui.utils.MessageUtils;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class UpdateAssistantHelper {

    private static Logger log = LogManager.getLogger(UpdateAssistantHelper.class);

    /**
     * Base size of the download view. The FX scene, the panel's preferred size and the maximum
     * size use it unscaled, while the minimum size passes it through ScalerHelper.scale.
     */
    public static final int DOWNLOD_WINDOWS_WIDTH = 445;
    public static final int DOWNLOAD_WINDOW_HEIGHT = 120;

    /**
     * Скачиваем новую версию помощника по ссылке
     */
    public static void showDownloadWindow(final String url, final String updatePath,
                                          final String directoryPath) {
        // Force-kills any running process with this image name before the new version is fetched.
        // The call makes a single attempt with no extra wait, and its output is ignored.
        execCommand("taskkill /F /IM Reminder.exe", 0);
        // used to determine the status of the download process.
        final DownloadWindowController[] fxmlController = new DownloadWindowController[1];
        // The task only schedules work on the Swing event thread and returns 1 right away.
        // Completion is detected by the watcher thread below, which polls the controller's status.
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The FXML view and a Russian-locale bundle, read through UTF8Control,
                        // supply the layout and every text shown in this window.
                        final URL reminderFxmlUrl =
                                getClass().getResource("/com/telsaria/thesis/reminder/ui/downloadWindow/downloadWindow.fxml");
                        final ResourceBundle internalBundle =
                                ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.downloadWindow.messages",
                                        new Locale("ru"), new com.telsaria.thesis.reminder.ui.common.UTF8Control());
                        final JDialog frame;
                        frame = new JDialog();
                        final JFXPanel javafxPanel = new JFXPanel();
                        javafxPanel.setPreferredSize(new Dimension(DOWNLOD_WINDOWS_WIDTH, DOWNLOAD_WINDOW_HEIGHT));
                        frame.setMaximumSize(new Dimension(DOWNLOD_WINDOWS_WIDTH, DOWNLOAD_WINDOW_HEIGHT));
                        // Only the minimum size is scaled, so on a scaled display the minimum can
                        // exceed the unscaled maximum.
                        frame.setMinimumSize(new Dimension(
                                (int) com.telsaria.thesis.reminder.ui.utils.ScalerHelper.scale(DOWNLOD_WINDOWS_WIDTH),
                                (int) com.telsaria.thesis.reminder.ui.utils.ScalerHelper.scale(DOWNLOAD_WINDOW_HEIGHT)));
                        frame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        frame.setIconImage(ThemeHelper.appImageBig);
                        frame.setTitle(internalBundle.getString("windowHeader"));
                        frame.getContentPane().add(javafxPanel);
                        // Centering uses the preferred size, which comes from the JFXPanel's
                        // 445x120, so it can run before pack.
                        WindowHelper.moveDialogToCenter(frame);
                        frame.pack();
                        frame.setVisible(true);
                        frame.setAlwaysOnTop(true);
                        // Forwards window focus to the JFXPanel so that key presses such as Escape
                        // reach the FX scene.
                        frame.addFocusListener(new FocusAdapter() {
                            @Override
                            public void focusGained(FocusEvent e) {
                                super.focusGained(e);
                                javafxPanel.requestFocus();
                            }
                        });
                        // Both closing and closed cancel the download, so a cancel may run twice.
                        // The null checks cover a close that happens before the FX thread has
                        // stored the controller.
                        frame.addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent e) {
                                if (fxmlController[0] != null) {
                                    fxmlController[0].cancelDownloadProcess();
                                }
                                super.windowClosing(e);
                            }

                            public void windowClosed(WindowEvent e) {
                                if (fxmlController[0] != null) {
                                    fxmlController[0].cancelDownloadProcess();
                                }
                                super.windowClosed(e);
                            }
                        });
                        // FXML loading and scene creation run on the FX thread, so every FX node
                        // is built there.
                        Platform.runLater(new Runnable() {
                            public void run() {
                                try {
                                    FXMLLoader loader = new FXMLLoader(reminderFxmlUrl);
                                    loader.setResources(internalBundle);
                                    Parent root = loader.load();
                                    Scene scene = new Scene(root, DOWNLOD_WINDOWS_WIDTH, DOWNLOAD_WINDOW_HEIGHT);
                                    scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());
                                    // The scene is attached to the panel on the Swing event
                                    // thread. A short-lived helper thread hands the attachment
                                    // over through invokeLater.
                                    new Thread() {
                                        public void run() {
                                            SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                    javafxPanel.setScene(scene);
                                                }
                                            });
                                        }
                                    }.start();
                                    // Escape cancels the download, and the cancel runs on the
                                    // Swing event thread.
                                    scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                                        @Override
                                        public void handle(KeyEvent keyEvent) {
                                            if (keyEvent.getCode() == KeyCode.ESCAPE) {
                                                SwingUtilities.invokeLater(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fxmlController[0].cancelDownloadProcess();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    // Stores the controller under the array's lock, the same lock
                                    // readDownloadStatus takes. Until this point the watcher reads
                                    // null and keeps waiting.
                                    synchronized (fxmlController) {
                                        fxmlController[0] = loader.getController();
                                    }
                                    fxmlController[0].setScene(scene);
                                    //we can close software update window, if we need
                                    fxmlController[0].setItFrame(frame);
                                    fxmlController[0].setMessages(internalBundle.getString("downloadingAssistant"),
                                            internalBundle.getString("descriptionMsg"));
                                    // Starts fetching url into updatePath. From here on,
                                    // getDownloadStatus drives the watcher loop.
                                    fxmlController[0].runDownload(url, updatePath);
                                    final DownloadWindowController controller = fxmlController[0];
                                    // If the dialog was closed before the controller was stored,
                                    // both window listeners saw null and skipped the cancel. This
                                    // check cancels in that case once the dialog is no longer
                                    // displayable.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!frame.isDisplayable()) {
                                                controller.cancelDownloadProcess();
                                            }
                                        }
                                    });
                                } catch (IOException e) {
                                    // A failed FXML load is only logged at debug level.
                                    UpdateAssistantHelper.log.debug(e.getMessage(), e);
                                }
                            }
                        });
                    }
                });

                return 1;
            }
        };
        (new Thread(task)).start();
        // Watcher thread that waits for the download to finish and then decides the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Integer status = readDownloadStatus(fxmlController);
                // Keeps looping while no controller exists yet or the status is not-started or
                // in-progress. Any other status ends the wait.
                while (status == null || DownloadStatuses.DOWNLOAD_IN_PROCESS.equals(status) ||
                        DownloadStatuses.DOWNLOAD_NOT_STARTED.equals(status)) {
                    status = readDownloadStatus(fxmlController);
                    try {
                        log.debug("Thread sleep. New version of Assistant is downloading now");
                        // Polls every 200 ms. An interrupt is logged and the loop simply
                        // continues.
                        Thread.currentThread().sleep(200);
                    } catch (InterruptedException ex) {
                        log.debug(ex.getMessage(), ex);
                    }
                }
                log.debug(status);
                // A cancelled download ends the process with status 1 and installs nothing.
                if (DownloadStatuses.DOWNLOAD_CANCELED.equals(status)) {
                    System.exit(1);
                }
                // Any other final status closes the window, releases the app lock, starts the
                // installer, and exits with 0.
                fxmlController[0].closeDownloadWindow(false);
                try {
                    AppLocker.unlockApp();
                } catch (IOException ex) {
                    log.debug(ex.getMessage(), ex);
                }
                updateWindowsVersion(updatePath, directoryPath);
                System.exit(0);
            }
        }).start();
    }

    /**
     * Reads the controller under the shared lock and returns null while none has been stored,
     * which the watcher treats as still pending.
     */
    private static Integer readDownloadStatus(DownloadWindowController[] holder) {
        DownloadWindowController controller;
        synchronized (holder) {
            controller = holder[0];
        }
        return controller == null ? null : controller.getDownloadStatus();
    }

    /**
     * Releases the app lock, runs update.sh from the jar's parent folder with url as its argument,
     * logs the script's output, and exits.
     */
    public static void updateLinuxVersion(String url) throws IOException {
        AppLocker.unlockApp();
        log.debug(execCommand(new String[]{"sh", WriterController.getParentJarFolder() + File.separator + "update.sh", url}, 0, false, null));
        System.exit(0);
    }

    /**
     * Launches the installer through "cmd /c start". For updatePath u.exe and directoryPath d the
     * command is: cmd /c "start u.exe /runAfterInstall='True' /S /INSTDIR='d'". repeatIfError
     * allows up to four attempts, and passing the installer file makes a missing file show a
     * dialog instead of running anything.
     */
    public static void updateWindowsVersion(String updatePath, String directoryPath) {
        execCommand("cmd /c \"start " + updatePath + " /runAfterInstall='True' /S " +
                "/INSTDIR='" + directoryPath + "'\"", 0, true, new File(updatePath));
    }

    /**
     * Same steps as updateLinuxVersion: unlock, run update.sh with url, log the output, exit.
     */
    public static void updateMacVersion(String url) throws IOException {
        AppLocker.unlockApp();
        log.debug(execCommand(new String[]{"sh", WriterController.getParentJarFolder() + File.separator + "update.sh", url}, 0, false, null));
        System.exit(0);
    }

    /**
     * Each of these helpers returns the command's lower-cased stdout after an extra 500 ms wait,
     * or an empty string when the command exits non-zero.
     */
    private String getLinuxVersion() {
        return execCommand("cat /etc/issue", 500);
    }

    private String getLinuxVersion2() {
        return execCommand("lsb_release -a", 500);
    }

    private String getLinuxVersion3() {
        return execCommand("cat /proc/version", 500);
    }

    private String getLinuxVersion4() {
        String osInfo = execCommand(new String[]{"bash", "-c", "cat /etc/*-release"}, 2000, false, null);
        if (StringUtils.isNotEmpty(osInfo)) {
            if (osInfo.contains("debian")) {
                return "debian";
            }
            if (osInfo.contains("debian")) {
                return "debian";
            }
            // Any non-empty output that lacks "debian" is reported as "tar".
            return "tar";
        } else {
            // With empty output, the same command is run again and its result is returned as-is.
            return execCommand(new String[]{"bash", "-c", "cat /etc/*-release"}, 2000, false, null);
        }

    }

    /**
     * Wraps a whole command line as a one-element array with no retry and no file check. The core
     * method passes that single string to Runtime.exec(String), which splits it on whitespace.
     */
    private static String execCommand(String command, long waitTimeInMiliseconds) {
        return execCommand(new String[]{command}, waitTimeInMiliseconds, false, null);
    }

    private static String execCommand(String command, long waitTimeInMiliseconds, File executedFile) {
        return execCommand(new String[]{command}, waitTimeInMiliseconds, false, executedFile);
    }

    private static String execCommand(String command, long waitTimeInMiliseconds, boolean repeatIfError, File executedFile) {
        return execCommand(new String[]{command}, waitTimeInMiliseconds, repeatIfError, executedFile);
    }

    /**
     * Core runner. It makes one attempt, or four when repeatIfError is set. A missing executedFile
     * shows a dialog and returns "File not exists" without running anything. Exit code 0 returns
     * the lower-cased stdout. A non-zero exit whose stderr contains either locked-process message
     * is logged and retried. Any other non-zero exit stops the loop and returns "". I/O errors and
     * interrupts are logged, and the next attempt follows.
     */
    private static String execCommand(String[] commands, long waitTimeInMiliseconds, boolean repeatIfError, File executedFile) {
        // Stays "" unless some attempt exits with 0.
        String result = "";
        for (int i = 0; i < (repeatIfError ? 4 : 1); i++) {
            try {
                Runtime rt = Runtime.getRuntime();
                Process p;
                // the file to execute is missing: tell the user and skip the command
                if (executedFile != null && !executedFile.exists()) {
                    // The notice uses the locale from the reminder configuration and is a YES_NO
                    // dialog of 400x100 scaled pixels. Its IOException is caught below like any
                    // other attempt failure.
                    ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages",
                            new Locale(WriterController.getInstance().getReminderConfig().getLocale()), new UTF8Control());
                    WindowHelper.createAndShowJDialog(0,
                            bundle.getString("upgradeFileNotFound"), (int) ScalerHelper.scale(400.0), (int) ScalerHelper.scale(100.0),
                            "windowHeaderInfo", JOptionPane.YES_NO_OPTION,
                            WindowConstants.DISPOSE_ON_CLOSE, null,
                            UpdateAssistantHelper.class.getResource("/com/telsaria/thesis/reminderfx/windows/alterDialog/alertDialog.fxml"));
                    log.debug("Execute file \"" + executedFile.getName() + "\" not exists");
                    return "File not exists";
                }
                // A single string is split on whitespace by Runtime.exec. An array keeps each
                // element as one argument, which bash -c needs to receive its script intact.
                if(commands.length==1) {
                    p = rt.exec(commands[0]);
                }else {
                    p = rt.exec(commands);
                }
                // Both streams are read on their own threads so the child cannot stall on a full
                // output pipe while waitFor blocks.
                ProcessResultReader stderr = new ProcessResultReader
                        (p.getErrorStream(), "STDERR");
                ProcessResultReader stdout = new ProcessResultReader
                        (p.getInputStream(), "STDOUT");
                stderr.start();
                stdout.start();
                int exitValue = p.waitFor();
                // The extra wait applies after every exit, successful or not. For example, 500
                // adds half a second before the result is used.
                Thread.sleep(waitTimeInMiliseconds);
                if (exitValue == 0) {
                    result = stdout.toString().toLowerCase();
                    return result;
                } else {
                    // Checks both the localized and the English locked-process message. With
                    // repeatIfError and a lock on every try, this gives four attempts with 5 s
                    // pauses between them, and the method then returns "".
                    if (stderr.toString().contains(MessageUtils.getMessage(UpdateAssistantHelper.class, "processLocked")) ||
                            stderr.toString().contains(MessageUtils.getMessage(UpdateAssistantHelper.class, "processLockedEn"))) {
                        if (repeatIfError) {
                            Thread.sleep(5000);
                        }
                        log.error(stderr.toString());
                    } else {
                        break;
                    }
                }
            } catch (IOException | InterruptedException ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        return result;
    }
}
