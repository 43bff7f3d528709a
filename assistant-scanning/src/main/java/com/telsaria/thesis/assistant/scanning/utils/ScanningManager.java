/*
 * Scans paper documents into temporary image files and turns them into an upload choice. On macOS
 * it uses the Morena Manager/Scanner API: a modal settings dialog runs, then a transfer whose
 * ImageTransfer callback stores each page. Elsewhere it lists TWAIN sources through a native
 * library and, if that library cannot be linked, switches for good to SANE on localhost; it then
 * loops over AssistantImage captures. Both paths fill pageDescriptors with a JPEG and PNG
 * thumbnail per page, guarded by the volatile isScanRunning flag that other threads poll.
 * buildDocument then picks the output extension and recognition flag from the page count and the
 * recognition settings given to initMainFields.
 */
package com.telsaria.thesis.assistant.scanning.utils;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.morena.MorenaSource;
import SK.gnome.sane.SaneConnection;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import com.telsaria.thesis.assistant.scanning.Messages;
import com.telsaria.thesis.assistant.scanning.dialogs.DocumentOptionsDialog;
import com.telsaria.thesis.assistant.scanning.dialogs.ScannerSettingDialog;
import com.telsaria.thesis.assistant.scanning.javafx_components.scanning.ScanningController;
import com.telsaria.thesis.assistant.scanning.objects.AssistantImage;
import com.telsaria.thesis.assistant.scanning.objects.IdValue;
import com.telsaria.thesis.assistant.scanning.objects.ImageProcessor;
import com.telsaria.thesis.assistant.scanning.objects.PageDescriptor;
import com.telsaria.thesis.assistant.scanning.objects.TypeSources;
import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.assistant.utils.ThemeHelper;
import com.telsaria.thesis.reminder.forNewReminder.ConfigWorker;
import com.telsaria.thesis.reminder.forNewReminder.RegistryHelper;
import com.telsaria.thesis.reminder.ui.common.components.MaxDimensionJFrame;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminder.ws.generated.EntityType;
import com.telsaria.thesis.reminder.ws.generated.FieldType;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;

import eu.gnome.morena.Configuration;
import eu.gnome.morena.Device;
import eu.gnome.morena.Manager;
import eu.gnome.morena.Scanner;
import eu.gnome.morena.TransferDoneListener;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Process-wide scanning controller handed out by getInstance. Fields used here but not declared,
 * such as currentJFrame, locale, sessionId, appUrl, outputExt, outputUseRecognition,
 * onSuccessCommand and onCloseCommand, come from the superclass.
 */
public class ScanningManager extends AbstractScanningManager {

    private Lock lock = new ReentrantLock();
    /**
     * Base name of the resource bundle that supplies the scanning window title and the FXML texts,
     * always loaded through UTF8Control.
     */
    private static final String MESSAGES_PATH = "com.telsaria.thesis.assistant.scanning.javafx_components.scanning.messages";
    private static Logger log = LogManager.getLogger(ScanningManager.class);

    /**
     * Serves three roles: the module name passed to super.initMainFields, the action name sent
     * with the device list, and the result string of the Mac settings dialog that means "start the
     * transfer".
     */
    private static final String SCAN = "scan";
    private static final String LIST_DEVICE = "listDevice";
    private static final String EXECUTE_COMMAND = "buildDocument";
    private static final String CANCEL_COMMAND = "cancel";
    private static final String READ_NAME_DEVICE_COMMAND = "readNameDevice";
    protected static ScanningManager scanningManager;

    /**
     * Source for non-Mac scans. It is kept between scans and cleared only by clearSelectedDevices
     * or a failed listing; while it is set, scan re-resolves it by name instead of asking the user
     * again.
     */
    private MorenaSource selectedDevice;
    private SaneConnection saneConnection;
    /**
     * Starts false and is set to true once, when the TWAIN library cannot be linked. After that
     * every getSources call goes to SANE, and each scan stops after a single page.
     */
    private boolean usingSane = false;
    private boolean isStream;
    private boolean recognizeByDefault;
    private boolean useRecognition;
    private String recognizedOutFormat;
    private boolean loadListDevice;
    private boolean mergePage;
    private String defaultNameScanner;
    private String attachmentTypeName;
    private String defaultAttachmentTypeId;
    private String commandUUID;
    private List<IdValue> attachmentTypes;
    /**
     * Attachment-type codes left out of getAttachmentTypes. The map overload of initMainFields
     * fills it from the comma-separated "exclTypes" parameter.
     */
    private List<String> excludedAttachmentTypesCodes;
    private IdValue defaultAttachmentType;
    private boolean isVisible;

    /**
     * Bounding size passed to ImageProcessor.createThumbnail for every page thumbnail, on both the
     * TWAIN/SANE and the Mac path.
     */
    private static final Dimension size = new Dimension(145, 200);

    /**
     * Set by the scanning thread and cleared either by that thread or, on Mac, by the
     * ImageTransfer callbacks. It is volatile so the polling loops in sleepWhileScanRunning and
     * sleepWhileScanNotRunning see changes made on other threads.
     */
    private volatile Boolean isScanRunning = false;

    private AssistantImage morenaImage;
    private Manager manager;

    /**
     * Device chosen on macOS from Manager.listDevices. Only an instance of Scanner can be scanned;
     * any other device type only produces a warning.
     */
    private Device selectedDeviceM7;
    protected Scanner scanner;
    protected ScannerSettingDialog dialogMacOs;

    /**
     * Set from outside through the setters below. These four settings are handed to every new
     * ScannerSettingDialog, so the Mac dialog opens with the last values stored here.
     */
    protected TypeSources typeSource;
    protected Integer mode;
    protected Integer resolution;
    protected boolean srcMode;

    /**
     * The same scaled size becomes the panel's preferred size and the frame's minimum and maximum
     * size, which pins the scanning window to exactly this size.
     */
    private int windowWidth = (int) ScalerHelper.scale(455);
    private int windowsHeight = (int) ScalerHelper.scale(620);

    /**
     * Replaced by a fresh list at the start of each scan, then filled by the scan loop or by
     * ImageTransfer. getPageDescriptors returns this live list, which stays null until the first
     * scan starts.
     */
    private List<PageDescriptor> pageDescriptors;

    /**
     * On macOS a device-name pattern is registered with Configuration before Manager.getInstance()
     * is called, so the manager starts with that registration in place. On other systems manager
     * stays null, which is why getSourcesMac is reached only on the Mac paths.
     */
    protected ScanningManager() {
        if (OSValidator.isMac()) {
            Configuration.addDeviceType(".*fficejet.*", true);
            manager = Manager.getInstance();
        }
    }

    public static ScanningManager getInstance() {
        if (scanningManager == null)
            scanningManager = new ScanningManager();

        return scanningManager;
    }

    /**
     * Each flag becomes true only for the exact string "true": "TRUE" or null both give false.
     * This overload leaves commandUUID and excludedAttachmentTypesCodes as they were.
     * clearMainFields calls it with all nulls to reset the state.
     */
    public void initMainFields(String localeStr, String serviceUrl, String appUrl, String sessionId
            , String defaultNameScanner, String recognitionEnabled, String recognizeByDefault
            , String recognizedOutFormat, String loadListDevice, String mergePage, String attachmentTypeName
            , String defaultAttachmentTypeId, String isStream) {
        super.initMainFields(SCAN, localeStr, serviceUrl, appUrl, sessionId);
        this.isVisible = true;
        this.defaultNameScanner = defaultNameScanner;
        this.useRecognition = Boolean.TRUE.toString().equals(recognitionEnabled);
        this.recognizeByDefault = Boolean.TRUE.toString().equals(recognizeByDefault);
        this.recognizedOutFormat = recognizedOutFormat;
        this.loadListDevice = Boolean.TRUE.toString().equals(loadListDevice);
        this.mergePage = Boolean.TRUE.toString().equals(mergePage);
        this.attachmentTypeName = attachmentTypeName;
        this.defaultAttachmentTypeId = defaultAttachmentTypeId;
        this.isStream = Boolean.TRUE.toString().equals(isStream);
        // A new empty list makes the next getAttachmentTypes call load the types from the service
        // again.
        this.attachmentTypes = new ArrayList<>();
    }

    /**
     * A key missing from the map yields null, which gives false for the flags and null for the
     * strings. Unlike the string overload, this one also sets commandUUID and the excluded type
     * codes.
     */
    public void initMainFields(Map<String, String> params) {
        super.initMainFields(SCAN, params.get("locale"), params.get("serviceUrl"), params.get("appUrl"), params.get("sessionId"));
        this.isVisible = true;

        this.defaultNameScanner = params.get("defaultNameScanner");
        this.useRecognition = Boolean.TRUE.toString().equals(params.get("recognitionEnabled"));
        this.recognizeByDefault = Boolean.TRUE.toString().equals(params.get("recognizeByDefault"));
        this.recognizedOutFormat = params.get("recognizedOutFormat");
        this.loadListDevice = Boolean.TRUE.toString().equals(params.get("loadListDevice"));
        this.mergePage = Boolean.TRUE.toString().equals(params.get("mergePage"));
        this.attachmentTypeName = params.get("attachmentTypeName");
        this.defaultAttachmentTypeId = params.get("defaultAttachmentTypeId");
        this.isStream = Boolean.TRUE.toString().equals(params.get("isSteam"));

        this.commandUUID = params.get("uuid");

        this.attachmentTypes = new ArrayList<>();
        this.excludedAttachmentTypesCodes = getExcludedAttachmentsTypesCodes(params);
    }

    /**
     * The string is split on commas without trimming: "A,B" gives [A, B], while "A, B" gives [A, "
     * B"], so " B" never matches a code. A null or empty value gives an empty list.
     */
    private List<String> getExcludedAttachmentsTypesCodes(Map<String, String> params) {
        List<String> list = new ArrayList<>();
        String exclTypesString = params.get("exclTypes");
        if (StringUtils.isNotEmpty(exclTypesString)) {
            list.addAll(Arrays.asList(exclTypesString.split(",")));
        }
        return list;
    }

    /**
     * Starts the platform-specific scan on a new thread so the caller returns at once. scan and
     * scanMac are synchronized on this same instance, so a second doScan waits until the running
     * scan method returns.
     */
    public synchronized void doScan(final ScanningController scanningController) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (OSValidator.isMac()) {
                    scanMac(scanningController);
                } else {
                    scan(scanningController);
                }
            }
        }).start();
    }

    /**
     * Flow: pick or re-resolve the source, switch the UI into scanning state, capture pages until
     * the status or the feeder stops the loop, report interruption or an empty feeder, close the
     * Morena connections, restore the UI, and finally clear the running flag.
     */
    protected synchronized void scan(final ScanningController scanningController) {
        pageDescriptors = new ArrayList<>();
        isScanRunning = true;
        try {
            Thread.sleep(100);
            log.debug("Select device");
            // The first scan asks for a source. Later scans look the stored device up again by
            // name in a fresh listing, because closeConnection closes the SANE connection and the
            // TWAIN manager after each scan.
            if (selectedDevice == null)
                selectSource();
            else
                reinitSource();

            // With SANE, progress is shown inside the JavaFX scanning UI and its controls are
            // blocked. With TWAIN, the Swing frame is hidden until the scan ends.
            if (usingSane) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        scanningController.setProgressBarVisible(true);
                        scanningController.blockUI();
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        currentJFrame.setVisible(false);
                    }
                });
            }
            if (selectedDevice != null) {
                int count = 0;
                int i = 0;
                do {
                    String fileName = generateImageFileNameFromTimeStamp();
                    log.debug(fileName);
                    File imageFile = File.createTempFile("img_" + fileName, ".jpg");
                    log.debug(imageFile.getAbsolutePath());

                    // Constructing the image runs one acquisition on the source, and getStatus
                    // reports how it ended.
                    morenaImage = new AssistantImage(selectedDevice);
                    i = morenaImage.getStatus();
                    log.debug("Status: " + i);
                    // Status 3 is the only value that writes a page and allows another pass. Any
                    // other status releases the image and leaves the loop with no page added;
                    // status 1 additionally leads to the "scanning interrupted" message below.
                    if (i != 3) {
                        morenaImage.cleanFields();
                        morenaImage = null;
                        break;
                    }
                    try {
                        // count is raised before the write, so a page whose JPEG write throws
                        // still counts, and its descriptor is still added below.
                        count++;
                        ImageIO.write(morenaImage.getBimg(), "jpg", imageFile);
                    } catch (IOException e) {
                        log.debug(e.getMessage(), e);
                    }

                    // The image fields are released before the thumbnail is made, which reads the
                    // JPEG back from disk.
                    morenaImage.cleanFields();
                    morenaImage = null;

                    File thumbnailFile = File.createTempFile("thumbnail_" + fileName, ".png");
                    ImageProcessor.createThumbnail(imageFile, thumbnailFile, size);
                    this.pageDescriptors.add(new PageDescriptor(imageFile, thumbnailFile));

                } while (i == 3 &&
                        // if SANE is used then ['more images' - false]
                        ((usingSane) ? false : ((TwainSource) selectedDevice).hasMoreImages()));

                // Example: if the first pass returns status 1, the user sees "scanning
                // interrupted". If it returns any other non-3 status, count stays 0 and "empty
                // document feeder" is shown. If status 1 comes after two pages, both pages are
                // kept and the interrupted message is still shown.
                if (i == 1) {
                    log.debug("Failed or Canceled, try again ...");
                    ComponentsHelper.showErrorCaption(Messages.get("scanningInterrupted"), currentJFrame, locale);
                } else if (count == 0) {
                    log.debug("Document feeder is empty ...");
                    ComponentsHelper.showErrorCaption(Messages.get("emptyDocumentFeeder"), currentJFrame, locale);
                }

            }
        } catch (Throwable e) {
            log.debug("Error! No source or failed while scanning");
            log.debug(e.getMessage(), e);
        } finally {
            closeMorenaManagers();
        }
        // On the TWAIN path the frame comes back only if isVisible is still true; setIsVisible can
        // keep it hidden after the scan.
        if (usingSane) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    scanningController.setProgressBarVisible(false);
                    scanningController.unblockUI();
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    currentJFrame.setVisible(isVisible);
                }
            });
        }

        // The flag is cleared last, so a thread waiting in sleepWhileScanRunning sees the finished
        // pageDescriptors list and the restored UI requests.
        isScanRunning = false;
    }

    /**
     * On Mac, scanning ends in a callback. The flag stays true after this method returns when a
     * transfer was started, and ImageTransfer clears it. Every path that starts no transfer clears
     * it here, except failures that reach the outer catch.
     */
    protected synchronized void scanMac(final ScanningController scanningController) {
        pageDescriptors = new ArrayList<>();
        isScanRunning = true;
        try {

            if (selectedDeviceM7 == null)
                selectSourceMac();

            if (selectedDeviceM7 != null) {
                if (!(selectedDeviceM7 instanceof Scanner)) {
                    ComponentsHelper.showWarningCaption(Messages.get("notScannerDevice"), currentJFrame, locale);
                    isScanRunning = false;
                } else {
                    // The field is reset before the dialog is posted so the wait loop below cannot
                    // pick up a result left by a previous dialog.
                    dialogMacOs = null;

                    scanner = (Scanner) selectedDeviceM7;

                    // The settings dialog is built on the Swing event thread, while this scanning
                    // thread polls every 500 ms until the dialog exists and holds a non-empty
                    // result.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            dialogMacOs = new ScannerSettingDialog(currentJFrame, scanner, typeSource, mode, resolution, srcMode);
                            dialogMacOs.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
                            dialogMacOs.pack();
                            ComponentsHelper.moveDialogToCenter(dialogMacOs);
                            dialogMacOs.setVisible(true);
                        }
                    });

                    // wait until the settings dialog has been created and closed with a result
                    while (dialogMacOs == null || StringUtils.isEmpty(dialogMacOs.getResult())) {
                        Thread.sleep(500);
                    }

                    // Only the SCAN result starts a transfer. Any other result, such as a cancel,
                    // clears the running flag without scanning.
                    if (SCAN.equals(dialogMacOs.getResult())) {
                        try {
                            dialogMacOs = null;
                            // The progress request goes through a short-lived thread that posts to
                            // the JavaFX thread, so the transfer is not held up by it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            scanningController.setProgressBarVisible(true);
                                            scanningController.blockUI();
                                        }
                                    });
                                }
                            }).start();

                            try {
                                // The ImageTransfer listener receives the finished file or the
                                // failure, and each of its callbacks clears isScanRunning and
                                // restores the UI.
                                scanner.startTransfer(new ImageTransfer(scanningController), scanner.getFunctionalUnit());
                            } catch (IllegalStateException e) {
                                log.debug(e.getMessage(), e);
                                // An IllegalStateException whose message is exactly "Timer already
                                // cancelled." is only logged, and the scan is treated as started.
                                // Any other such exception is rethrown to the catch below, which
                                // restores the UI and clears the flag.
                                if (!"Timer already cancelled.".equals(e.getMessage())){
                                    throw e;
                                }
                            }
                        } catch (Exception e) {
                            log.debug(e.getMessage(), e);
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    scanningController.setProgressBarVisible(false);
                                    scanningController.unblockUI();
                                }
                            });
                            isScanRunning = false;
                        }
                    } else {
                        isScanRunning = false;
                    }
                }
            } else {
                isScanRunning = false;
            }
        } catch (Throwable e) {
            log.debug("Error! No source or failed while scanning");
            log.debug(e.getMessage(), e);
        } finally {
            closeMorenaManagers();
        }
    }

    /**
     * Used in finally blocks so that a failure while closing never escapes the scan methods; it is
     * only logged.
     */
    private void closeMorenaManagers() {
        try {
            closeConnection();
        } catch (Throwable e) {
            log.debug(e.getMessage(), e);
        }
    }

    public List<PageDescriptor> getPageDescriptors() {
        return pageDescriptors;
    }

    /**
     * Polls every 100 ms. An interrupt is logged and the loop keeps waiting, since the thrown
     * InterruptedException has already cleared the thread's interrupt status.
     */
    public void sleepWhileScanRunning() {
        while (isScanRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * doScan returns before its thread sets the flag, so a caller can wait here for the scan to
     * start and then use sleepWhileScanRunning to wait for it to end.
     */
    public void sleepWhileScanNotRunning() {
        while (!isScanRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * The SANE connection is nulled after closing so getSaneConnection opens a new one next time.
     * The TWAIN manager is closed only on Windows, and a failure there is only logged.
     */
    private void closeConnection() throws Exception {
        if (usingSane && saneConnection != null) {
            saneConnection.close();
            saneConnection = null;
        }
        try {
            if (OSValidator.isWindows()) {
                AssistantTwainManager.close();
            }
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
        }
    }

    /**
     * A listing failure leaves the list null. A non-null defaultNameScanner is matched exactly
     * against each source's toString. If nothing matches, or no default is set, the user picks
     * from a dialog, and the choice is saved as the default scanner in the config when it differs.
     * Example: default "X" with sources [A, B] leads to the dialog; picking A stores "A". With a
     * null list only a warning is shown and selectedDevice stays null, so scan captures nothing.
     */
    private void selectSource() {
        List<MorenaSource> finalList;
        MorenaSource[] list;
        try {
            list = getSources();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            list = null;
            selectedDevice = null;
        }

        if (defaultNameScanner != null) {
            selectedDevice = null;
            if (list != null) {
                for (MorenaSource ts : list) {
                    if (ts.toString().equals(defaultNameScanner)) {
                        selectedDevice = ts;
                        break;
                    }
                }
            }
        }

        if (selectedDevice == null) {
            if (list == null) {
                ComponentsHelper.showWarningCaption(Messages.get("noSuitableDevices"), currentJFrame, locale);
            } else {
                finalList = new ArrayList<>();
                finalList.addAll(Arrays.asList(list));
                try {
                    selectedDevice = (MorenaSource) ComponentsHelper.showScannerInputDialog(currentJFrame, locale, Messages.get("sourceSelectorTitle"),
                            Messages.get("selectTwainSource"), finalList);

                    if (selectedDevice != null &&
                            !selectedDevice.toString().equals(getReminderWsClient().getReminderConfig().getDefaultNameScanner())) {
                        getReminderWsClient().getReminderConfig().setDefaultNameScanner(selectedDevice.toString());
                        ConfigWorker.saveReminderConfigToXml(getReminderWsClient().getReminderConfig());
                    }
                } catch (InterruptedException | InvocationTargetException | IOException | JAXBException e) {
                    log.debug(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Same selection rules as selectSource, applied to Device objects from the Mac manager, with
     * the choice stored in the same default-scanner config entry.
     */
    private void selectSourceMac() {
        List<Device> finalList;
        List<Device> list = null;
        try {
            list = getSourcesMac();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            selectedDeviceM7 = null;
        }

        if (defaultNameScanner != null) {
            selectedDeviceM7 = null;
            if (list != null) {
                for (Device ts : list) {
                    if (ts.toString().equals(defaultNameScanner)) {
                        selectedDeviceM7 = ts;
                        break;
                    }
                }
            }
        }

        if (selectedDeviceM7 == null) {
            if (list == null) {
                ComponentsHelper.showWarningCaption(Messages.get("noSuitableDevices"), currentJFrame, locale);
            } else {
                finalList = list;
                try {
                    selectedDeviceM7 = (Device) ComponentsHelper.showScannerInputDialog(currentJFrame, locale, Messages.get("sourceSelectorTitle"),
                            Messages.get("selectTwainSource"), finalList);

                    if (selectedDeviceM7 != null &&
                            !selectedDeviceM7.toString().equals(getReminderWsClient().getReminderConfig().getDefaultNameScanner())) {
                        getReminderWsClient().getReminderConfig().setDefaultNameScanner(selectedDeviceM7.toString());
                        ConfigWorker.saveReminderConfigToXml(getReminderWsClient().getReminderConfig());
                    }
                } catch (InterruptedException | InvocationTargetException | IOException | JAXBException e) {
                    log.debug(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Example: with sources [A, B] and a stored device named "B", the search stops at i = 1 and
     * the fresh object for B replaces the old one. If no name matches, i reaches the list length
     * and the old object is kept. A failed listing nulls the device and shows the no-devices
     * warning.
     */
    private void reinitSource() {
        MorenaSource[] list;
        try {
            list = getSources();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            list = null;
            selectedDevice = null;
        }
        if (list != null) {
            int i = 0;
            String deviceName = selectedDevice.toString();
            while (i < list.length && !deviceName.equals(list[i].toString())) {
                i++;
            }
            if (i < list.length)
                selectedDevice = list[i];
        } else {
            ComponentsHelper.showWarningCaption(Messages.get("noSuitableDevices"), currentJFrame, locale);
        }
    }

    /**
     * The TWAIN library file is taken from ~/.morena, copied there from ./libs/.morena first if it
     * is missing. If installing or loading fails, the same file name is loaded from the install
     * path found in the Windows registry, or from ./libs/.morena, and the TWAIN manager's user
     * home is set to match. An UnsatisfiedLinkError from the fallback load or from listing
     * switches to SANE, and the recursive call then takes the SANE branch, so it recurses only
     * once.
     */
    private MorenaSource[] getSources() throws TwainException {
        if (this.usingSane) {
            return getSaneConnection().listSources();
        } else {
            String userHome = System.getProperty("user.home");
            try {
                // System.mapLibraryName turns this base name into the platform file name, for
                // example "name.dll" on Windows or "libname.so" on Linux.
                String libName = getTwainLibName() + "_" + Integer.toHexString(0x604000C);
                String libPath = userHome + "/.morena/" + System.mapLibraryName(libName);
                File libraryFile = new File(libPath);
                try {
                    if (!libraryFile.exists()) {
                        installTwainLibrary(new File("./libs/.morena/" + System.mapLibraryName(libName)), libraryFile);
                    }
                    System.load(libraryFile.getAbsolutePath());
                } catch (Throwable t) {
                    if (OSValidator.isWindows()) {
                        // HKEY_CURRENT_USER
                        libPath = RegistryHelper.getInstPath(0x80000001);
                        if (StringUtils.isEmpty(libPath)) {
                            // HKEY_LOCAL_MACHINE
                            libPath = RegistryHelper.getInstPath(0x80000002);
                        }
                    }
                    if (OSValidator.isWindows() && !StringUtils.isEmpty(libPath)) {
                        libPath = libPath + "/libs/.morena/";
                    } else {
                        libPath = new File("./libs").getAbsolutePath() + "/.morena/";
                    }
                    libPath = libPath + System.mapLibraryName(libName);
                    libraryFile = new File(libPath);
                    System.load(libraryFile.getAbsolutePath());
                    // The user home given to the TWAIN manager is the parent of the fallback
                    // .morena folder, so it points at the folder that holds .morena rather
                    // than at the library file.
                    AssistantTwainManager.setUserHome(libraryFile.getParentFile().getParent());
                }
                return AssistantTwainManager.listSources();
            } catch (UnsatisfiedLinkError e) {
                log.debug(e.getMessage(), e);
                this.usingSane = true;
                return getSources();
            }
        }
    }

    /**
     * The connection to the SANE daemon on localhost is opened lazily and cached. A connect
     * failure is rethrown unchecked, so it leaves getSources and is caught by the callers' catch
     * of Exception.
     */
    private synchronized SaneConnection getSaneConnection() {
        if (saneConnection != null)
            return saneConnection;
        try {
            saneConnection = SaneConnection.connect("localhost");
            return saneConnection;
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * The name has one-second resolution, so two pages in the same second share a prefix.
     * File.createTempFile adds a unique part to each name, so the files still do not collide.
     */
    protected String generateImageFileNameFromTimeStamp() {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy_HH-mm-ss");
        return format.format(new Date());
    }

    /**
     * Decides how scanned pages become a document. Zero pages shows a warning and cancels. Without
     * recognition, one page offers image or PDF, while several pages go straight to upload as PDF.
     * With recognition, several pages recognized by default into PDF go straight to upload with
     * recognition on. Every other case builds the option list in which the recognized variant is
     * always last.
     */
    @Override
    public boolean buildDocument(List<PageDescriptor> descriptors) {
        if (descriptors.size() == 0) {
            ComponentsHelper.showWarningCaption(Messages.get("emptyDocument"), currentJFrame, locale);
            getInstance().sendCancelCommand();
        } else {
            // These defaults are what the upload uses when no options dialog is shown: PDF, with
            // recognition only when it is both enabled and on by default.
            outputExt = ".pdf";
            outputUseRecognition = useRecognition && recognizeByDefault;
            List<String> extensions = new ArrayList<>();
            List<String> options = new ArrayList<>();

            if (!useRecognition) {
                if (descriptors.size() <= 1) {
                    extensions.add(".jpg");
                    extensions.add(".pdf");
                    options.add(Messages.get("documentOptionsDialog.image"));
                    options.add(Messages.get("documentOptionsDialog.pdf"));

                    return showUploadDialog(descriptors, extensions, options);
                } else {
                    // This direct path returns true without sending onSuccessCommand, unlike the
                    // options-dialog path.
                    showUploadDialog(descriptors);
                }
            } else {
                boolean isRecOutPdf = "pdf".equals(recognizedOutFormat);

                if (descriptors.size() > 1 && recognizeByDefault && isRecOutPdf) {
                    showUploadDialog(descriptors);
                } else {

                    // Example: recognition enabled, not by default, format "docx", two pages gives
                    // options [pdf, docx_rec] and extensions [.pdf, .docx]. With format "pdf", not
                    // by default, one page, it gives [image, pdf, pdf_rec] and [.jpg, .pdf, .pdf].
                    if (descriptors.size() == 1) {
                        extensions.add(".jpg");
                        options.add(Messages.get("documentOptionsDialog.image"));
                    }

                    extensions.add(".pdf");
                    options.add(Messages.get("documentOptionsDialog.pdf"));

                    if (!isRecOutPdf) {
                        if (recognizeByDefault)
                            extensions.add("." + recognizedOutFormat);
                        else
                            extensions.add("." + recognizedOutFormat);

                        if (recognizeByDefault)
                            options.add(Messages.get("documentOptionsDialog." + recognizedOutFormat));
                        else
                            options.add(Messages.get("documentOptionsDialog." + recognizedOutFormat + "_rec"));
                    } else if (!recognizeByDefault) {
                        extensions.add(".pdf");
                        options.add(Messages.get("documentOptionsDialog.pdf_rec"));
                    }

                    return showUploadDialog(descriptors, extensions, options);
                }
            }
        }

        return true;
    }

    /**
     * The extension at the chosen index replaces outputExt. Recognition is turned on only when
     * recognition is enabled and the last option was picked, which matches the list order that
     * buildDocument builds. A negative index keeps the defaults. Confirming uploads and sends the
     * success command and returns true; closing the dialog sends the close command and returns
     * false.
     */
    protected boolean showUploadDialog(List<PageDescriptor> descriptors, List<String> extensions, List<String> options) {
        DocumentOptionsDialog optionsDialog = new DocumentOptionsDialog(currentJFrame, options.toArray(new String[options.size()]));
        optionsDialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        if (optionsDialog.execute()) {
            int selectedIndex = optionsDialog.getSelectedOptionIndex();
            if (selectedIndex >= 0) {
                outputExt = extensions.get(selectedIndex);
                outputUseRecognition = useRecognition && selectedIndex == options.size() - 1;
            }
            showUploadDialog(descriptors);
            onSuccessCommand.send(null);
            return true;
        } else {
            onCloseCommand.send(null);
        }

        return false;
    }

    public void closeMorena() {
        try {
            Morena.close();
        } catch (Throwable e) {
            log.debug(e.getMessage(), e);
        }
    }


    /**
     * The superclass's cancel runs first, then the close command is sent with an empty string,
     * whereas the dialog paths send null.
     */
    @Override
    public void sendCancelCommand() {
        super.sendCancelCommand();
        onCloseCommand.send("");
    }

    @Override
    protected void sendImages(List<PageDescriptor> descriptors) {
        super.sendImages(descriptors);
    }

    /**
     * Loads id, locName and code for each entity of attachmentTypeName and caches the result. An
     * empty result or a failure leaves the list empty, so the next call tries again. Field names
     * other than these three are ignored. Excluded codes are dropped from the list but can still
     * become the default type. Example: with exclTypes "X", an entity with code X whose id equals
     * defaultAttachmentTypeId becomes the default yet is missing from the list.
     */
    public List<IdValue> getAttachmentTypes() {
        if (this.attachmentTypes == null || this.attachmentTypes.isEmpty()) {
            List<String> fields = new LinkedList<>();
            fields.add("id");
            fields.add("locName");
            fields.add("code");

            Map<String, Object> params = new HashMap<>();

            try {
                List<EntityType> attachmentTypes = getReminderWsClient().loadListEntity(this.sessionId, this.attachmentTypeName
                        , params, fields, this.appUrl);

                for (EntityType entityType : attachmentTypes) {
                    IdValue idValue = new IdValue();
                    for (FieldType fieldType : entityType.getFields().getField()) {
                        switch (fieldType.getName()) {
                            case "id":
                                idValue.setUuid(fieldType.getValue());
                                break;
                            case "locName":
                                try {
                                    // The caption arrives URL-encoded. For example "Old%20report"
                                    // decodes to "Old report", and a '+' also becomes a space. If
                                    // decoding fails, the raw value is used.
                                    idValue.setCaption(URLDecoder.decode(fieldType.getValue(), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    log.debug(e.getMessage(), e);
                                    idValue.setCaption(fieldType.getValue());
                                }
                                break;
                            case "code":
                                idValue.setCode(fieldType.getValue());
                                break;
                        }
                    }

                    if (this.defaultAttachmentTypeId.equals(idValue.getUuid()))
                        this.defaultAttachmentType = idValue;

                    if (!this.excludedAttachmentTypesCodes.contains(idValue.getCode()))
                        this.attachmentTypes.add(idValue);
                }
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
            }
        }

        return this.attachmentTypes;
    }

    public IdValue getDefaultAttachmentType() {
        return defaultAttachmentType;
    }

    /**
     * Decides whether the Swing frame is shown again after a TWAIN scan; initMainFields sets it
     * back to true.
     */
    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * The frame is built on the Swing event thread. Creating the JFXPanel starts the JavaFX
     * runtime, which makes the later Platform.runLater call possible. The FXML is loaded on the
     * JavaFX thread, and the scene is then handed back to the event thread to be set on the panel.
     * The frame is registered as currentJFrame, which the dialogs and messages in this class use
     * as their owner.
     */
    public void showScanningWindow() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ResourceBundle bundle =
                        ResourceBundle.getBundle(MESSAGES_PATH, new Locale(locale), new UTF8Control());

                MaxDimensionJFrame frame = new MaxDimensionJFrame(bundle != null ? bundle.getString("windowHeader") : "");
                final JFXPanel javafxPanel = new JFXPanel();
                javafxPanel.setPreferredSize(new Dimension(windowWidth, windowsHeight));
                frame.setMaximumSize(new Dimension(windowWidth, windowsHeight));
                frame.setMinimumSize(new Dimension(windowWidth, windowsHeight));

                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                frame.setIconImage(ThemeHelper.appImageBig);
                frame.getContentPane().add(javafxPanel);
                frame.pack();
                frame.setAlwaysOnTop(true);
                ComponentsHelper.moveDialogToCenter(frame);
                frame.setResizable(false);
                frame.setVisible(true);
                frame.toFront();
                setCurrentJFrame(frame);

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ResourceBundle bundle =
                                    ResourceBundle.getBundle(MESSAGES_PATH, new Locale(locale), new UTF8Control());

                            FXMLLoader loader = new FXMLLoader(getClass().
                                    getResource("/com/telsaria/thesis/assistant/scanning/javafx_components/scanning/scanning.fxml"));
                            loader.setResources(bundle);
                            Parent root = loader.<Parent>load();

                            Scene scene = new Scene(root, windowWidth, windowsHeight);
                            scene.getStylesheets().add(ThemeHelper.getThemeByOS().toExternalForm());
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    javafxPanel.setScene(scene);
                                }
                            });
                        } catch (IOException e) {
                            log.debug(e.getMessage(), e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Device names are joined with a '|' after each one, for example "A|B|", or sent as null when
     * listing failed, and reported to the service under the scan and list-device names. If
     * Morena.close throws MorenaException, clearMainFields is skipped.
     */
    public void sendDevicesNames() {
        String devices;
        if (OSValidator.isMac())
            devices = readNameDeviceMac();
        else
            devices = readNameDevice();

        getReminderWsClient().createOfficeActionsStatus(this.sessionId, SCAN, LIST_DEVICE, devices, appUrl);
        try {
            Morena.close();

            clearMainFields();
        } catch (MorenaException e) {
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Returns null when the client cannot be created because of a bad URL; the failure is only
     * logged.
     */
    private ReminderWSClient getReminderWsClient() {
        ReminderWSClient reminderWSClient = null;
        try {
            reminderWSClient = ReminderWSClient.getInstance();
        } catch (MalformedURLException | URISyntaxException e) {
            log.debug(e.getMessage(), e);
        }
        return reminderWSClient;
    }

    /**
     * Builds the same '|' terminated list as readNameDevice from the Mac manager's devices, or
     * returns null if listing throws.
     */
    private String readNameDeviceMac() {
        List<Device> list;

        try {
            list = getSourcesMac();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            list = null;
        }

        if (list != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i).toString());
                sb.append("|");
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    private String readNameDevice() {
        MorenaSource[] list;

        try {
            list = getSources();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            list = null;
        }

        if (list != null) {
            StringBuilder sb = new StringBuilder();
            for (MorenaSource source : list) {
                sb.append(source.toString());
                sb.append("|");
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * manager is assigned only by the constructor on macOS, so this method serves only the Mac
     * paths.
     */
    private List<Device> getSourcesMac() {
        return manager.listDevices();
    }

    /**
     * Builds a small window holding an animated progress GIF and returns the stage so the caller
     * can close it. Stage must be created on the JavaFX application thread. The initial Group root
     * is replaced by the centered VBox before the stage is shown.
     */
    protected Stage showProgressBar() {
        Stage stage = new Stage();
        Group root = new Group();
        int width = (int) ScalerHelper.scale(300);
        int heigth = (int) ScalerHelper.scale(50);

        Scene scene = new Scene(root, width, heigth);
        scene.getStylesheets().add(ThemeHelper.getThemeByOS().toExternalForm());
        stage.setScene(scene);
        stage.setTitle(Messages.get("scanTitle"));

        ImageView progressBar = new ImageView();
        progressBar.setFitWidth(ScalerHelper.scale(250));
        progressBar.setFitHeight(ScalerHelper.scale(8));
        progressBar.setSmooth(false);
        progressBar.setVisible(true);
        progressBar.setImage(new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/progressBar.gif")));

        VBox vb = new VBox();
        vb.setSpacing(5);
        vb.setAlignment(Pos.CENTER);
        vb.getChildren().add(progressBar);

        scene.setRoot(vb);
        stage.show();
        return stage;
    }

    public Boolean getScanRunning() {
        return isScanRunning;
    }

    /**
     * Listener for one Mac transfer, created per scan in scanMac. Each callback restores the
     * controller's UI on the JavaFX thread and clears isScanRunning.
     */
    protected class ImageTransfer implements TransferDoneListener {

        protected ScanningController scanningController;

        public ImageTransfer(ScanningController scanningController) {
            this.scanningController = scanningController;
        }

        /**
         * The delivered file is re-encoded as a temporary JPEG, a thumbnail is made from that
         * JPEG, and both are appended to pageDescriptors. If ImageIO cannot decode the file it
         * returns null and no page is added, but the UI is still restored and the flag cleared.
         */
        public void transferDone(File file) {
            try {
                BufferedImage bimg = ImageIO.read(file);

                if (bimg != null) {
                    String fileName = generateImageFileNameFromTimeStamp();
                    File imageFile = File.createTempFile("img_" + fileName, ".jpg");
                    try {
                        ImageIO.write(bimg, "jpg", imageFile);
                    } catch (IOException e) {
                        log.debug(e.getMessage(), e);
                    }

                    bimg = null;

                    File thumbnailFile = File.createTempFile("thumbnail_" + fileName, ".png");
                    ImageProcessor.createThumbnail(imageFile, thumbnailFile, size);
                    pageDescriptors.add(new PageDescriptor(imageFile, thumbnailFile));
                }
            } catch (Exception exception) {
                log.debug(exception.getMessage(), exception);
            }

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    scanningController.setProgressBarVisible(false);
                    scanningController.unblockUI();
                    // The listener drops its controller reference once the UI has been restored.
                    scanningController = null;

                }
            });
            // The flag is cleared right after the UI restore is posted, so a waiting thread may
            // resume before the JavaFX thread has run it.
            isScanRunning = false;
        }

        /**
         * After restoring the UI, code -9933 shows the feeder-empty message. A message of exactly
         * "Feeder is empty" shows nothing, and any other failure shows the generic scanning error.
         */
        @Override
        public void transferFailed(int code, String message) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    scanningController.setProgressBarVisible(false);
                    scanningController.unblockUI();
                    scanningController = null;

                }
            });

            isScanRunning = false;

            if (-9933 == code) {
                ComponentsHelper.showErrorCaption(Messages.get("feederIsEmpty"), currentJFrame, locale);
            } else if (!"Feeder is empty".equals(message)) {
                log.debug("Failed or Canceled, try again ...");
                ComponentsHelper.showErrorCaption(Messages.get("scanningError"), currentJFrame, locale);
            }

        }
    }

    public boolean isSrcMode() {
        return srcMode;
    }

    public void setSrcMode(boolean srcMode) {
        this.srcMode = srcMode;
    }

    public Integer getResolution() {
        return resolution;
    }

    public void setResolution(Integer resolution) {
        this.resolution = resolution;
    }

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public TypeSources getTypeSource() {
        return typeSource;
    }

    public void setTypeSource(TypeSources typeSource) {
        this.typeSource = typeSource;
    }

    /**
     * Nulling both devices makes the next scan go through source selection again, matching the
     * default name or asking the user.
     */
    public void clearSelectedDevices(){
        this.selectedDevice = null;
        this.selectedDeviceM7 = null;
    }

    public boolean isStream() {
        return isStream;
    }

    /**
     * Passing all nulls resets the flags to false, the strings to null and the attachment types to
     * an empty list, and sets isVisible back to true. commandUUID and the excluded codes are left
     * unchanged.
     */
    public void clearMainFields() {
        initMainFields(null, null, null, null, null, null, null, null, null, null, null, null, null);
    }
}
