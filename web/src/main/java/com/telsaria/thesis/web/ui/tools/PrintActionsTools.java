/*
 * Prints QR stickers for reservation numbers through a desktop assistant. printStickers saves one
 * sticker report file per number and marks each number PRINT. It then packs the file info and
 * session details into JSON and sends a print command in one of two ways: by running a browser
 * script with a JavaScript callback, or by notifying over WebSocket. In script mode an OK reply
 * opens a background progress window. A repeating timer there polls the assistant integration
 * service for a status, and the timer's stop listener clears the waiting state and tells the
 * listener. In WebSocket mode the listener is told as soon as the reply arrives.
 */
package com.telsaria.thesis.web.ui.tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.ServerInfoService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.reports.app.service.ReportService;
import com.telsaria.reports.entity.Report;
import com.telsaria.thesis.core.app.AssistantIntegrationService;
import com.telsaria.thesis.core.app.ReservationNumberService;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.enums.ReservNumberState;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.web.actions.scanning.AbstractScanningAction;
import com.telsaria.thesis.web.app.common.TimerBackgroundTask;
import com.telsaria.thesis.web.ui.docprint.FileInfo;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(PrintActionsTools.NAME)
public class PrintActionsTools {

    public static final String NAME = "thesis_PrintActionTools";

    /**
     * Interval between status polls of the progress timer; 1000 ms means one poll per second.
     */
    public static final int TIMER_DELAY = 1000;//in milliseconds

    protected static final String PRINT_STICKER = "printSticker";
    protected static final String PRINT = "print";

    /**
     * Lifetime in ms given to each TimerBackgroundTask; 360000 ms is six minutes.
     */
    protected int backgroundTaskDuration = 360000;

    protected Log log = LogFactory.getLog(getClass());

    @Inject
    protected DataService dataService;

    @Inject
    protected ReportService reportService;

    @Inject
    protected FileStorageTools fileStorageTools;

    @Inject
    protected ReservationNumberService reservationNumberService;

    @Inject
    protected AssistantIntegrationTools assistantIntegrationTools;

    @Inject
    protected AssistantIntegrationService assistantIntegrationService;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected Messages messages;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * copy is written into every FileInfo as the number of copies per sticker, and listener may be
     * null. Sticker files are saved and numbers set to PRINT before the command is sent, so both
     * happen whatever the assistant later replies.
     */
    public void printStickers(Collection<ReservationNumber> resNumbers, int copy, Window window, @Nullable PrintListener listener) {
        Map<String, String> jsonParamMap = createJsonParams();

        String stickers = getStickers(resNumbers, copy);

        Gson gson = new Gson();
        // The sticker JSON, already a string, is serialized again as a JSON string. args therefore
        // holds a quoted, escaped string rather than a nested array.
        String args = gson.toJson(stickers, String.class);
        jsonParamMap.put("args", args);

        // isFalse is true only for Boolean.FALSE, so a null WebSocket setting takes the WebSocket
        // branch.
        if (BooleanUtils.isFalse(assistantIntegrationTools.isWebSocketEnabled())) {
            // The function is registered under a fixed name before the script runs, so the page
            // script can call it with its result. "waiting" shows a warning and "OK" opens the
            // progress window. Any other result only reaches the debug line.
            JavaScript.getCurrent().addFunction("com.telsaria.tezis.executeAction",
                    (JavaScriptFunction & Serializable) arguments -> {
                        String result = arguments.getObject(0).get("result").asString();

                        if ("waiting".equals(result)) {
                            App.getInstance().getWindowManager()
                                    .showNotification(messages.getMessage(AbstractScanningAction.class, "assistantWaiting"),
                                            Frame.NotificationType.WARNING);
                        } else if ("OK".equals(result)) {
                            openPrintingWindow(window, listener);
                        }

                        log.debug("Print stickers successful");
                    });

            assistantIntegrationTools.addNeedStartReminderJavascriptFunction();
            // The script template is filled with the integration URL first and the formatted JSON
            // command second, in that order.
            JavaScript.getCurrent().execute(String.format(assistantIntegrationTools.getScriptTemplate(),
                    assistantIntegrationTools.getIntegrationUrl(),
                    assistantIntegrationTools.formatJsonParams(PRINT, PRINT_STICKER, jsonParamMap)));
        } else {
            assistantIntegrationTools.notify(PRINT,
                    assistantIntegrationTools.formatJsonParams(PRINT,
                            PRINT_STICKER, jsonParamMap), createCallback(listener));
        }
    }

    /**
     * Each call builds a fresh map with a new random uuid, so every command sent carries its own
     * identifier alongside the session id, locale, login and release number.
     */
    protected Map<String, String> createJsonParams() {
        Map<String, String> jsonParamMap = new HashMap<>();
        jsonParamMap.put("serviceUrl", ControllerUtils.getWebControllerURL("/download"));

        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        jsonParamMap.put("sessionId", userSession.getId().toString());
        jsonParamMap.put("appDebug", "true");
        jsonParamMap.put("printDelay", AppContext.getProperty("thesis.printDelay"));

        // If the page location cannot be read, the failure is logged and appUrl is sent as the
        // empty string.
        String pageUrl = "";
        try {
            pageUrl = ControllerUtils.getLocationWithoutParams();
        } catch (Exception ignored) {
            log.warn("Couldn't get URL of current Page");
        }
        jsonParamMap.put("appUrl", pageUrl);
        jsonParamMap.put("locale", userSession.getLocale().toString());
        User user = userSession.getCurrentOrSubstitutedUser();
        jsonParamMap.put("userLogin", user.getLogin());

        ServerInfoService service = AppBeans.get("cuba_ServerInfoService");
        String releaseNumber = service.getReleaseNumber();
        jsonParamMap.put("thesisVersion", releaseNumber);

        jsonParamMap.put("uuid", UUID.randomUUID().toString());
        return jsonParamMap;
    }


    /**
     * In WebSocket mode no progress window is opened; the reply is logged and the listener, if
     * any, is told that the print is complete.
     */
    protected WebSocketCallback createCallback(@Nullable PrintListener listener) {
        return args -> {
            log.debug("Print stickers successful");
            firePrintComplete(listener);
        };
    }

    /**
     * Loads the report with code repQRSticker. If there is none, it returns "" and no file is
     * saved and no state changes. For each number, the shared params map has its reservNumber
     * entry overwritten, a file named sticker_<id> is saved, and its URL goes into a FileInfo. The
     * result is a JSON array of FileInfo objects in the collection's iteration order.
     */
    protected String getStickers(Collection<ReservationNumber> resNumbers, int copy) {

        LoadContext<Report> ctx = new LoadContext<>(Report.class);
        ctx.setQueryString("select r from report$Report r where r.code = 'repQRSticker'");

        Report report = dataService.load(ctx);
        if (report == null)
            return "";

        List<FileInfo> fileInfos = new ArrayList<>();
        Map<String, Object> fileCreateParams = new HashMap<>();
        List<FileDescriptor> tempDescriptors = new ArrayList<>();
        for (ReservationNumber rs : resNumbers) {
            fileCreateParams.put("reservNumber", rs);

            FileDescriptor fd = reportService.createAndSaveReport(report, fileCreateParams, "sticker_" + rs.getId().toString());

            URL url = fileStorageTools.getFileDescriptorUrl(fd);
            FileInfo fileInfo = createFileInfo(fd, url, copy);
            fileInfos.add(fileInfo);

            reservationNumberService.setState(rs.getId(), ReservNumberState.PRINT);
            tempDescriptors.add(fd);
        }

        Gson gson = new Gson();
        // The anonymous TypeToken subclass carries the generic List<FileInfo> type to Gson, which
        // erasure would otherwise hide.
        Type typeList = new TypeToken<List<FileInfo>>() {
        }.getType();
        String fileInfosJson = gson.toJson(fileInfos, typeList);

        log.debug("GSON :" + fileInfosJson);

        return fileInfosJson;
    }

    /**
     * Both the id and the file name are built from the descriptor id. A descriptor with extension
     * pdf gives the name "<id>.pdf".
     */
    protected FileInfo createFileInfo(FileDescriptor file, URL url, int copies) {
        return new FileInfo(file.getId().toString(),
                file.getExtension(),
                file.getId() + "." + file.getExtension(),
                url, copies);
    }

    /**
     * The waiting identifier for this session and PRINT is registered before the timer starts, so
     * the service has an entry to report a status for. Each tick polls that status. A non-null
     * status shows a notification for noSuitableDevices or a dialog for downloadError, shows
     * nothing for any other status, and then stops the timer.
     */
    protected void openPrintingWindow(Window window, PrintListener listener) {
        TimerBackgroundTask task = new TimerBackgroundTask(backgroundTaskDuration, window.getFrameOwner());

        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        assistantIntegrationService.addWaitingIdentifier(userSession.getId().toString(),
                PRINT);

        Timer timer = componentsFactory.createTimer();

        // Guards the completion path so the waiting identifier is removed and the listener fired
        // at most once, even if the stop listener runs again.
        AtomicBoolean isPrintComplete = new AtomicBoolean(false);

        timer.addTimerActionListener(e -> {
            AssistantIntegrationStatus status = assistantIntegrationService.getStatus(userSession.getId().toString(),
                    PRINT);

            if (status != null) {
                if ("noSuitableDevices".equals(status.getStatusName())) {
                    window.showNotification(messages.getMainMessage("printing.noSuitableDevice.error.message"),
                            Frame.NotificationType.HUMANIZED);
                } else if ("downloadError".equals(status.getStatusName())) {
                    window.showMessageDialog(messages.getMainMessage("download.error.caption"),
                            messages.getMainMessage("download.error.message"),
                            Frame.MessageType.WARNING_HTML);
                }
                timer.stop();
            }
        });

        // When a status is present, it is removed and the background task is finished with
        // done(null). When the timer stops without a status, only the waiting identifier and
        // listener are handled here.
        timer.addTimerStopListener(e -> {
            if (assistantIntegrationService.getStatus(userSession.getId().toString(),
                    PRINT) != null) {
                assistantIntegrationService.removeStatus(userSession.getId().toString(),
                        PRINT);
                task.done(null);
            }
            if (!isPrintComplete.getAndSet(true)) {
                assistantIntegrationService.removeWaitingIdentifier(userSession.getId().toString(),
                        PRINT);
                firePrintComplete(listener);
            }

        });

        // Repeats every TIMER_DELAY ms until a status arrives and the tick handler stops it.
        timer.setDelay(TIMER_DELAY);
        timer.setRepeating(true);
        timer.start();

        if (window != null) {
            window.addTimer(timer);
        }
        // The task gets the timer and the PRINT command before the background window is shown.
        task.setTimer(timer);
        task.setCommand(PRINT);
        BackgroundWorkWindow.show(task, true);
    }

    /**
     * A null listener is allowed and simply skipped.
     */
    protected void firePrintComplete(PrintListener listener) {
        if (listener != null) {
            listener.printComplete();
        }
    }

    public interface PrintListener {
        void printComplete();
    }
}
