/*
 * Boots the reminder client as a JavaFX application whose windows are Swing frames hosting
 * JFXPanels. start either opens a create-from-email dialog for each existing file named on the
 * command line, or blocks a second instance, may offer an upgrade, and then calls runApp. runApp
 * starts the office-actions server or the web-socket client, installs the tray icon and opens the
 * main window via loadNotificationWindow, which owns the static frame. Calls hop between the Swing
 * and JavaFX threads. On Windows, mails dropped on the window have their attachments copied to a
 * temporary folder, which is deleted when the send dialog closes.
 */
package com.telsaria.thesis.reminderfx;

import com.apple.eawt.AppEvent;
import com.apple.eawt.AppReOpenedListener;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.telsaria.thesis.assistant.OfficeActionsServer;
import com.telsaria.thesis.assistant.TezisWebSocketClient;
import com.telsaria.thesis.assistant.rmi.RMIInterface;
import com.telsaria.thesis.assistant.utils.ThemeHelper;
import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminder.forNewReminder.ConfigWorker;
import com.telsaria.thesis.reminder.forNewReminder.RegistryHelper;
import com.telsaria.thesis.reminder.forNewReminder.ServerInfo;
import com.telsaria.thesis.reminder.ui.common.components.ClearJDialog;
import com.telsaria.thesis.reminder.ui.common.components.MaxDimensionJFrame;
import com.telsaria.thesis.reminder.ws.common.LogWriter;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminderfx.listeners.ExitActionListener;
import com.telsaria.thesis.reminderfx.listeners.ShowAboutActionListener;
import com.telsaria.thesis.reminderfx.listeners.ShowOptionsActionListener;
import com.telsaria.thesis.reminderfx.listeners.WeeknessActionListener;
import com.telsaria.thesis.reminderfx.tray.ReminderTrayIcon;
import com.telsaria.thesis.reminderfx.tray.TrayController;
import com.telsaria.thesis.reminderfx.utils.AppLocker;
import com.telsaria.thesis.reminderfx.utils.ElementCreator;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.SwingComponentHelper;
import com.telsaria.thesis.reminderfx.utils.TimerCreator;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;
import com.telsaria.thesis.reminderfx.utils.WindowHelper;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.telsaria.thesis.reminderfx.utils.startup.StartupFactory;
import com.telsaria.thesis.reminderfx.utils.startup.UnixStartupFactory;
import com.telsaria.thesis.reminderfx.windows.alterDialog.AlertDialogController;
import com.telsaria.thesis.reminderfx.windows.createFromEmailDialog.CreateFromEmailDialogController;
import com.telsaria.thesis.reminderfx.windows.newNotifications.Controller;
import com.telsaria.thesis.reminderfx.windows.settings.SettingsController;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.rmi.Naming;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Single JavaFX entry point whose static frame is the one main-window reference.
 * loadNotificationWindow replaces it, and the close cleanup sets it to null, so getJFrame can
 * return null. Some callers fall back to an empty parent frame in that case; others pass the null
 * on.
 */
public class ApplicationStarter extends Application {
    /**
     * Subfolder name under LogWriter's file path. Attachments copied from dropped mails go here,
     * and the whole folder is later deleted in one go.
     */
    private static final String TEMP_ATTACHMENT_COPIES = "temp_attachment_copies";
    /**
     * Bundle key of the window title. It is read from both the create-from-email bundle and the
     * notifications bundle, so each of them must define it.
     */
    private static final String WINDOW_HEADER = "windowHeader";
    private static Logger log;
    /**
     * True until a main window has finished its FXML load. While true, loadNotificationWindow
     * skips updateAvailableAllowCardTypes at its start, and the FXML callback starts the full
     * background card load. showMainWindow sets it back to true before rebuilding a closed window,
     * and the sync timer passes it on to loadAllCards.
     */
    public static boolean isNotOpenedWindows;
    /**
     * Locale captured in runApp before the first window loads. loadNotificationWindow calls equals
     * on it, so it must be non-null before any window is built.
     */
    public static String oldLocale;

    /**
     * The current main window. Each loadNotificationWindow call replaces it and disposes the old
     * one on a later Swing turn. The close cleanup nulls it only when the frame that closed is
     * still the current one.
     */
    private static MaxDimensionJFrame frame;

    /**
     * Obtained in createSwingTrayIcon only when the platform reports tray support; otherwise it
     * stays null.
     */
    private SystemTray tray;
    /**
     * Tray popup. It is emptied and refilled on each open, so its items use the locale and allowed
     * card types current at that moment.
     */
    private JPopupMenu popup;

    static {
        // The macOS properties must be set before the AWT toolkit exists. The getDefaultToolkit
        // call below forces toolkit creation right after setting them, so they apply to the whole
        // process.
        if (OSValidator.isMac()) {
            System.setProperty("com.apple.macos.useScreenMenuBar", "true");
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.UIElement", "false");
            System.setProperty("java.awt.headless", "false");
            System.setProperty("javafx.macosx.embedded", "true");
            System.setProperty("java.awt.printerjob","sun.print.PSPrinterJob");
            Toolkit.getDefaultToolkit();
            // Makes FXMLLoader resolve the classes named in FXML files through the same class
            // loader that loaded this class.
            FXMLLoader.setDefaultClassLoader(ApplicationStarter.class.getClassLoader());
        }
        // Mnemonic underlines on buttons are shown by default rather than only while Alt is held.
        UIManager.put("Button.showMnemonics", Boolean.TRUE);
        // Runs once per process at class load, which is before start and so before any
        // WriterController configuration read in this class.
        ConfigWorker.renameOldConfigFolder();
        if (OSValidator.isUnix()) {
            // The cast relies on StartupFactory returning the Unix variant whenever isUnix is
            // true. A different type would throw during class initialisation.
            UnixStartupFactory usf = ((UnixStartupFactory) StartupFactory.createFactory());
            usf.updateOldStartupFile();
        }
        // The logger is only assigned here, so nothing earlier in this block may log.
        log = LogManager.getLogger(ApplicationStarter.class);
        isNotOpenedWindows = true;
    }

    /**
     * Each raw argument is treated as a file path. If any argument names an existing file, a
     * create-from-email dialog (or a size error) is shown for it, and the tray and main window are
     * never started. The process then exits when that dialog closes. With no such file, the
     * single-instance lock decides between raising the running copy and a normal start, and the
     * normal start may be preceded by an upgrade prompt.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        // Waits one second before the DPI is read. Every later ScalerHelper.scale call depends on
        // the init on the next line.
        Thread.sleep(1000);
        ScalerHelper.init(Screen.getPrimary().getDpi());
        // Folder of the running jar or classes directory: the code-source path up to its last
        // slash, with %20 turned back into spaces. Example: /opt/My%20App/app.jar gives /opt/My
        // App.
        final String runningFolder = ApplicationStarter.class.getProtectionDomain().getCodeSource().getLocation().getPath().
                substring(0, ApplicationStarter.class.getProtectionDomain().getCodeSource().getLocation().getPath().lastIndexOf("/")).replace("%20", " ");
        // A log4j.properties file placed next to the jar replaces the logging setup. Without it,
        // log4j keeps whatever configuration it found by itself.
        if (new File(runningFolder + "/log4j.properties").exists()) {
            PropertyConfigurator.configure(runningFolder + "/log4j.properties");
        }
        // The log cleaner is started on both the file-argument path and the normal path.
        TimerCreator.startLogCleaner();
        // Becomes false once any argument names an existing file. That suppresses the whole
        // instance check, tray and main-window start further down.
        boolean asApp = true;
        if (!getParameters().getRaw().isEmpty()) {
            for (String unNormalizedName : getParameters().getRaw()) {
                log.info("link:" + unNormalizedName);
                // On macOS the name is normalised to NFC. A decomposed spelling, such as e
                // followed by a combining acute accent, becomes the single composed character
                // before the File check.
                String name = OSValidator.isMac() ? Normalizer.normalize(unNormalizedName, Normalizer.Form.NFC) : unNormalizedName;
                log.info("link:" + name);
                if (name.contains("tezisProtocol")) {
                    RMIInterface rmiServer = (RMIInterface) Naming.lookup("//localhost/MyServer");
                    String txt = JOptionPane.showInputDialog("What is your name?");
                    String response = rmiServer.helloTo(txt);
                    JOptionPane.showMessageDialog(null, response);
                    System.exit(0);
                }
                File f = new File(name);
                if (f.exists()) {
                    // The limit is in megabytes, and -1 means no limit. Example: 10 gives 10 *
                    // 1024 * 1024 = 10,485,760 bytes, so an 11 MB file gets the error dialog
                    // instead. The long literals keep the product from overflowing int for limits
                    // of 2048 MB and above.
                    final int maxFileSize = WriterController.getInstance().getMaxFileSize();
                    if (maxFileSize != -1 && f.length() > (maxFileSize * 1024L * 1024L)) {
                        // This dialog exits the process when closed, so an oversized file ends the
                        // run.
                        showDialog(2, ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages",
                        new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                        new UTF8Control()).getString("errorFileMaxSize"), 350, 100);
                    } else {
                        // The dialog text comes from the create-from-email bundle in the
                        // configured locale. UTF8Control reads the property files as UTF-8.
                        final ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.createFromEmailDialog.messages",
                                new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                                new UTF8Control());
                        // Sizes are scaled by the screen DPI. The dialog is 200 high on Windows
                        // and 150 on Unix and macOS, and 150 is always the minimum height.
                        final int width = (int) ScalerHelper.scale(510);
                        final int height200 = (int) ScalerHelper.scale(200);
                        final int height150 = (int) ScalerHelper.scale(150);
                        // On Windows the whole dialog is built inside one JavaFX-thread task. On
                        // other systems the Swing parts are built on the Swing thread, and only
                        // the FXML load runs on the JavaFX thread, with the scene handed back to
                        // Swing afterwards.
                        if (OSValidator.isWindows()) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        // The post-parameter map is keyed by the bare file name,
                                        // meaning the text after the last separator, and maps to
                                        // the File itself. Example: C:\mail\a.msg gives key a.msg.
                                        map.put(name.substring(name.lastIndexOf(File.separator) + 1), new File(name));
                                        // The bundle is passed to the loader so that %key
                                        // references in the FXML resolve in the configured locale.
                                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telsaria/thesis/reminderfx/windows/createFromEmailDialog/createFromEmailDialog.fxml"), bundle);
                                        Parent root = loader.load();
                                        Scene scene = new Scene(root, width, !OSValidator.isUnix() && !OSValidator.isMac() ? height200 : height150);
                                        scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());
                                        // Falls back to an empty parent frame because on this path
                                        // runApp never runs and no main window has been created.
                                        JFrame parentFrame = ApplicationStarter.getJFrame();
                                            if (parentFrame == null){
                                                parentFrame = ElementCreator.createEmptyParentFrame(bundle.getString(WINDOW_HEADER));
                                        }
                                        // The dialog disposes itself on close instead of hiding.
                                        JDialog fromEmailFrame = new ClearJDialog(parentFrame);
                                        JFXPanel fromEmailFrameContentPanel = new JFXPanel();
                                        fromEmailFrame.setTitle(bundle.getString(WINDOW_HEADER));
                                        fromEmailFrameContentPanel.setPreferredSize(new Dimension(width, !OSValidator.isUnix() && !OSValidator.isMac() ? height200 : height150));
                                        fromEmailFrameContentPanel.setMinimumSize(new Dimension(width, height150));
                                        fromEmailFrameContentPanel.setScene(scene);
                                        fromEmailFrame.getContentPane().add(fromEmailFrameContentPanel);
                                        fromEmailFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                                        fromEmailFrame.setAlwaysOnTop(WriterController.getInstance().getReminderConfig().isAlwaysOnTop());
                                        // Closing the dialog ends the process, since in this mode
                                        // no tray icon or main window exists to keep running.
                                        fromEmailFrame.addWindowListener(new WindowAdapter() {
                                            @Override
                                            public void windowClosed(WindowEvent e) {
                                                System.exit(0);
                                            }
                                        });
                                        // Centred before pack, so the centring uses the dialog's
                                        // size at that moment.
                                        WindowHelper.moveDialogToCenter(fromEmailFrame);
                                        fromEmailFrame.setIconImage(!OSValidator.isUnix() && !OSValidator.isMac() ? ThemeHelper.appImage : ThemeHelper.appImageBig);
                                        fromEmailFrame.pack();
                                        fromEmailFrame.setVisible(true);
                                        // The controller is wired after the dialog is visible.
                                        // Subject and body are blank because only the file is
                                        // known; the file itself travels under postParams.
                                        CreateFromEmailDialogController createFromEmailDialogController = loader.<CreateFromEmailDialogController>getController();
                                        createFromEmailDialogController.setItFrame(fromEmailFrame);
                                        Map<String, Object> params = new HashMap<String, Object>();
                                        params.put("subject", "");
                                        params.put("body", "");
                                        params.put("postParams", map);
                                        // initButtons receives the parameter map and is the last
                                        // setup step.
                                        createFromEmailDialogController.initButtons(params);
                                    } catch (IOException e1) {
                                        log.error(e1.getMessage(), e1);
                                    }
                                }
                            });
                        } else {
                            // Non-Windows path. The Swing dialog shell is built on the event
                            // thread first.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JFrame parentFrame = ApplicationStarter.getJFrame();
                                    if (parentFrame == null){
                                        parentFrame = ElementCreator.createEmptyParentFrame(bundle.getString(WINDOW_HEADER));
                                    }
                                    JDialog fromEmailFrame = new ClearJDialog(parentFrame);
                                    final JFXPanel fromEmailFrameContentPanel = new JFXPanel();
                                    fromEmailFrame.setTitle(bundle.getString(WINDOW_HEADER));
                                    fromEmailFrameContentPanel.setPreferredSize(new Dimension(width, !OSValidator.isUnix() && !OSValidator.isMac() ? height200 : height150));
                                    fromEmailFrameContentPanel.setMinimumSize(new Dimension(width, height150));

                                    fromEmailFrame.getContentPane().add(fromEmailFrameContentPanel);
                                    fromEmailFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                                    fromEmailFrame.setAlwaysOnTop(WriterController.getInstance().getReminderConfig().isAlwaysOnTop());
                                    fromEmailFrame.addWindowListener(new WindowAdapter() {
                                        @Override
                                        public void windowClosed(WindowEvent e) {
                                            System.exit(0);
                                        }
                                    });
                                    WindowHelper.moveDialogToCenter(fromEmailFrame);
                                    fromEmailFrame.setIconImage(!OSValidator.isUnix() && !OSValidator.isMac() ? ThemeHelper.appImage : ThemeHelper.appImageBig);

                                    // The FXML and scene are created on the JavaFX thread, and
                                    // setScene is sent back to the Swing thread. The controller is
                                    // wired and the dialog packed and shown after that hand-off is
                                    // queued.
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Map<String, Object> map = new HashMap<String, Object>();
                                                map.put(name.substring(name.lastIndexOf(File.separator) + 1), new File(name));
                                                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telsaria/thesis/reminderfx/windows/createFromEmailDialog/createFromEmailDialog.fxml"), bundle);
                                                Parent root = loader.load();
                                                final Scene scene = new Scene(root, width, !OSValidator.isUnix() && !OSValidator.isMac() ? height200 : height150);
                                                scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());
                                                SwingUtilities.invokeLater(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fromEmailFrameContentPanel.setScene(scene);
                                                    }
                                                });
                                                CreateFromEmailDialogController createFromEmailDialogController = loader.<CreateFromEmailDialogController>getController();
                                                createFromEmailDialogController.setItFrame(fromEmailFrame);
                                                Map<String, Object> params = new HashMap<String, Object>();
                                                params.put("subject", "");
                                                params.put("body", "");
                                                params.put("postParams", map);
                                                createFromEmailDialogController.initButtons(params);
                                                fromEmailFrame.pack();
                                                fromEmailFrame.setVisible(true);
                                            } catch (Exception e1) {
                                                log.error(e1.getMessage(), e1);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                    // Set even when the file was too large, so any existing file argument
                    // suppresses the normal start.
                    asApp = false;
                }
            }
        }

        if (asApp) {
            // Single-instance check through AppLocker. On Windows, the running copy's main frame
            // is found by AWT frame class name plus this process's localized header, restored and
            // brought forward, and this process exits; the lookup only matches if both instances
            // use the same title. On Unix and macOS a message is shown, and closing it exits.
            if (AppLocker.isAlreadyRunning()) {
                if (OSValidator.isWindows()) {
                    WinDef.HWND hWnd = User32.INSTANCE.FindWindow("SunAwtFrame", ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.newNotifications.messages",
                            new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                            new UTF8Control()).getString(WINDOW_HEADER));
                    User32.INSTANCE.ShowWindow(hWnd, 10);
                    User32.INSTANCE.SetForegroundWindow(hWnd);
                    System.exit(0);
                } else if (OSValidator.isUnix() || OSValidator.isMac()) {
                    showDialog(1, ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages",
                    new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                    new UTF8Control()).getString("alreadyRunningMsg"), 300, 100);
                }
            } else {
                // Stops JavaFX from shutting down when its last window closes. The primary stage
                // is never shown, and all UI lives in Swing frames with JFXPanels.
                Platform.setImplicitExit(false);
                primaryStage.setTitle(ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.newNotifications.messages",
                        new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                        new UTF8Control()).getString(WINDOW_HEADER));
                // The primary stage gets a title and icon in this method but is not shown here.
                primaryStage.getIcons().add(new Image(ApplicationStarter.class.getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/bigIcons/tezis_main-128.png")));

                // The server is asked about a newer version before deciding whether to prompt.
                WriterController.getInstance().refreshNewVersionFromServer();
                if (WriterController.getInstance().isUpgradeEnable() && WriterController.getInstance().isNewVersionAvailable()) {
                    // Yes/no prompt parented to getJFrame, which is still null at this point
                    // because no main window has been built yet.
                    JDialog alertFrame = WindowHelper.createAndShowJDialog(1, ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages",
                            new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                            new UTF8Control()).getString(OSValidator.isWindows() ? "installQuestion" : "installQuestionLinux"),
                            (int) ScalerHelper.scale(300), (int) ScalerHelper.scale(100),"windowHeaderInfo", JOptionPane.YES_NO_OPTION,
                            JFrame.DISPOSE_ON_CLOSE, getJFrame(), ApplicationStarter.class.getResource("/com/telsaria/thesis/reminderfx/windows/alterDialog/alertDialog.fxml")
                    );
                    alertFrame.addWindowListener(new WindowAdapter() {
                        // The flag lets the install or restart branch run at most once for this
                        // dialog.
                        boolean isAlreadyUsed = false;

                        @Override
                        public void windowClosed(WindowEvent e) {
                            if (!isAlreadyUsed) {
                                isAlreadyUsed = true;
                                // AlertDialogController.globalCloseCommand is a shared static read
                                // after the dialog closes. Ok starts the installer, and Cancel
                                // clears it and starts the app. Any other value leaves the app
                                // unstarted.
                                if ("Ok".equals(AlertDialogController.globalCloseCommand)) {
                                    try {
                                        // Releases the single-instance lock before handing over to
                                        // the installer, so a later launch does not see this
                                        // process as already running.
                                        AppLocker.unlockApp();
                                        // The installer gets the jar folder in Windows form: the
                                        // leading slash is dropped and slashes become backslashes.
                                        // Example: /C:/Program%20Files/App/app.jar gives
                                        // C:\Program Files\App.
                                        String path = ApplicationStarter.class.getProtectionDomain().getCodeSource().getLocation().getPath().
                                                substring(1, ApplicationStarter.class.getProtectionDomain().getCodeSource().getLocation().getPath().lastIndexOf("/")).replace("%20", " ").replace("/", "\\");
                                        WriterController.getInstance().installNewReminderVersion(path);
                                    } catch (IOException e1) {
                                        log.error(e1.getMessage(), e1);
                                    }
                                } else if ("Cancel".equals(AlertDialogController.globalCloseCommand)) {
                                    // Reset so a later dialog reading the shared field does not
                                    // see this Cancel.
                                    AlertDialogController.globalCloseCommand = "";
                                    // runApp is queued onto the JavaFX thread, which moves it off
                                    // the Swing thread that fired this close event. The nesting
                                    // puts it behind JavaFX tasks queued before the inner
                                    // runLater.
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            Platform.runLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    runApp();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                            ((JDialog) e.getSource()).removeWindowListener(this);
                            // The parent is disposed unless it is the main window. On macOS the
                            // parent is always left alone.
                            if (!OSValidator.isMac() && !((JDialog) e.getSource()).getParent().equals(getJFrame())) {
                                ((JFrame) ((JDialog) e.getSource()).getParent()).dispose();
                            }
                        }
                    });
                } else {
                    // No upgrade prompt is needed, so the app starts directly on the current
                    // JavaFX thread.
                    runApp();
                }
            }
        }
    }

    /**
     * Starts the office integration, applies platform tweaks, installs the tray icon, and queues
     * the main window on the Swing thread with its saved geometry. If reading the web-socket
     * setting or starting the client throws, the office-actions server is started as the fallback.
     */
    private void runApp(){
        boolean isWebSocketEnabled;
        try {
            isWebSocketEnabled = WriterController.getInstance().isWebSocketEnabled();
            // Exactly one transport is started: the local office-actions server when web sockets
            // are off, otherwise the web-socket client.
            if (!isWebSocketEnabled) {
                OfficeActionsServer.getInstance().start();
            } else {
                TezisWebSocketClient.getInstance().setEnabled(true);
                TezisWebSocketClient.getInstance().start();
            }
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
            OfficeActionsServer.getInstance().start();
        }
        try {
            // On Unix, the X toolkit's application class name is set to the localized appXHeader.
            // X window managers use that value to group and label the app's windows.
            if (OSValidator.isUnix()){
                ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages",
                        new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                        new UTF8Control());
                setupApplicationTitle(bundle.getString("appXHeader"));
            }
            if (OSValidator.isWindows()) {
                // For each config, registry values under the number one below its own are removed.
                // For example, a config numbered 3 clears entries for 2.
                for(Config config : WriterController.getInstance().getConfigs()){
                    RegistryHelper.removeOldConfigParamsByNum(String.valueOf(config.getNumberConfig() - 1));
                }
            }
            // A libs folder under the working directory is appended to java.library.path. Clearing
            // the class loader's cached sys_paths makes the next native-library load rebuild its
            // search path from the changed property.
            File dllx64 = new File("./libs");
            if (dllx64.exists()) {
                System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + dllx64.getAbsolutePath());
                SafelySetReflectedFieldToNull(ClassLoader.class, "sys_paths", null);
            }
            ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.newNotifications.messages",
                    new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                    new UTF8Control());
            // Captured before the first window loads, for the locale comparison in
            // loadNotificationWindow.
            oldLocale = WriterController.getInstance().getReminderConfig().getLocale();
            // Tray setup runs on the calling JavaFX thread before the main window is queued on the
            // Swing thread.
            createSwingTrayIcon(bundle);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Saved geometry lives in Preferences under reminderApp.* keys. The defaults
                    // are position 0,0, a scaled 500 x 300 size and ICONIFIED, so a first run
                    // opens with the window hidden and only the tray icon showing.
                    Preferences userPrefs = Preferences.userNodeForPackage(ApplicationStarter.class);
                    try {
                        loadNotificationWindow(getClass().getResource("/com/telsaria/thesis/reminderfx/windows/newNotifications/ReminderFx.fxml"),
                                WindowHelper.getThemeByOS(), userPrefs.getInt("reminderApp.x", 0), userPrefs.getInt("reminderApp.y", 0),
                                userPrefs.getInt("reminderApp.width", (int) ScalerHelper.scale(500)), userPrefs.getInt("reminderApp.height", (int) ScalerHelper.scale(300)),
                                userPrefs.getInt("reminderApp.extendedState", JFrame.ICONIFIED)
                        );
                    } catch (IOException ex) {
                        log.debug(ex.getMessage(), ex);
                    }
                }
            });
        } catch (IOException ex) {
            log.debug(ex.getMessage(), ex);
        }
    }

    /**
     * Maps a null Variant to an empty string so missing mail properties can still be concatenated.
     */
    private static String getVariantString(Variant variant) {
        return variant == null ? "" : variant.getString();
    }

    /**
     * Reads every mail currently selected in the client exposed as Outlook.Application, through
     * JACOB COM calls. Each attachment is copied into directoryPath, and then, per mail, either
     * the too-large warning or the send window is queued on the JavaFX thread. It reads the
     * selection, not the dropped data, so the selection and the dragged mails are assumed to be
     * the same.
     */
    private static void saveSelectedOutlookMails(String directoryPath) {
        final ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages",
                new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                new UTF8Control());
        File directory = new File(directoryPath);
        // Creates the folder on demand. A folder left from an earlier drop is reused as it is.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        log.debug("--- Trying to save outlook message");

        // Each call attaches to the mail client's automation object; COM failures surface as
        // runtime exceptions.
        ActiveXComponent xl = new ActiveXComponent("Outlook.Application");
        log.debug("(1) Outlook ist selected");

        // The selection belongs to the active explorer window, the one the mails were dragged
        // from.
        Dispatch explorer = Dispatch.get(xl, "ActiveExplorer").toDispatch();
        log.debug("(2) Active Explorer identified");

        Dispatch selection = Dispatch.get(explorer, "Selection").toDispatch();
        log.debug("(3) Selected Mail(s) identified");

        Variant count = Dispatch.get(selection, "Count");
        log.debug("(4) number of selected mails: " + count.getInt());

        int maxFileSize = WriterController.getInstance().getMaxFileSize();
        // COM collections are 1-based, so the index runs from 1 to Count inclusive. The same holds
        // for attachments below.
        for (int mailIndex = 1; mailIndex <= count.getInt(); mailIndex++) {
            boolean haveTooLargeFiles = false;
            Dispatch mailItem = Dispatch.call(selection, "Item", new Variant(mailIndex)).toDispatch();
            Variant subjectV = Dispatch.get(mailItem, "Subject");
            Variant bodyV = Dispatch.get(mailItem, "Body");

            Variant senderEmailType = Dispatch.get(mailItem, "SenderEmailType");
            Variant senderIdentity;

            // SMTP senders expose their address directly. For other sender types, the Exchange
            // user's primary SMTP address is looked up, and if any step of that chain throws, the
            // display name is used instead.
            if ("SMTP".equals(senderEmailType.getString())) {
                senderIdentity = Dispatch.get(mailItem, "SenderEmailAddress");
            } else {
                try {
                    senderIdentity = Dispatch.get(
                            Dispatch.get(Dispatch.get(mailItem, "Sender").getDispatch(), "GetExchangeUser").getDispatch(),
                            "PrimarySmtpAddress");
                } catch (Exception e) {
                    senderIdentity = Dispatch.get(mailItem, "SenderName");
                }
            }

            String subject = getVariantString(subjectV);
            String body = senderIdentity == null ? "" : (bundle.getString("sender") + ": " + senderIdentity.getString());
            body = body + (StringUtils.isEmpty(body) ? "" : "\n") + getVariantString(bodyV);

            // Attachments are read for each mail, and the collected files become the postParams
            // map for that mail's dialog.
            Dispatch attachments = Dispatch.get(mailItem, "Attachments").toDispatch();
            Variant attachmentCount = Dispatch.get(attachments, "Count");

            log.debug("(6) Attachments: " + attachmentCount.getInt());
            Map<String, Object> map = new HashMap<String, Object>();

            if (attachmentCount.getInt() > 0) {
                for (int attachmentIndex = 1; attachmentIndex <= attachmentCount.getInt(); attachmentIndex++) {

                    Dispatch attachment = Dispatch.call(attachments, "Item", new Variant(attachmentIndex)).toDispatch();
                    Variant fileNameVariant = Dispatch.get(attachment, "FileName");
                    // Saved names carry the attachment and mail indexes, so equal names from
                    // different mails do not collide on disk. Example: attachment 2 of mail 1
                    // named report.pdf is saved as myTest__2__1__report.pdf.
                    String fileName = "myTest__" + attachmentIndex + "__" + mailIndex + "__" + fileNameVariant.toString();

                    log.debug("(7a) Attachment is being saved - Filename=" + directoryPath + File.separator + fileName);
                    Dispatch.call(attachment, "SaveAsFile", directoryPath + File.separator + fileName);
                    log.debug("(7b) Attachment was saved - Filename=" + directoryPath + File.separator + fileName);

                    File f = new File(directoryPath + File.separator + fileName);
                    // Same megabyte limit as for command-line files, with -1 meaning none. An
                    // oversized copy is deleted at once and only flags the mail, so the remaining
                    // attachments still go into the map.
                    if (maxFileSize != -1 && f.length() > (maxFileSize * 1024L * 1024L)) {
                        log.debug("Attachment " + fileName + "is too big");
                        haveTooLargeFiles = true;
                        f.delete();
                    } else {
                        // The map key is the attachment's own name, not the prefixed disk name.
                        // Two attachments with the same name in one mail therefore share a single
                        // entry, and the later one wins.
                        map.put(fileNameVariant.toString(), f);
                    }
                }
            } else {
                log.debug("(7d) Mail doesn't contain any attachments!");
            }

            // Both paths end by deleting the temporary folder once their dialog closes.
            if (haveTooLargeFiles) {
                showHaveTooLargeAttachmentsAlertDialog(directoryPath, subject, body, map);
            } else {
                showSendWindowAndRemoveAttachmentCopies(directoryPath, subject, body, map);
            }
        }
    }

    /**
     * Sets the Swing look and feel, adds a tray icon whose popup is rebuilt on every open, and on
     * macOS hooks the dock reopen and quit events. When the tray is unsupported nothing
     * tray-related happens, but the macOS hooks are still installed.
     */
    public void createSwingTrayIcon(final ResourceBundle bundle) throws IOException {
        if (SystemTray.isSupported()) {
            try {
                // Windows and macOS use the native look and feel. Other systems prefer Nimbus and
                // fall back to the cross-platform one when Nimbus is not installed. A failure is
                // only logged, and the current look and feel stays.
                if (OSValidator.isWindows() || OSValidator.isMac()) {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } else {
                    boolean isLookAndFillSelected = false;
                    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                        if ("Nimbus".equals(info.getName())) {
                            UIManager.setLookAndFeel(info.getClassName());
                            isLookAndFillSelected = true;
                            break;
                        }
                    }
                    if (!isLookAndFillSelected) {
                        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                    }
                }
            } catch (ClassNotFoundException | InstantiationException | UnsupportedLookAndFeelException | IllegalAccessException ex) {
                log.debug(ex.getMessage(), ex);
            }

            tray = SystemTray.getSystemTray();

            // Created once per tray setup and reused for every later open.
            popup = new JPopupMenu();

            // The icon starts with the disconnected image, and the tooltip is the localized window
            // header.
            TrayIcon trayIcon = new TrayIcon(ReminderTrayIcon.getInstance().getImageDisconnect(),
                    bundle.getString(WINDOW_HEADER));

            // Popup triggers are checked on both press and release because platforms differ in
            // which mouse event reports isPopupTrigger.
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    openPopup(e);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // A left double-click opens the main window instead of the menu.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        showMainWindow();
                    } else {
                        openPopup(e);
                    }
                }

                private void openPopup(MouseEvent e) {
                    // The menu is anchored to a helper dialog from WindowHelper. While that dialog
                    // is visible, further trigger clicks are ignored, so a second menu is not
                    // stacked on the first.
                    if (e.isPopupTrigger() && !WindowHelper.getJDialogForPopupMenu(getJFrame()).isVisible()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // The bundle is reloaded on every open, so a locale changed in
                                // settings shows up in the next menu.
                                final ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.newNotifications.messages",
                                        new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                                        new UTF8Control());
                                final JDialog t = WindowHelper.getJDialogForPopupMenu(getJFrame());
                                // This listener tears the menu down when the helper dialog loses
                                // activation (all platforms) or closes (macOS only). It then
                                // removes itself so repeated opens do not pile up listeners.
                                t.addWindowListener(new WindowAdapter() {
                                    @Override
                                    public void windowStateChanged(WindowEvent e) {
                                        super.windowStateChanged(e);
                                    }

                                    @Override
                                    public void windowClosed(WindowEvent e) {
                                        super.windowClosed(e);
                                        if (OSValidator.isMac()) {
                                            popup.setInvoker(null);
                                            removeAllPopupComponents(popup);
                                            popup.setVisible(false);
                                            JDialog jDialog = (JDialog) e.getSource();
                                            jDialog.removeWindowListener(this);
                                            jDialog.setVisible(false);
                                        }
                                    }

                                    @Override
                                    public void windowDeactivated(WindowEvent e) {
                                        super.windowDeactivated(e);
                                        popup.setInvoker(null);
                                        removeAllPopupComponents(popup);
                                        popup.setVisible(false);
                                        JDialog jDialog = (JDialog) e.getSource();
                                        jDialog.removeWindowListener(this);
                                        jDialog.setVisible(false);
                                        if (OSValidator.isUnix()) {
                                            WindowHelper.setT(null);
                                        }
                                    }
                                });
                                t.setVisible(true);
                                t.requestFocus();
                                // The helper dialog becomes the menu's invoker. The one-shot
                                // listener below hides that dialog when the menu closes, then
                                // removes itself.
                                popup.setInvoker(t);
                                popup.addPopupMenuListener(new PopupMenuListener() {
                                    @Override
                                    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                                    }

                                    @Override
                                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                                        final JDialog jDialog = (JDialog) popup.getInvoker();
                                        popup.removePopupMenuListener(this);
                                        if (jDialog != null) {
                                            jDialog.setVisible(false);
                                        }
                                    }

                                    @Override
                                    public void popupMenuCanceled(PopupMenuEvent e) {
                                    }
                                });
                                // Clears out the previous open's items before adding fresh ones.
                                removeAllPopupComponents(popup);
                                // WeeknessActionListener's own action runs first via super, then
                                // the main window is shown.
                                ActionListener showAssignmentListener = new WeeknessActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        super.actionPerformed(e);
                                        showMainWindow();
                                    }
                                };

                                JMenuItem ht = SwingComponentHelper.createJMenuItem("newNotificationsMsg", bundle, null, showAssignmentListener);
                                // The first item is bolded. The null check avoids deriving from a
                                // missing font.
                                if (ht.getFont() != null) {
                                    ht.setFont(ht.getFont().deriveFont(Font.BOLD));
                                }

                                popup.add(ht);
                                popup.addSeparator();

                                // The create and open submenus are added empty here.
                                // TrayController.updateTrayMenu fills them from the allowed card
                                // types.
                                JMenu popupCreateCard = new JMenu();
                                popupCreateCard.setName("create");
                                popupCreateCard.setText(bundle.getString("create"));
                                popup.add(popupCreateCard);
                                popup.addSeparator();

                                JMenu popupOpenTezis = new JMenu();
                                popupOpenTezis.setName("openTezisMsg");
                                popupOpenTezis.setText(bundle.getString("openTezisMsg"));
                                popup.add(popupOpenTezis);
                                popup.addSeparator();

                                popup.add(SwingComponentHelper.createJMenuItem("optionsMsg", bundle, null, new ShowOptionsActionListener()));
                                popup.add(SwingComponentHelper.createJMenuItem("aboutMsg", bundle, null, new ShowAboutActionListener()));
                                popup.addSeparator();
                                popup.add(SwingComponentHelper.createJMenuItem("exitMsg", bundle, null, new ExitActionListener()));

                                TrayController.getInstance().updateTrayMenu(popupOpenTezis, popupCreateCard, WriterController.getInstance().getAllowCardTypesForCreated(), bundle);
                                // Places the menu above the click when there is room. Example: a
                                // click at y=900 with a 250-pixel menu puts it at 650; a click at
                                // y=100 leaves it at 100, opening downward.
                                popup.setLocation(e.getX(), (int) (e.getY() > Math.round(popup.getPreferredSize().getHeight()) ? e.getY() - Math.round(popup.getPreferredSize().getHeight()) : e.getY()));
                                popup.setVisible(true);
                            }
                        });
                    }
                }

            });
            // Image auto-sizing is turned on only for Windows and macOS.
            trayIcon.setImageAutoSize(OSValidator.isWindows() || OSValidator.isMac());
            try {
                // If adding fails, the error is only logged and ReminderTrayIcon never receives
                // the icon.
                tray.add(trayIcon);
                ReminderTrayIcon.getInstance().setTrayIcon(trayIcon);
            } catch (AWTException e) {
                log.debug(e.getMessage(), e);
            }
        }

        // Reopening the app from the macOS dock shows the main window.
        if (OSValidator.isMac()) {
            final com.apple.eawt.Application macApplication = com.apple.eawt.Application.getApplication();

            macApplication.addAppEventListener(new AppReOpenedListener() {
                public void appReOpened(final AppEvent.AppReOpenedEvent appReOpenedEvent) {
                    showMainWindow();
                }
            });

            macApplication.setQuitHandler(new QuitHandler() {
                public void handleQuitRequestWith(final AppEvent.QuitEvent quitEvent, final QuitResponse quitResponse) {
                    // A macOS quit request is routed to TrayController.closeApp. The system quit
                    // is then cancelled, leaving shutdown to that call.
                    TrayController.getInstance().closeApp();
                    quitResponse.cancelQuit();
                }
            });
        }
    }

    /**
     * First detaches only the first action listener of each menu item. It then removes every item,
     * submenu and separator, iterating over a separate copy of the component array while removing.
     */
    private void removeAllPopupComponents(JPopupMenu popup) {
        for (Component component : popup.getComponents()) {
            if (component instanceof JMenuItem && ((JMenuItem) component).getActionListeners().length > 0) {
                ((JMenuItem) component).removeActionListener(((JMenuItem) component).getActionListeners()[0]);
            }
        }

        for (Component component : new ArrayList<>(Arrays.asList(popup.getComponents()))) {
            if (JMenuItem.class.isInstance(component) || JPopupMenu.Separator.class.isInstance(component) || JMenu.class.isInstance(component)) {
                popup.remove(component);
            }
        }
    }

    private ActionListener generateOpenTezisListener(final String url) {
        return new WeeknessActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        WriterController.getInstance().openUrl(url, false);
                    }
                });
            }
        }
                ;
    }

    private ActionListener generateCreateListener(final String cardName) {
        return new WeeknessActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        WriterController.getInstance().setConfig(WriterController.getInstance().getMainConfig());
                        WriterController.getInstance().createCardFromEmail(cardName, "create", "", "", new HashMap<String, Object>());
                    }
                });
            }
        }
                ;
    }

    /**
     * Builds a new main window. It disposes any previous frame, attaches state listeners that save
     * geometry and react to minimise and restore, and hosts the FXML scene, which is loaded on the
     * JavaFX thread. Both callers here run it on the Swing thread.
     */
    public static void loadNotificationWindow(final URL reminderFxmlUrl, final URL css, final int x, final int y, final int width, final int heigth,
                                              final int extendedState) throws IOException {
        // The main config is selected before anything config-dependent is read.
        WriterController.getInstance().setConfig(WriterController.getInstance().getMainConfig());
        if (!isNotOpenedWindows) {
            WriterController.getInstance().updateAvailableAllowCardTypes();
        }
        final ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.newNotifications.messages",
                new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                new UTF8Control());

        // The old frame is hidden and disposed on a later Swing turn, but the field is reassigned
        // now. The old frame's close cleanup therefore sees a different current frame: it neither
        // nulls the field nor starts the sync timer.
        if (frame != null) {
            disposeFrame(frame);
        }
        // Titled with the localized header. The Windows single-instance check in start finds the
        // window by this title.
        frame = new MaxDimensionJFrame(bundle.getString(WINDOW_HEADER));
        frame.setLocation(x, y);

        // With a tray, minimising sends the window to the tray. Without one, only card statuses
        // are refreshed, on specific state values.
        if (SystemTray.isSupported()) {
            frame.addWindowStateListener(new WindowStateListener() {
                @Override
                public void windowStateChanged(WindowEvent e) {
                    log.debug("State: " + e.getNewState());
                    // Geometry is saved on every state change except one that leaves exactly
                    // ICONIFIED.
                    if (e.getOldState() != JFrame.ICONIFIED) {
                        WindowHelper.saveMainWindowPosition(getJFrame(), Preferences.userNodeForPackage(ApplicationStarter.class));
                    }
                    // Iconified states, including combined flags. ICONIFIED is 1; adding
                    // MAXIMIZED_VERT (4) gives 5, and adding MAXIMIZED_HORIZ (2) as well gives 7,
                    // which is iconified while maximized both ways.
                    if (e.getNewState() == JFrame.ICONIFIED || e.getNewState() == (JFrame.ICONIFIED + JFrame.MAXIMIZED_VERT)
                            || e.getNewState() == (JFrame.ICONIFIED + JFrame.MAXIMIZED_HORIZ + JFrame.MAXIMIZED_VERT)) {
                        // Minimised from full maximisation: the new-task list is cleared and the
                        // frame is set back to MAXIMIZED_BOTH on the next Swing turn.
                        if (e.getNewState() == (JFrame.ICONIFIED + JFrame.MAXIMIZED_HORIZ + JFrame.MAXIMIZED_VERT)) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    WriterController.getInstance().setNewTasks(new ArrayList<>());
                                    frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                                }
                            });
                        }
                        // Outside macOS, the minimised frame is disposed, which runs the
                        // windowClosed cleanup below. On macOS it is hidden and kept iconified
                        // unless WriterController.is8JavaVersion reports true.
                        final JFrame oldFrame = (JFrame) e.getSource();
                        if (OSValidator.isMac()) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    if (!WriterController.is8JavaVersion()) {
                                        oldFrame.setVisible(false);
                                        frame.setExtendedState(JFrame.ICONIFIED);
                                    }
                                }
                            });
                        } else {
                            disposeFrame(oldFrame);
                        }
                    } else if ((e.getOldState() == JFrame.ICONIFIED || e.getOldState() == (JFrame.ICONIFIED + JFrame.MAXIMIZED_VERT)
                            || e.getOldState() == (JFrame.ICONIFIED + JFrame.MAXIMIZED_HORIZ + JFrame.MAXIMIZED_VERT)) && frame != null) {
                        if (OSValidator.isMac()) {
                            updateStatusesCards();
                            final JFrame oldFrame = (JFrame) e.getSource();
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    if (!WriterController.is8JavaVersion()) {
                                        oldFrame.setVisible(true);
                                        frame.setExtendedState(Preferences.userNodeForPackage(ApplicationStarter.class).
                                                getInt("reminderApp.extendedState", JFrame.ICONIFIED));
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Without a system tray, only these three state values refresh card statuses. Other
            // transitions are ignored.
            frame.addWindowStateListener(new WindowStateListener() {
                @Override
                public void windowStateChanged(WindowEvent e) {
                    if (e.getNewState() == 201 || e.getNewState() == 205 || e.getNewState() == 207) {
                        updateStatusesCards();
                    }
                }
            });
        }

        final JFXPanel javafxPanel = new JFXPanel();
        javafxPanel.setPreferredSize(new Dimension(width, heigth));
        // The upper bound is a fixed 2000 x 1100 regardless of DPI; the lower bound is a
        // DPI-scaled 500 x 300.
        frame.setMaximumSize(new Dimension(2000, 1100));
        frame.setMinimumSize(new Dimension((int) ScalerHelper.scale(500), (int) ScalerHelper.scale(300)));
        // With a tray, and outside macOS, closing disposes the frame, which runs the cleanup and
        // starts background sync. Otherwise closing only hides it, and showMainWindow reuses the
        // same frame.
        frame.setDefaultCloseOperation(SystemTray.isSupported() && !OSValidator.isMac() ? JFrame.DISPOSE_ON_CLOSE : JFrame.HIDE_ON_CLOSE);
        frame.setIconImage(ThemeHelper.appImageBig);
        frame.getContentPane().add(javafxPanel);
        frame.pack();

        frame.setExtendedState(extendedState);
        // A saved ICONIFIED state leaves the frame hidden, so only the tray icon shows.
        frame.setVisible(extendedState != JFrame.ICONIFIED);
        frame.setAlwaysOnTop(WriterController.getInstance().isAlwaysOnTop());
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent e) {
                super.windowIconified(e);
                // On macOS, minimising or closing moves card statuses to old and clears new tasks.
                // Elsewhere these calls do nothing.
                updateCardStatusInMac();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                updateCardStatusInMac();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Saves geometry through getJFrame, which is still the closed frame unless a newer
                // window has replaced it.
                WindowHelper.saveMainWindowPosition(getJFrame(), Preferences.userNodeForPackage(ApplicationStarter.class));
                final MaxDimensionJFrame currentFrame = (MaxDimensionJFrame) e.getSource();
                // Closing the current frame outside macOS installs a repeating Timeline for
                // background sync. Its period is the configured minutes times 60 seconds, so "5"
                // gives 300 s. The period string must parse as an integer, or parseInt throws
                // here.
                if (currentFrame.equals(frame) && !OSValidator.isMac()) {
                    WriterController.getInstance().setTimerSynchInfo(new Timeline(new KeyFrame(
                            Duration.seconds(Integer.parseInt(WriterController.getInstance().getReminderConfig().getPeriodisitySynch()) * 60),
                            new EventHandler<javafx.event.ActionEvent>() {
                                public void handle(javafx.event.ActionEvent event) {
                                    // Each tick resets the request size to 100 and rebuilds the
                                    // server-info list, giving every distinct config URL a
                                    // zero-count entry. It then reloads cards, refreshes the tray
                                    // icon and shows the popup notification.
                                    WriterController.getInstance().setMaxCountCardInfosPerRequest(100);
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            WriterController controller = WriterController.getInstance();
                                            controller.getServerInfos().removeAll(controller.getServerInfos());
                                            controller.getServerInfos().clear();
                                            for (Config config : controller.getConfigs()) {
                                                config.setCountLoadedNotifications(0);
                                                ServerInfo serverInfo = controller.getServerInfoByUrl(config.getCanonicalUrlString());
                                                if (serverInfo == null) {
                                                    serverInfo = new ServerInfo();
                                                    serverInfo.setServerUrl(config.getCanonicalUrlString());
                                                    serverInfo.setCountLoadedNotifications(0);
                                                    serverInfo.setCountAllNotifications(0);
                                                    controller.getServerInfos().add(serverInfo);
                                                }
                                            }
                                            System.out.println(Integer.parseInt(WriterController.getInstance().getReminderConfig().getPeriodisitySynch()) * 60);
                                            WriterController.getInstance().loadAllCards(true, 100, isNotOpenedWindows);
                                            ReminderTrayIcon.getInstance().updateIcon();
                                            TrayController.getInstance().showPopupNotification();
                                        }
                                    });
                                }
                            }))
                    );
                    // INDEFINITE keeps the timer firing until something else stops it.
                    WriterController.getInstance().getTimerSynchInfo().setCycleCount(Timeline.INDEFINITE);
                    WriterController.getInstance().playTimerSynchInfo();
                }

                // The listener removes itself. The deferred block then strips the remaining
                // listeners, the drop target, the JFXPanel and the root pane from the disposed
                // frame. Listener arrays are walked from the end while removing.
                currentFrame.removeWindowListener(this);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = currentFrame.getWindowStateListeners().length - 1; i >= 0; i--) {
                            currentFrame.removeWindowStateListener(currentFrame.getWindowStateListeners()[i]);
                        }
                        for (int i = currentFrame.getWindowFocusListeners().length - 1; i >= 0; i--) {
                            currentFrame.removeWindowFocusListener(currentFrame.getWindowFocusListeners()[i]);
                        }
                        for (int i = currentFrame.getFocusListeners().length - 1; i >= 0; i--) {
                            currentFrame.removeFocusListener(currentFrame.getFocusListeners()[i]);
                        }
                        currentFrame.getJfxPanel().getDropTarget().setFlavorMap(null);
                        currentFrame.getJfxPanel().getDropTarget().setComponent(null);
                        currentFrame.getRootPane().remove(currentFrame.getJfxPanel());
                        currentFrame.getJfxPanel().setTransferHandler(null);
                        for (int i = currentFrame.getJfxPanel().getMouseListeners().length - 1; i >= 0; i--) {
                            currentFrame.getJfxPanel().removeMouseListener(currentFrame.getJfxPanel().getMouseListeners()[i]);
                        }
                        currentFrame.setJfxPanel(null);
                        currentFrame.getRootPane().removeAll();
                        currentFrame.setIconImage(null);
                        currentFrame.setFocusable(false);
                        currentFrame.removeAll();
                        currentFrame.remove(currentFrame.getRootPane());
                        currentFrame.getInputContext().dispose();
                        // Clears the static field only if no newer frame has taken its place, so
                        // the next showMainWindow rebuilds a window.
                        if (currentFrame.equals(frame)) {
                            frame = null;
                        }
                    }
                });
                // Passing null makes Swing install a fresh default repaint manager. Card statuses
                // are then refreshed.
                RepaintManager.setCurrentManager(null);
                updateStatusesCards();
            }
        });


        // The panel is registered on the frame so the close cleanup can find and detach it.
        frame.setJfxPanel(javafxPanel);
        // Focus given to the frame is forwarded to the JavaFX panel, so the scene's key handlers
        // receive keystrokes.
        frame.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                super.focusGained(e);
                javafxPanel.requestFocus();
            }
        });

        // FXML load and scene setup run on the JavaFX thread. The scene reaches the panel on the
        // Swing thread through a short-lived thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    FXMLLoader loader = new FXMLLoader(reminderFxmlUrl);
                    loader.setResources(bundle);
                    Parent root = loader.load();
                    final Scene scene = new Scene(root, width, heigth);
                    scene.getStylesheets().add(css.toExternalForm());
                    (new Thread() {
                        public void run() {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    javafxPanel.setScene(scene);
                                    // Only Windows gets the mail drop targets, on both the panel
                                    // and the frame.
                                    if (OSValidator.isWindows()) {
                                        SwingUtilities.invokeLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                javafxPanel.setDropTarget(new OutlookDropTarget());
                                            }
                                        });
                                        frame.setDropTarget(new OutlookDropTarget());
                                    }
                                }
                            });
                        }
                    }).start();
                    // Escape disposes the frame, which takes the same path as closing it. Ctrl+J
                    // or F10 opens the file of every log4j file appender with the desktop open
                    // action, or with xdg-open when that action is unsupported.
                    scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                        @Override
                        public void handle(final KeyEvent keyEvent) {
                            if (keyEvent.getCode() == KeyCode.ESCAPE) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        frame.dispose();
                                    }
                                });
                            } else if ((keyEvent.isControlDown() && keyEvent.getCode().equals(KeyCode.J)) || keyEvent.getCode().equals(KeyCode.F10)) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Enumeration enumeration = Logger.getRootLogger().getAllAppenders();
                                            List<String> logFiles = new ArrayList<>();
                                            while (enumeration.hasMoreElements()) {
                                                Appender app = (Appender) enumeration.nextElement();
                                                if (app instanceof FileAppender) {
                                                    logFiles.add(((FileAppender) app).getFile());
                                                }
                                            }
                                            for (String file : logFiles) {
                                                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                                                    Desktop.getDesktop().open(new File(file));
                                                } else {
                                                    Runtime.getRuntime().exec(new String[]{"xdg-open", file});
                                                }
                                            }

                                        } catch (IOException e1) {
                                            log.error(e1.getMessage(), e1);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // The controller gets the scene and frame before updateUI. If the locale
                    // changed since runApp, notifications are reloaded using SettingsController's
                    // update flag.
                    final Controller fxmlController = loader.<Controller>getController();
                    fxmlController.setScene(scene);
                    fxmlController.setItFrame(frame);
                    fxmlController.updateUI();
                    if (!oldLocale.equals(WriterController.getInstance().getReminderConfig().getLocale())){
                        fxmlController.loadInfoAll(SettingsController.isNeedUpdateNotifications());
                    }
                    // Only a load made while the flag is set fetches all cards, refreshes the
                    // allowed card types and rebuilds the main menu. It does this in a background
                    // Task thread, and the flag is cleared before that thread starts.
                    if (isNotOpenedWindows) {
                        isNotOpenedWindows = false;
                        (new Thread(new Task<Integer>() {
                            @Override
                            protected Integer call() throws Exception {
                                fxmlController.loadInfoAll(true);
                                WriterController.getInstance().updateAvailableAllowCardTypes();
                                fxmlController.updateMainMenu();
                                return 0;
                            }
                        })).start();
                    }
                } catch (IOException e) {
                    log.debug(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The current main window, or null before the first load and after the current one has closed.
     */
    public static JFrame getJFrame() {
        return frame;
    }

    /**
     * Sets the same embedded-JavaFX property and toolkit start as the static block, but on every
     * platform, before JavaFX launches.
     */
    public static void main(String[] args) {
        System.setProperty("javafx.macosx.embedded", "true");
        Toolkit.getDefaultToolkit();
        launch(args);
    }

    /**
     * Card statuses are updated on the JavaFX thread first. Only then is the tray status refreshed
     * on the Swing thread, so the icon reflects the new statuses.
     */
    protected static void updateStatusesCards() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                WriterController.getInstance().updateCardsStatusToOld();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ReminderTrayIcon.getInstance().setSimpleStatus(WriterController.getInstance());
                    }
                });
            }
        });
    }

    /**
     * Shows an alert sized by DPI and exits the whole process when it closes. start uses it for an
     * oversized file argument and for a second instance on Unix or macOS. The type is passed
     * straight to WindowHelper.
     */
    public void showDialog(int type, String msg, int width, int heigth) {
        try {
            JDialog alertFrame = WindowHelper.createAndShowJDialog(type, msg, (int) ScalerHelper.scale(width), (int) ScalerHelper.scale(heigth),
                    "windowHeaderError", 1, JFrame.DISPOSE_ON_CLOSE,
                    getJFrame(), ApplicationStarter.class.getResource("/com/telsaria/thesis/reminderfx/windows/alterDialog/alertDialog.fxml"));
            alertFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    System.exit(0);
                }
            });
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            frame.setEnabled(true);
        }
    }

    /**
     * Writes the toolkit's private awtAppClassName field by reflection. On a toolkit without that
     * field, the error is only logged.
     */
    private void setupApplicationTitle(String title){
        Toolkit xToolkit = Toolkit.getDefaultToolkit();
        try {
            Field awtAppClassNameField = xToolkit.getClass().getDeclaredField("awtAppClassName");
            awtAppClassNameField.setAccessible(true);
            awtAppClassNameField.set(xToolkit, title);

        }catch(Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Sets a declared field to null by reflection. For a static field like sys_paths, the object
     * argument is ignored. Failures are logged, not thrown.
     */
    private static void SafelySetReflectedFieldToNull(Class aClass, String aFieldName, Object anObject){
        try{
            Field aField = aClass.getDeclaredField(aFieldName);
            aField.setAccessible(true);
            aField.set(anObject, null);
        } catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    private static Object SafelyGetReflectedField(String aClassName, String aFieldName, Object anObject){
        try{
            Class aClass = Class.forName(aClassName);
            Field aField = aClass.getDeclaredField(aFieldName);
            aField.setAccessible(true);
            return aField.get(anObject);
        } catch (Exception e){
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Brings the existing frame forward, or rebuilds it after a close. getClass() here is the
     * anonymous Runnable in the same package, so it reads the same preference node as the other
     * calls.
     */
    private void showMainWindow() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Preferences userPrefs = Preferences.userNodeForPackage(getClass());
                int extendedState = userPrefs.getInt("reminderApp.extendedState", JFrame.ICONIFIED);
                // A saved ICONIFIED state becomes NORMAL, so an explicit open always shows the
                // window.
                extendedState = extendedState != JFrame.ICONIFIED ? extendedState : JFrame.NORMAL;
                if (frame != null) {
                    frame.setExtendedState(extendedState);
                    frame.setVisible(true);
                    frame.requestFocus();
                } else {
                    try {
                        // Set so the rebuilt window runs the full initial card load again.
                        isNotOpenedWindows = true;
                        loadNotificationWindow(getClass().getResource("/com/telsaria/thesis/reminderfx/windows/newNotifications/ReminderFx.fxml"),
                                WindowHelper.getThemeByOS(), userPrefs.getInt("reminderApp.x", 0), userPrefs.getInt("reminderApp.y", 0),
                                userPrefs.getInt("reminderApp.width", (int) ScalerHelper.scale(500)), userPrefs.getInt("reminderApp.height", (int) ScalerHelper.scale(300)),
                                extendedState);
                    } catch (IOException e1) {
                        log.debug(e1.getMessage(), e1);
                    }
                }
                // The tray status is refreshed whether the frame was reused or rebuilt.
                ReminderTrayIcon.getInstance().setSimpleStatus(WriterController.getInstance());
            }
        });
    }

    /**
     * Warns that oversized attachments were left out. Ok continues to the send window with the
     * remaining files, and any other close deletes the temporary folder. The shared close command
     * is reset afterwards.
     */
    private static void showHaveTooLargeAttachmentsAlertDialog(final String attachmentsDirectory, final String subject, final String body, final Map<String, Object> postParams) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    final ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages",
                            new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                            new UTF8Control());
                    JDialog alertFrame = WindowHelper.createAndShowJDialog(0, bundle.getString("tooBigAttachments"), (int) ScalerHelper.scale(400), (int) ScalerHelper.scale(100),
                            "windowHeaderInfo", 0, JFrame.DISPOSE_ON_CLOSE,
                            ApplicationStarter.getJFrame(), ApplicationStarter.class.getResource("/com/telsaria/thesis/reminderfx/windows/alterDialog/alertDialog.fxml")
                    );
                    alertFrame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosed(WindowEvent e) {
                            if ("Ok".equals(AlertDialogController.globalCloseCommand)){
                                showSendWindowAndRemoveAttachmentCopies(attachmentsDirectory,subject,body,postParams);
                            } else{
                                deleteDirectory(attachmentsDirectory);
                            }
                            AlertDialogController.globalCloseCommand = "";
                        }
                    });

                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    frame.setEnabled(true);
                    deleteDirectory(attachmentsDirectory);
                }
            }
        });
    }

    /**
     * Opens the send dialog on the JavaFX thread. The temporary folder is deleted when the dialog
     * closes, or at once if opening fails.
     */
    private static void showSendWindowAndRemoveAttachmentCopies(final String attachmentsDirectory, final String subject, final String body, final Map<String, Object> postParams){
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    JDialog sendDialog = createAndShowSendWindow(subject,body,postParams);
                    sendDialog.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosed(WindowEvent e) {
                            deleteDirectory(attachmentsDirectory);
                        }
                    });
                } catch (Exception e1){
                    log.debug(e1.getMessage(), e1);
                    deleteDirectory(attachmentsDirectory);
                }
            }
        });
    }

    /**
     * Builds the create-from-email dialog with the mail's subject, body and attachment map,
     * parented to the main window, and shows it before wiring the controller. Unlike the
     * command-line dialog, it has a fixed 200 height and cannot be resized.
     */
    private static JDialog createAndShowSendWindow(String subject, String body, Map<String, Object> postParams) throws IOException{
        ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.createFromEmailDialog.messages",
                new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                new UTF8Control());

        FXMLLoader loader = new FXMLLoader(ApplicationStarter.class.getResource("/com/telsaria/thesis/reminderfx/windows/createFromEmailDialog/createFromEmailDialog.fxml"), bundle);
        Parent root = loader.load();
        final int width = (int) ScalerHelper.scale(510);
        final int height = (int) ScalerHelper.scale(200);
        Scene scene = new Scene(root, width, height);
        scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());
        JDialog fromEmailFrame = new ClearJDialog(getJFrame());
        JFXPanel fromEmailFrameContentPanel = new JFXPanel();
        fromEmailFrame.setTitle(bundle.getString("windowHeader"));
        fromEmailFrameContentPanel.setPreferredSize(new Dimension(width, height));
        fromEmailFrameContentPanel.setMinimumSize(new Dimension(width, height));
        fromEmailFrameContentPanel.setScene(scene);

        fromEmailFrame.getContentPane().add(fromEmailFrameContentPanel);
        fromEmailFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        fromEmailFrame.setIconImage(ThemeHelper.appImage);
        fromEmailFrame.setResizable(false);


        WindowHelper.moveDialogToCenter(fromEmailFrame);

        fromEmailFrame.pack();

        fromEmailFrame.setVisible(true);
        final CreateFromEmailDialogController createFromEmailDialogController = loader.<CreateFromEmailDialogController>getController();
        createFromEmailDialogController.setItFrame(fromEmailFrame);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("subject", subject);
        params.put("body", body);
        params.put("postParams", postParams);
        createFromEmailDialogController.initButtons(params);
        // While closing, the two combo-box popups are hidden on the JavaFX thread. Once closed,
        // the main window regains focus and the listener removes itself.
        fromEmailFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        createFromEmailDialogController.getActionsComboBox().hide();
                        createFromEmailDialogController.getTypeCardsComboBox().hide();
                    }
                });
            }

            @Override
            public void windowClosed(WindowEvent e) {
                getJFrame().requestFocus();
                ((JDialog)e.getSource()).removeWindowListener(this);
            }
        });
        return fromEmailFrame;
    }


    /**
     * Deletes the folder recursively. A failure is only logged.
     */
    private static void deleteDirectory(String directoryPath){
        final File directory = new File(directoryPath);
        try {
            FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Drop target for mails dragged from the mail client; it is installed on Windows only. A
     * serialized-object or stream flavor counts as a mail drop, and it triggers the COM read of
     * the client's current selection into the temporary folder.
     */
    protected static class OutlookDropTarget extends DropTarget {
        @Override
        public synchronized void drop(DropTargetDropEvent dtde) {
            log.debug("=== D&D: Drop event =========");

            Transferable t = dtde.getTransferable();
            DataFlavor[] flavors = t.getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++) {
                // The first matching flavor decides, and the loop stops after handling it.
                if (flavors[i].isFlavorSerializedObjectType() ||
                        flavors[i].isRepresentationClassInputStream()) {
                    log.debug("Drag aus Outlook");
                    dtde.acceptDrop(DnDConstants.ACTION_COPY); // aus Outlook -> kopieren
                    try{
                        saveSelectedOutlookMails(LogWriter.getFilePath() + File.separator + TEMP_ATTACHMENT_COPIES);
                    } catch (RuntimeException e){
                        log.debug("Error in saving Outlook-Mail:");
                        throw e;
                    }
                    dtde.dropComplete(true);
                    break;
                }
                else {
                    if (flavors[i].isFlavorJavaFileListType()) {
                        try {
                            log.debug("Drag from WindowsExplorer");
                            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE); // from windows explorer -> kopieren oder verschieben
                            List<File> files = (List<File>)t.getTransferData(flavors[i]);
                            HashSet<String> xmlFileNames = new HashSet<>();
                            for (File file : files) {
                                xmlFileNames.add(file.getAbsolutePath());
                            }

                            dtde.dropComplete(true);
                            break;

                        } catch (UnsupportedFlavorException | IOException ex) {
                            log.debug(ex.getMessage(), ex);
                        }
                    }
                }
            }

            log.debug("=== Drop completed =================");
        }

        /**
         * Hover feedback copies only when the first flavor is a serialized object or stream, and
         * rejects otherwise. An empty flavor list gets neither.
         */
        @Override
        public synchronized void dragOver(DropTargetDragEvent dtde) {
            Transferable tr = dtde.getTransferable();
            DataFlavor[] flavors = tr.getTransferDataFlavors();
            // only the first offered flavor decides
            if (flavors.length > 0) {
                DataFlavor flavor = flavors[0];
                if (flavor.isFlavorSerializedObjectType() || flavor.isRepresentationClassInputStream()) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    dtde.rejectDrag();
                }
            }
        }
    }

    /**
     * Runs only on macOS, when the main window is minimised or closing. It refreshes card statuses
     * and clears the new-task list.
     */
    private static void updateCardStatusInMac(){
        if (OSValidator.isMac()) {
            updateStatusesCards();
            WriterController.getInstance().setNewTasks(new ArrayList<>());
        }
    }
    
    /**
     * Hides and then disposes the frame on a later Swing turn, not inside the calling listener.
     */
    private static void disposeFrame(final JFrame frame){
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                frame.setVisible(false);
                frame.dispose();
            }
        });
    }

}
