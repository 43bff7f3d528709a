/*
 * Runs client-side download and print requests as a Swing frame driven by string commands.
 * doExecute queues each command onto the Swing event thread, and processCommand dispatches it.
 * Group trees arrive as JSON and are flattened, filtered by file extension and downloaded through
 * DownloadManager; completion callbacks then hand the files to PrintManager, or to PDFBox for
 * stickers. Every outcome is reported to the server with
 * ReminderWSClient.createOfficeActionsStatus. One of the init overloads must run before any
 * command, because it sets the session, URLs and extension-to-provider map. Both setOnCloseCommand
 * and setOnSuccessCommand must be set before any single-argument status is sent.
 */
package com.telsaria.thesis.assistant.print;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telsaria.thesis.assistant.DownloadFilesAble;
import com.telsaria.thesis.assistant.FileInfo;
import com.telsaria.thesis.assistant.FilesGroup;
import com.telsaria.thesis.assistant.exceptions.DownloadException;
import com.telsaria.thesis.assistant.print.exceptions.InventoryException;
import com.telsaria.thesis.assistant.print.exceptions.NoPrinterException;
import com.telsaria.thesis.assistant.print.exceptions.PrintException;
import com.telsaria.thesis.assistant.print.printing.PrintProvider;
import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.assistant.utils.DownloadFilesHelper;
import com.telsaria.thesis.assistant.utils.UrlDownloadManager;
import com.telsaria.thesis.reminder.forNewReminder.ConfigWorker;
import com.telsaria.thesis.reminder.ui.common.Command;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.telsaria.thesis.reminderfx.windows.common.CancelWindowListener;
import com.telsaria.thesis.reminderfx.windows.common.SuccessWindowListener;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;

import sun.print.PrinterJobWrapper;
import sun.print.ServiceDialog;

/**
 * Applet to control printing
 */
public class PrintApplet extends JFrame implements DownloadFilesAble, CancelWindowListener, SuccessWindowListener {

    protected static Logger log = LogManager.getLogger(PrintApplet.class);

    /**
     * DOWNLOAD_FILES, PRINT_FILES, PRINT_STICKER, CANCEL_COMMAND and CREATE_INVENTORY are the
     * incoming command names matched in processCommand. PRINT and PRINT_FOR_INVENTORY are used as
     * action names in the three-argument sendCommand.
     */
    public static final String PRINT = "print";
    public static final String PRINT_FOR_INVENTORY = "printForInventory";
    public static final String NO_DEFAULT_PRINTER = "noDefaultPrinter";
    public static final String CANCEL_COMMAND = "cancel";
    public static final String CREATE_INVENTORY = "createInventory";
    public static final String DOWNLOAD_FILES = "downloadFiles";
    public static final String PRINT_FILES = "printFiles";
    public static final String PRINT_STICKER = "printSticker";
    /**
     * These values go to the server as status commands, either under the "print" action or as the
     * command part under PRINT or PRINT_FOR_INVENTORY. NO_SUITABLE_DEVICES becomes the message of
     * the NoPrinterException thrown by chooseAndRememberPrinter, and printPDF forwards that
     * message as its status.
     */
    public static final String ALL_FILES_DOWNLOADED = "allFilesDownloaded";
    public static final String PRINT_SUCCESS = "printSuccess";
    public static final String UNLOCK_COMPONENTS = "unlockComponents";
    public static final String PRINTING_IN_PROCESS = "printingInProcess";
    public static final String NOT_DOWNLOADED_FILES = "notDownloadedFiles";
    public static final String NOT_PRINTED_FILES = "notPrintedFiles";
    public static final String FILEINFO_MAP_FOR_INVENTORY = "fileInfoMapForInventory";
    public static final String INVENTORY_CREATE_SUCCESS = "inventoryCreateSuccess";
    public static final String INVENTORY_CREATING_ERROR = "inventoryCreatingError";
    public static final String DOWNLOAD_ERROR = "downloadError";
    public static final String PRINT_ERROR = "printError";
    public static final String NO_SUITABLE_DEVICES = "noSuitableDevices";

    /**
     * Maps a lower-case file extension to the provider that prints it, filled from
     * ApplicationsSupport in showPrintDialog. Lookups lower-case the extension first. A file whose
     * extension has no entry counts as unsupported. If filling fails, the map keeps its previous
     * value, which starts empty.
     */
    private Map<String, PrintProvider> extToClassMap = new HashMap<>();

    /**
     * Top-level groups of the latest printFiles or downloadFiles request, linked and pruned in
     * place by createFilesGroupList before being handed to DownloadManager.
     */
    private List<FilesGroup> filesGroupList = new ArrayList<>();

    public static final String[] SPECIAL_CHARS = {
            "/", "*", ":", "@", "\\", " ", "\"", "'", "&"
    };

    private String serviceUrl;
    private String sessionId;
    private String appUrl;
    private String clientName;
    private String thesisVersion;
    /**
     * urlMonitor serves sticker downloads, monitor serves group downloads and printMonitor serves
     * print runs. cancelDocument stops monitor and printMonitor, and the completion callbacks set
     * them back to null.
     */
    private UrlDownloadManager urlMonitor;
    private DownloadManager monitor;
    private PrintManager printMonitor;
    /**
     * Starts true and becomes false once a print run completes or an inventory error is handled.
     * It is read through isInventoryOutput.
     */
    private boolean inventoryOutput = true;
    /**
     * True for plain downloads and false once printFiles starts. createInventory prints the HTML
     * inventory only when this is false, and sendFileInfoMap reports its value to the server.
     */
    private boolean withoutPrinting = true;
    private String inventory;
    private File downloadDirectory;

    /**
     * Both values are passed unchanged to PrintManager for each print run.
     */
    private boolean withDelay = false;
    private Integer printDelay = 0;

    /**
     * Each accessor lazily creates its own instance on first call, so the print instance and the
     * inventory instance never share fields.
     */
    private static PrintApplet printApplet = null;

    private static PrintApplet createInventoryApplet = null;

    /**
     * Set only inside printPDF, for the duration of a sticker print.
     */
    protected boolean isPrinting = false;

    /**
     * Only the map-based init assigns this, so it stays null after the string-based overload.
     */
    protected String uuid;

    /**
     * sendCommand(String) sends onCloseCommand for DOWNLOAD_ERROR and PRINT_ERROR, and
     * onSuccessCommand for every other status.
     */
    protected Command onCloseCommand = null;
    protected Command onSuccessCommand = null;

    /**
     * Instances are obtained through getInstance or getCreateInventoryInstance rather than
     * constructed directly.
     */
    protected PrintApplet() {
    }

    public static PrintApplet getInstance() {
        if (printApplet == null) {
            printApplet = new PrintApplet();
        }
        return printApplet;
    }

    public static PrintApplet getCreateInventoryInstance() {
        if (createInventoryApplet == null) {
            createInventoryApplet = new PrintApplet();
        }
        return createInventoryApplet;
    }

    /**
     * Applet initialization.
     * @param locale     user locale
     * @param serviceUrl URL of thesis servlet
     * @param sessionId  thesis session ID
     * @param appUrl     URL of thesis client web application
     */
    public void init(String locale, String serviceUrl, String sessionId, String appUrl, String thesisVersion, String printDelay, String inventoryOutput, String withDelay, String downloadDirectory, String withoutPrinting) {
        this.serviceUrl = serviceUrl;
        this.sessionId = sessionId;
        this.appUrl = appUrl;
        this.thesisVersion = thesisVersion;
        // An empty or null value gives 0, and a value such as "250" gives 250. A non-numeric value
        // throws NumberFormatException out of init before any later field is set.
        this.printDelay = StringUtils.isNotEmpty(printDelay) ? Integer.parseInt(printDelay) : 0;
        // Boolean.valueOf is true only for "true" in any letter case, so "yes" gives false. An
        // empty or null value keeps the default true.
        this.inventoryOutput = StringUtils.isNotEmpty(inventoryOutput) ? Boolean.valueOf(inventoryOutput) : true;
        this.withDelay = StringUtils.isNotEmpty(withDelay) ? Boolean.valueOf(withDelay) : false;
        if (StringUtils.isNotEmpty(downloadDirectory)) {
            try {
                // The directory arrives as hex of its UTF-8 bytes, so "433a" becomes the path
                // "C:". Odd-length or non-hex input throws DecoderException, which leaves the
                // directory null.
                this.downloadDirectory = new File(new String(Hex.decodeHex(downloadDirectory.toCharArray()), "UTF-8"));
            } catch (UnsupportedEncodingException | DecoderException e) {
                this.downloadDirectory = null;
                log.debug(e.getMessage(), e);
            }
        } else {
            this.downloadDirectory = null;
        }
        // Defaults to true, meaning download only, when the parameter is absent.
        this.withoutPrinting = StringUtils.isNotEmpty(withoutPrinting) ? Boolean.valueOf(withoutPrinting) : true;
        showPrintDialog(locale);
    }

    /**
     * Applet initialization.
     * @param params     parameters of printing
     */
    public void init(Map<String, String> params) {
        // Uses the same parsing and defaults as the string-based init. A missing key reads as null
        // and takes the default.
        this.serviceUrl = params.get("serviceUrl");
        this.sessionId = params.get("sessionId");
        this.appUrl = params.get("appUrl");
        this.thesisVersion = params.get("thesisVersion");
        this.printDelay = StringUtils.isNotEmpty(params.get("printDelay")) ? Integer.parseInt(params.get("printDelay")) : 0;
        this.inventoryOutput = StringUtils.isNotEmpty(params.get("inventoryOutput")) ? Boolean.valueOf(params.get("inventoryOutput")) : true;
        this.withDelay = StringUtils.isNotEmpty(params.get("withDelay")) ? Boolean.valueOf(params.get("withDelay")) : false;
        if (StringUtils.isNotEmpty(params.get("downloadDirectory"))) {
            try {
                this.downloadDirectory = new File(new String(Hex.decodeHex(params.get("downloadDirectory").toCharArray()), "UTF-8"));
            } catch (UnsupportedEncodingException | DecoderException e) {
                this.downloadDirectory = null;
                log.debug(e.getMessage(), e);
            }
        } else {
            this.downloadDirectory = null;
        }
        this.withoutPrinting = StringUtils.isNotEmpty(params.get("withoutPrinting")) ? Boolean.valueOf(params.get("withoutPrinting")) : true;
        this.uuid = params.get("uuid");
        // The locale comes from the map's "locale" entry; Messages is initialised with it before
        // any lookup.
        showPrintDialog(params.get("locale"));
    }

    protected void showPrintDialog(String locale) {
        // Must run first, because the clientName lookup is followed by Messages.get calls in this
        // method and in every later command.
        Messages.init(locale);
        try {
            // The host name is later substituted into the inventory HTML. It stays null when the
            // local host cannot be resolved.
            clientName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.debug(e.getMessage(), e);
        }

        String osName = System.getProperty("os.name");
        // The Windows look and feel is applied only when os.name contains "Windows". A failure is
        // logged and the default look and feel stays in place.
        if (osName != null && osName.contains("Windows")) {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
                log.debug("Error by set Windows look and feel");
            }
        }

        try {
            extToClassMap = new ApplicationsSupport().getPrintProviders();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.debug("Error by fill file extensions map");
        }

        // Frame properties are changed on the Swing event thread, after this method has returned.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // This configures the instance on which the dialog is being shown.
                PrintApplet.this.setAlwaysOnTop(true);
                PrintApplet.this.setTitle(Messages.get("printWindowTitle"));
                PrintApplet.this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            }
        });
    }

    public void printFiles(ArrayList<String> commandParams) {
        Set<String> absentExtSet = new HashSet<>();
        // Switches into printing mode, so a following createInventory prints the inventory and
        // sendFileInfoMap reports false.
        withoutPrinting = false;

        // get default temp dir
        downloadDirectory = new File(System.getProperty("java.io.tmpdir"), "thesis_downloads\\");

        // clear download directory
        if (downloadDirectory.exists()) {
            DownloadFilesHelper.clearDirectory(downloadDirectory);
        } else {
            downloadDirectory.mkdir();
        }
        log.debug("Destination dir is: " + downloadDirectory.getPath());

        Gson gson = new Gson();
        String json = commandParams.get(0);

        // The first parameter is the JSON of a root group. Only its child groups are read, so
        // files attached directly to the root are ignored.
        FilesGroup rootGroup = gson.fromJson(json, FilesGroup.class);
        List<FileInfo> fileInfosList = createFileInfoList(rootGroup.getFilesGroupList());

        List<FileInfo> filteredInfos = new ArrayList<>();
        for (FileInfo fi : fileInfosList) {
            log.debug(" fileinfo = " + fi.getFilePath() + ":" + fi.getFileName());
        }

        // Splits the flattened files by provider. For example, a.pdf with a provider goes to
        // filteredInfos, while b.XYZ without one adds "XYZ" to absentExtSet with its original
        // case. Exact duplicate extensions collapse in the set.
        for (FileInfo fileInfo : fileInfosList) {
            PrintProvider printProvider = extToClassMap.get(fileInfo.getFileExtension().toLowerCase());
            if (printProvider == null) {
                absentExtSet.add(fileInfo.getFileExtension());
            } else {
                filteredInfos.add(fileInfo);
            }
        }
        filesGroupList = rootGroup.getFilesGroupList();
        // Prunes unsupported files from the group tree in place, so the download manager fetches
        // only files that can be printed.
        createFilesGroupList(filesGroupList, filteredInfos);

        if (filteredInfos.size() > 0) {
            Object[] options = new Object[]{
                    Messages.get("print"),
                    Messages.get("OptionPane.cancel")};
            StringBuilder message = new StringBuilder();
            message.append(String.format(Messages.get("forPrint"), filteredInfos.size()));
            if (!absentExtSet.isEmpty()) {
                message.append("\n");
                fillAbsentExtMessage(absentExtSet, message);
            }
            // Cancel is the preselected button. Print is index 0, which equals YES_OPTION. Closing
            // the dialog returns CLOSED_OPTION, which is handled as a cancel.
            int option = JOptionPane.showOptionDialog(this,
                    message.toString(),
                    Messages.get("question"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, options, options[1]);
            if (option == JOptionPane.YES_OPTION) {
                // The single-argument sendCommand also fires onSuccessCommand.
                sendCommand(PRINTING_IN_PROCESS);
                monitor = new DownloadManager(filesGroupList, serviceUrl, sessionId, downloadDirectory, this, false);
                // Runs once the downloads end. The LinkedHashMap keeps the group-tree order from
                // putFilesToPrintMap, so files print in the same order they were listed.
                monitor.startDownloads(new Runnable() {
                    @Override
                    public void run() {
                        Map<File, PrintProvider> printMap = new LinkedHashMap<>();
                        putFilesToPrintMap(printMap, monitor.getFilesGroupList());
                        printDocuments(printMap);
                    }
                });
                log.debug("Print is ended");
            } else {
                sendCancelNotification();
            }
        } else {
            // When nothing is printable, a warning lists the unsupported extensions, if there are
            // any, and the request is then reported as cancelled.
            if (!absentExtSet.isEmpty()) {
                ComponentsHelper.showWarningCaption(fillAbsentExtMessage(absentExtSet, new StringBuilder()).toString(),
                        null,
                        Messages.getLocale());
            }
            sendCancelNotification();
        }
    }

    @SuppressWarnings("unchecked")
    public void printSticker(ArrayList<String> commandParams) {
        // A TypeToken is needed because Gson cannot recover the element type of a generic List
        // from a plain Class.
        java.lang.reflect.Type typeList = new TypeToken<List<FileInfo>>() {
        }.getType();
        Gson gson = new Gson();
        List<FileInfo> fileInfos = gson.fromJson(commandParams.get(0), typeList);
        log.debug(fileInfos.toString());
        // Uses the same temp subdirectory as printFiles and is cleared or created the same way.
        downloadDirectory = new File(System.getProperty("java.io.tmpdir"), "thesis_downloads\\");

        // clear download directory
        if (downloadDirectory.exists()) {
            DownloadFilesHelper.clearDirectory(downloadDirectory);
        } else {
            downloadDirectory.mkdir();
        }
        if (commandParams.size() > 0) {

            // Downloads the sticker files; the callback sends the downloaded list to printPDF.
            urlMonitor = new UrlDownloadManagerWProgressMonitor(fileInfos, downloadDirectory, this);
            urlMonitor.startDownloads(new Runnable() {
                @Override
                public void run() {
                    List<FileInfo> printFiles = urlMonitor.getDowloadFiles();
                    printPDF(printFiles);
                }
            });
        }
    }

    /**
     * Walks the tree depth first, adding each group's own files before those of its child groups.
     * Files without a provider are skipped. Because the map is keyed by File, a file that occurs
     * twice keeps its first position but takes the provider of its last occurrence.
     */
    protected void putFilesToPrintMap(Map<File, PrintProvider> printMap, List<FilesGroup> filesGroupList) {
        for (FilesGroup filesGroup : filesGroupList) {
            for (FileInfo fileInfo : filesGroup.getFileInfoList()) {
                String fileExt = fileInfo.getFileExtension().toLowerCase();
                PrintProvider printProvider = extToClassMap.get(fileExt);
                if (printProvider != null) {
                    printMap.put(fileInfo.getFile(), printProvider);
                }
            }
            putFilesToPrintMap(printMap, filesGroup.getFilesGroupList());
        }
    }

    protected PrintService chooseAndRememberPrinter() {
        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setJobName(Messages.get("printTaskName"));
        // The choices are all services of the kind matching the job's current service, as gathered
        // by getAllPrintServices.
        List<PrintService> printServiceList = getAllPrintServices(getPrintServiceByJob(printJob));
        String locale = WriterController.getInstance().getReminderConfig().getLocale();
        PrintService resultPrintService = null;
        String defaultPrinterName = ComponentsHelper.getReminderConfig().getDefaultPrinterName();
        // An empty list aborts with NoPrinterException, whose message NO_SUITABLE_DEVICES printPDF
        // turns into the status it reports.
        if (printServiceList == null || printServiceList.isEmpty())
            throw new NoPrinterException(NO_SUITABLE_DEVICES);

        try {
            // The dialog preselects the saved printer name when one is stored, and otherwise the
            // system default service.
            Object defaultValue = (StringUtils.isEmpty(defaultPrinterName)) ? PrintServiceLookup.lookupDefaultPrintService() : defaultPrinterName;
            // Any of the listed exceptions leaves the result null, which callers treat as no
            // printer chosen.
            resultPrintService = (PrintService) ComponentsHelper.showInputDialog(this,
                    locale,
                    Messages.get("sourceSelectorTitle"),
                    Messages.get("selectPrintSource"),
                    printServiceList, true, defaultValue);
        } catch (InterruptedException | InvocationTargetException | IOException e) {
            log.debug(e.getMessage(), e);
        }
        // Printers are compared by their toString form. The configuration is rewritten to XML only
        // when the choice differs from the saved name, and a save failure is only logged.
        if (resultPrintService != null && !resultPrintService.toString().equals(defaultPrinterName)) {
            getReminderWsClient().getReminderConfig().setDefaultPrinterName(resultPrintService.toString());
            try {
                ConfigWorker.saveReminderConfigToXml(getReminderWsClient().getReminderConfig());
            } catch (JAXBException | FileNotFoundException e) {
                log.debug(e.getMessage(), e);
            }
        }
        return resultPrintService;
    }

    /**
     * Returns the job's current print service, read inside a privileged block. The attribute set
     * built here is not passed to any call.
     */
    protected PrintService getPrintServiceByJob(final PrinterJob printJob) {
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        PrinterJobWrapper jobWrapper = new PrinterJobWrapper(printJob);
        attributes.add(jobWrapper);
        attributes.add(new Copies(1));
        attributes.add(new JobName(Messages.get("printTaskName"), null));
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        PrintService printService = (PrintService) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() { return printJob.getPrintService();}
        });
        attributes.remove(PrinterJobWrapper.class);
        return printService;
    }

    protected List<PrintService> getAllPrintServices(PrintService printService) {
        PrintService[] services;
        // A job bound to a stream service lists every stream service factory for any output
        // format, since null means no format filter. Otherwise all printer services are listed.
        if (printService instanceof StreamPrintService) {
            StreamPrintServiceFactory[] streamPrintServiceFactories = PrinterJob.lookupStreamPrintServices(null);
            services = new StreamPrintService[streamPrintServiceFactories.length];
            for (int i = 0; i < streamPrintServiceFactories.length; i++) {
                services[i] = streamPrintServiceFactories[i].getPrintService(null);
            }
        } else {
            services = (PrintService[]) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return PrinterJob.lookupPrintServices();
                }
            });
            // If the lookup finds nothing, the job's own service becomes the only choice. If that
            // is also null, the list is empty and chooseAndRememberPrinter throws.
            if (printService != null && (services == null || services.length == 0)) {
                services = new PrintService[]{printService};
            }
        }
        return Arrays.asList(services);
    }

    private void printPDF(List<FileInfo> files) {
        // Stays PRINT_STICKER unless no printer is available, in which case it becomes the
        // NoPrinterException message and is reported in the finally block.
        String command = PRINT_STICKER;
        try {
            isPrinting = true;
            PrintService printService;
            try {
                printService = chooseAndRememberPrinter();
            } catch (NoPrinterException ex) {
                log.debug(ex.getMessage(), ex);
                printService = null;
                command = ex.getMessage();
            }
            // Returning here still runs the finally block, so a cancelled or failed printer choice
            // is reported and the dialogs are closed.
            if (printService == null) {
                monitor = null;
                return;
            }
            for (FileInfo fi : files) {
                try {

                    // Each file gets a fresh job, so its own copy count applies.
                    PrinterJob printJob = PrinterJob.getPrinterJob();
                    printJob.setJobName(Messages.get("printTaskName"));
                    printJob.setPrintService(printService);
                    HashPrintRequestAttributeSet printRequestAttributes = new HashPrintRequestAttributeSet();
                    // Requests landscape orientation, the copy count from the FileInfo, high
                    // quality and a 10 by 10 mm printable area at the origin. Copies rejects
                    // values below 1 with IllegalArgumentException, which the per-file catch does
                    // not handle. That ends the loop, but the finally block still reports and
                    // closes.
                    printRequestAttributes.add(OrientationRequested.LANDSCAPE);
                    printRequestAttributes.add(new Copies(fi.getPrintCopies()));
                    printRequestAttributes.add(PrintQuality.HIGH);
                    printRequestAttributes.add(new MediaPrintableArea(0f, 0f, 10f, 10f, MediaPrintableArea.MM));

                    printJob.print(printRequestAttributes);
                    PDDocument doc;
                    // The PDF is loaded from the downloaded file and closed in the finally block
                    // even when printing throws.
                    doc = PDDocument.load(fi.getFile());
                    try {
                        doc.silentPrint(printJob);
                    } finally {
                        doc.close();
                    }

                } catch (PrinterException | IOException e) {
                    // A failure on one file shows an error and moves on to the next file, so one
                    // bad file does not stop the batch.
                    ComponentsHelper.showErrorCaption(Messages.get("errorWhilePrint"), null, Messages.getLocale());
                    log.debug(e.getMessage(), e);
                }
                try {

                    // Waits 200 ms between files.
                    TimeUnit.MILLISECONDS.sleep(200);

                } catch (InterruptedException e) {
                    log.debug(e.getMessage(), e);
                }
            }

        } finally {
            // Always reports under the PRINT action and clears state. The status is PRINT_STICKER
            // even when some files failed, or NO_SUITABLE_DEVICES when no printer existed.
            sendCommand(PRINT, command, "");
            monitor = null;
            isPrinting = false;
            close();
        }
    }

    /**
     * Callers pass only non-empty sets, because absentExts[0] is read unconditionally. For {"doc",
     * "xls"}, the text after the localized prefix is "*.doc, *.xls", in HashSet iteration order.
     */
    private StringBuilder fillAbsentExtMessage(Set<String> absentExtSet, StringBuilder message) {
        message.append(Messages.get("notSupportedExt"));
        String[] absentExts = absentExtSet.toArray(new String[absentExtSet.size()]);
        message.append("*.").append(absentExts[0]);
        for (int i = 1; i < absentExts.length; i++) {
            message.append(", ").append("*.").append(absentExts[i]);
        }
        return message;
    }

    private void sendPrintSuccessNotification(int fileCount) {
        log.debug("Print is successful complete");
        // The file count is sent as a decimal string under the "print" action, without firing
        // either callback.
        sendCommand(PRINT_SUCCESS, Integer.toString(fileCount));
    }

    public void sendSuccessNotification(int fileCount) {
        log.debug("Download is successful complete");
        sendCommand(ALL_FILES_DOWNLOADED, Integer.toString(fileCount));
    }

    /**
     * Reports under the "print" action and fires onSuccessCommand. monitor is cleared without
     * being cancelled.
     */
    public void sendCancelNotification() {
        log.debug("Operation is canceled");
        sendCommand(UNLOCK_COMPONENTS);
        monitor = null;
    }

    /**
     * Builds a JSON object with three string entries. The file map is itself a JSON string nested
     * inside it, so the receiver parses twice. The directory is hex of its UTF-8 path. The whole
     * JSON is then hex-encoded, so "{}" would become "7b7d".
     */
    public void sendFileInfoMap(Map<UUID, String> resultFileInfoMap) {
        log.debug("Map of FileInfo is send to Server");
        Map<String, String> data = new HashMap<>();
        Gson gson = new Gson();
        data.put("resultFileInfoMap", gson.toJson(resultFileInfoMap));
        try {
            data.put("downloadDirectory", new String(Hex.encodeHex(downloadDirectory.getPath().getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) {
            log.debug(e.getMessage(), e);
        }
        data.put("withoutPrinting", Boolean.toString(withoutPrinting));
        String json = gson.toJson(data);
        String hexJson = null;
        try {
            hexJson = new String(Hex.encodeHex(json.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            log.debug(e.getMessage(), e);
        }
        sendCommand(PRINT_FOR_INVENTORY, FILEINFO_MAP_FOR_INVENTORY, hexJson);
    }

    public void sendNotDownloadedFilesList(List<String> notDownloadedFiles) {
        log.debug("Send list of not downloaded files");
        // Each name is followed by a newline, including the last. ["a.pdf"] becomes "a.pdf\n" and
        // is sent as hex "612e7064660a". An empty list sends an empty string.
        StringBuilder filesListInString = new StringBuilder();
        for (String fileName: notDownloadedFiles) {
            filesListInString.append(fileName).append("\n");
        }
        String hexString = null;
        try {
            hexString = new String(Hex.encodeHex(filesListInString.toString().getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            log.debug(e.getMessage(), e);
        }
        sendCommand(NOT_DOWNLOADED_FILES, hexString);
    }

    public void sendNotPrintedFilesList(List<String> notPrintedFiles) {
        log.debug("Send list of not downloaded files");
        // Uses the same newline-joined, hex-encoded format as sendNotDownloadedFilesList.
        StringBuilder filesListInString = new StringBuilder();
        for (String fileName: notPrintedFiles) {
            filesListInString.append(fileName).append("\n");
        }
        String hexString = null;
        try {
            hexString = new String(Hex.encodeHex(filesListInString.toString().getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            log.debug(e.getMessage(), e);
        }
        sendCommand(NOT_PRINTED_FILES, hexString);
    }

    public void downloadFiles(ArrayList<String> fileInfos) {
        // Download-only mode. A following createInventory will not print, and sendFileInfoMap
        // reports true.
        withoutPrinting = true;
        log.debug("Download beginning");
        downloadDirectory = null;
        boolean cancelled = false;
        // Repeats until a directory is accepted or the user cancels. Closing the folder chooser
        // counts as a cancel.
        while (downloadDirectory == null && !cancelled) {
            File dir = selectDestinationDirectory();
            cancelled = (dir == null);
            if (dir != null) {
                File[] subFiles = dir.listFiles();
                // A null listing, for a non-directory or a read error, is treated like an empty
                // directory and the directory is accepted without asking.
                if (subFiles != null && subFiles.length > 0) {
                    Object[] options = new Object[]{
                            Messages.get("rewrite"),
                            Messages.get("selectAnotherDir"),
                            Messages.get("OptionPane.cancel")};

                    int option = JOptionPane.showOptionDialog(this,
                            Messages.get("rewriteFilesInDir"),
                            Messages.get("question"),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null, options, options[2]);

                    // Index 0 accepts and overwrites, and index 2 equals CANCEL_OPTION and stops.
                    // "Select another" or closing the dialog leaves both flags unchanged, so the
                    // folder chooser opens again.
                    if (option == JOptionPane.YES_OPTION) {
                        downloadDirectory = dir;
                    } else if (option == JOptionPane.CANCEL_OPTION) {
                        cancelled = true;
                    }
                } else {
                    downloadDirectory = dir;
                }
            }
        }

        if (downloadDirectory != null) {
            Gson gson = new Gson();
            String json = fileInfos.get(0);
            FilesGroup rootGroup = gson.fromJson(json, FilesGroup.class);

            filesGroupList = rootGroup.getFilesGroupList();
            // A null filter keeps every file and only sets the group links.
            createFilesGroupList(filesGroupList, null);
            log.debug("Destination dir is: " + downloadDirectory.getPath());
            monitor = new DownloadManager(filesGroupList, serviceUrl, sessionId, downloadDirectory, this);
            // When the downloads end, this reports either the file count or the names that failed,
            // then releases the monitor.
            monitor.startDownloads(new Runnable() {
                @Override
                public void run() {
                    List<String> notDownloadedFiles = monitor.getNotDownloadedFiles();
                    if (notDownloadedFiles.isEmpty()) {
                        sendSuccessNotification(monitor.getFileCount());
                    } else {
                        sendNotDownloadedFilesList(notDownloadedFiles);
                    }
                    monitor = null;
                }
            });
        } else {
            log.debug("Select destination dir was canceled");
            sendCancelNotification();
        }
    }

    /**
     * Only single directories can be chosen. The result is null when the dialog is cancelled,
     * closed or fails.
     */
    public File selectDestinationDirectory() {
        JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled(false);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setDialogTitle(Messages.get("selectFolder"));

        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile();
        } else {
            return null;
        }
    }

    /**
     * The print run is stopped before the download. Each field is then cleared, and the method
     * does nothing when neither is active.
     */
    private void cancelDocument() {
        if (printMonitor != null) {
            printMonitor.cancel();
            printMonitor = null;
        }
        if (monitor != null) {
            monitor.cancel();
            monitor = null;
        }
    }

    public void doExecute(final String command, final Object[] params) {
        // Each parameter is cast to String on the calling thread, so a non-String element throws
        // here before anything is queued. A null array gives an empty list.
        final ArrayList<String> paramsList = new ArrayList<>();
        if (params != null) {
            for (Object param : params) {
                paramsList.add((String) param);
            }
        }
        // The command runs later on the Swing event thread, so doExecute returns before it has
        // started.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                processCommand(command, paramsList);
            }
        });
    }

    public void handleException(RuntimeException ex) {
        // A download failure sends the names of files that did not download when there are any,
        // and otherwise a plain DOWNLOAD_ERROR.
        if (ex instanceof DownloadException) {
            if (monitor != null) {
                if (!monitor.getNotDownloadedFiles().isEmpty()) {
                    sendNotDownloadedFilesList(monitor.getNotDownloadedFiles());
                } else {
                    sendCommand(DOWNLOAD_ERROR);
                }
            } else {
                sendCommand(DOWNLOAD_ERROR);
            }
        } else if (ex instanceof InventoryException) {
            // Inventory output is switched off before the error is reported. Runtime exceptions of
            // any other type are ignored here.
            inventoryOutput = false;
            sendCommand(PRINT_FOR_INVENTORY, INVENTORY_CREATING_ERROR, "");
        } else if (ex instanceof PrintException) {
            sendCommand(PRINT_ERROR);
        }
    }

    /**
     * Unknown command names are ignored. Only the three caught exception types are turned into
     * statuses; any other exception propagates on the event thread.
     */
    private void processCommand(final String command, ArrayList<String> list) {
        log.debug("COMMAND = " + command);
        try {
            if (DOWNLOAD_FILES.equals(command)) {
                downloadFiles(list);
            } else if (PRINT_FILES.equals(command)) {
                printFiles(list);
            } else if (PRINT_STICKER.equals(command)) {
                printSticker(list);
            } else if (CANCEL_COMMAND.equals(command)) {
                cancelDocument();
            } else if (CREATE_INVENTORY.equals(command)) {
                createInventory(list);
            }
        } catch (PrintException prEx) {
            log.debug(prEx.getMessage(), prEx);
            sendCommand(PRINT_ERROR);
        } catch (DownloadException dnldEx) {
            // Unlike handleException, this sends DOWNLOAD_ERROR without the list of files that did
            // not download.
            log.debug(dnldEx.getMessage(), dnldEx);
            sendCommand(DOWNLOAD_ERROR);
        } catch (InventoryException invEx) {
            log.debug(invEx.getMessage(), invEx);
            sendCommand(PRINT_FOR_INVENTORY, INVENTORY_CREATING_ERROR, "");
        }
    }

    private void createInventory(ArrayList<String> list) {
        try {
            // The first parameter is the HTML template written by createHtmlInventory.
            String htmlContent = list.get(0);
            File inventory = createHtmlInventory(htmlContent);
            if (inventory != null) {
                if (!withoutPrinting) {
                    // If no provider is registered for "htm", the resulting NullPointerException
                    // is caught below and reported as an inventory error.
                    PrintProvider printer = extToClassMap.get("htm");
                    printer.print(inventory);
                }
                sendCommand(PRINT_FOR_INVENTORY, INVENTORY_CREATE_SUCCESS, "");
            } else {
                // An empty template produces no file and is reported as an inventory error.
                handleException(new InventoryException());
            }
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
            handleException(new InventoryException(ex));
        }
    }

    public String getThesisVersion() {
        return thesisVersion;
    }

    public String getClientName() {
        return clientName;
    }

    public boolean isInventoryOutput() {
        return inventoryOutput;
    }

    public String getInventory() {
        return inventory;
    }

    /**
     * Works recursively and in place. Each FileInfo gets its owning group, and each child group
     * gets its parent. With a non-null filter, files absent from it are removed, so a group
     * holding a.pdf and b.xyz, filtered to [a.pdf], keeps only a.pdf.
     */
    public void createFilesGroupList(List<FilesGroup> filesGroupList, List<FileInfo> filteredInfos) {
        for(FilesGroup filesGroup : filesGroupList) {

            List<FileInfo> fileInfoList = filesGroup.getFileInfoList();
            List<FileInfo> forExclude = new ArrayList<>();
            for(FileInfo fileInfo : fileInfoList) {
                fileInfo.setFilesGroup(filesGroup);
                if (filteredInfos != null && !filteredInfos.contains(fileInfo)) {
                    forExclude.add(fileInfo);
                }
            }
            // Files to exclude are collected first and removed after the loop, because removing
            // while iterating the same list would throw ConcurrentModificationException.
            filesGroup.getFileInfoList().removeAll(forExclude);

            for(FilesGroup childFilesGroup : filesGroup.getFilesGroupList()) {
                childFilesGroup.setParentGroup(filesGroup);
            }

            createFilesGroupList(filesGroup.getFilesGroupList(), filteredInfos);
        }
    }

    /**
     * Flattens groups in pre-order. Groups A{a1, child B{b1}} and C{c1} give a1, b1, c1. The
     * groups passed in are not included themselves, only their own files and their descendants.
     */
    public static List<FileInfo> createFileInfoList(List<FilesGroup> filesGroupList) {
        List<FileInfo> fileInfoList = new ArrayList<>();
        for(FilesGroup filesGroup : filesGroupList) {
            for(FileInfo fileInfo : filesGroup.getFileInfoList()) {
                fileInfoList.add(fileInfo);
            }
            for(FileInfo fileInfo : createFileInfoList(filesGroup.getFilesGroupList())) {
                fileInfoList.add(fileInfo);
            }
        }
        return fileInfoList;
    }

    public File createHtmlInventory(String htmlContent) {
        if (!htmlContent.isEmpty()) {
            // The file is named from the localized "docInventory" text and overwrites any existing
            // file. A null downloadDirectory places it relative to the working directory.
            File htmlFile = new File(downloadDirectory, Messages.get("docInventory") + ".html");
            // The template is a format string that receives clientName. A literal percent sign
            // must be written "%%", or String.format throws. For example, "<p>%s</p>" with host
            // "pc1" gives "<p>pc1</p>".
            htmlContent = String.format(htmlContent, clientName);
            try(FileOutputStream fileOutputStream = new FileOutputStream(htmlFile);
                OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "UTF-8")) {
                writer.write(htmlContent, 0, htmlContent.length());
            } catch (IOException e) {
                log.debug(e.getMessage(), e);
                // A write failure becomes an InventoryException, which createInventory catches and
                // reports.
                throw new InventoryException(e);
            }
            return htmlFile;
        }
        return null;
    }

    private void printDocuments(final Map<File, PrintProvider> filesToPrint) {
        // Starts printing the downloaded files with the configured delay settings.
        printMonitor = new PrintManager(filesToPrint, this, withDelay, printDelay);
        // Runs once printing ends. It reports success with the number of files in the map, or the
        // names that were not printed, then clears both monitors and switches inventory output
        // off.
        printMonitor.startPrinting(new Runnable() {
            @Override
            public void run() {
                List<String> notPrintedFiles = printMonitor.getNotPrintedFiles();
                if (notPrintedFiles.isEmpty()) {
                    sendPrintSuccessNotification(filesToPrint.size());
                } else {
                    sendNotPrintedFilesList(notPrintedFiles);
                }
                printMonitor = null;
                monitor = null;
                inventoryOutput = false;
            }
        });
    }

    private void showSuccessMessage(String message) {
        ComponentsHelper.showInfoCaption(message, null, Messages.getLocale());
    }

    private void showErrorMessage(String message) {
        ComponentsHelper.showInfoCaption(message, null, Messages.getLocale());
    }

    /**
     * Sends a status under the "print" action with an empty value, then fires the matching
     * callback, so both callbacks must already be set.
     */
    private void sendCommand(String command) {
        getReminderWsClient().createOfficeActionsStatus(sessionId, "print", command, "", appUrl);
        if (DOWNLOAD_ERROR.equals(command) || (PRINT_ERROR.equals(command))) {
            onCloseCommand.send("");
        } else {
            onSuccessCommand.send("");
        }
    }

    /**
     * Sends a status under the "print" action with a value, without firing either callback.
     */
    private void sendCommand(String command, String value) {
        getReminderWsClient().createOfficeActionsStatus(sessionId, "print", command, value, appUrl);
    }

    /**
     * Sends a status under an explicit action name, as PRINT_FOR_INVENTORY needs, without firing
     * either callback.
     */
    private void sendCommand(String actionName, String command, String value) {
        getReminderWsClient().createOfficeActionsStatus(sessionId, actionName, command, value, appUrl);
    }

    /**
     * Returns null when the client cannot be built; the sendCommand methods call into the result
     * without checking.
     */
    private ReminderWSClient getReminderWsClient() {
        try {
            return ReminderWSClient.getInstance();
        } catch (MalformedURLException | URISyntaxException e) {
            log.debug(e.getMessage(), e);
        }
        return null;
    }

    public boolean isPrinting() {
        return isPrinting;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Closes print-related dialogs after a sticker print. On macOS and other non-Windows systems
     * it hides and disposes each visible ServiceDialog. On Windows it asks native top-level
     * windows with matching titles to close.
     */
    public void close() {
        if (OSValidator.isMac()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof ServiceDialog) {
                            if (window.isVisible()) {
                                window.setVisible(false);
                                window.dispose();
                            }
                        }
                    }
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (OSValidator.isWindows()) {
                        WinUser.WNDENUMPROC lpEnumFunc = new WinUser.WNDENUMPROC() {
                            @Override
                            public boolean callback(WinDef.HWND hwnd, Pointer pointer) {
                                if (hwnd != null) {
                                    // String.valueOf keeps the unused NUL padding of the 512-char
                                    // buffer, and trim removes it because NUL sorts below space.
                                    char[] windowText = new char[512];
                                    User32.INSTANCE.GetWindowText(hwnd, windowText, 512);
                                    String wText = String.valueOf(windowText).trim();
                                    Messages messages = new Messages("");
                                    // A title matches "printTitle" or "question" in either the
                                    // current locale or the Messages instance built with an empty
                                    // name, so the dialog is found whichever of the two texts it
                                    // shows.
                                    if (Messages.get("printTitle").equals(wText) || messages.getMessage("printTitle").equals(wText)
                                            || Messages.get("question").equals(wText) || messages.getMessage("question").equals(wText)) {
                                        // WM_CLOSE
                                        User32.INSTANCE.PostMessage(hwnd, 0x0010, null, null);
                                    }
                                }
                                // Returning true continues the enumeration, so every matching
                                // window is closed, not just the first.
                                return true;
                            }
                        };
                        User32.INSTANCE.EnumWindows(lpEnumFunc, Pointer.NULL);
                    } else
                        for (Window window : Window.getWindows()) {
                            if (window instanceof ServiceDialog) {
                                if (window.isVisible()) {
                                    window.setVisible(false);
                                    window.dispose();
                                }
                            }
                        }
                }
            });
        }
    }

    public void setOnCloseCommand(Command onCloseCommand) {
        this.onCloseCommand = onCloseCommand;
    }

    public void setOnSuccessCommand(Command successCommand) {
        this.onSuccessCommand = successCommand;
    }
}
