/*
 * Starts signing of data through an external assistant and then waits for its result. signData
 * merges session-based parameters with the handler's open data. If web sockets are not enabled, it
 * runs a browser script and registers a JavaScript function that the script calls back. Otherwise
 * it sends the parameters through integrationTools.notify with a callback. Both paths end in
 * openSignatureWaitingWindow, which records a waiting identifier keyed by the session id and
 * "signature", polls the service for a status every second, and hands an "outputData" status to
 * the handler. A stop listener clears the stored status and the waiting identifier.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.thesis.core.app.AssistantIntegrationService;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.web.app.common.TimerBackgroundTask;
import com.telsaria.thesis.web.ui.signature.DataSignatureHandler;
import com.vaadin.ui.JavaScriptFunction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(SignatureActionsTools.NAME)
public class SignatureActionsTools {
    public static final String NAME = "thesis_SignatureActionsTools";

    /**
     * Used both as the status and waiting-identifier key in integrationService and as the first
     * argument to formatJsonParams.
     */
    protected static final String SIGNATURE = "signature";
    protected static final String SIGN = "sign";

    protected Log log = LogFactory.getLog(SignatureActionsTools.class);

    @Inject
    protected TmConfig tmConfig;

    @Inject
    protected AssistantIntegrationTools integrationTools;

    @Inject
    protected AssistantIntegrationService integrationService;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Entries from the handler's open data are put after the defaults, so they win on a duplicate
     * key. For example, an open-data "locale" replaces the session locale.
     */
    public void signData(DataSignatureHandler dataSignatureHandler, Screen screen) {
        Objects.requireNonNull(dataSignatureHandler);
        Objects.requireNonNull(screen);

        Map<String, String> jsonParamMap = initJsonParamsMap();

        Map<String, String> openData = dataSignatureHandler.getOpenData(null);
        for (Map.Entry<String, String> entry : openData.entrySet()) {
            jsonParamMap.put(entry.getKey(), entry.getValue());
        }

        // BooleanUtils.isFalse is true only for Boolean.FALSE, so a null answer takes the notify
        // branch below.
        if (BooleanUtils.isFalse(integrationTools.isWebSocketEnabled())) {
            // The function is registered before the script runs so the script can call it. It
            // ignores its JSON arguments and only opens the waiting window.
            com.vaadin.ui.JavaScript.getCurrent().addFunction("com.telsaria.tezis.executeAction",
                    (JavaScriptFunction & Serializable) jsonArray -> openSignatureWaitingWindow(screen, dataSignatureHandler));
            integrationTools.addNeedStartReminderJavascriptFunction();
            // The template is filled with two values in order: the integration URL, then the
            // formatted JSON parameters.
            com.vaadin.ui.JavaScript.getCurrent().execute(String.format(integrationTools.getScriptTemplate(),
                    integrationTools.getIntegrationUrl(), integrationTools.formatJsonParams(SIGNATURE, SIGN, jsonParamMap)));
        } else {
            integrationTools.notify(SIGNATURE, integrationTools.formatJsonParams(SIGNATURE, SIGN, jsonParamMap),
                    createCallback(screen, dataSignatureHandler));
        }
    }

    /**
     * The data passed to the callback is ignored; only the captured screen and handler are used.
     */
    protected WebSocketCallback createCallback(Screen screen, DataSignatureHandler dataSignatureHandler) {
        return args -> openSignatureWaitingWindow(screen, dataSignatureHandler);
    }

    /**
     * Builds a new mutable map on each call, with a fresh random uuid each time.
     */
    protected Map<String, String> initJsonParamsMap() {
        Map<String, String> jsonParamMap = new HashMap<>();

        jsonParamMap.put("sessionId", userSessionSource.getUserSession().getId().toString());
        jsonParamMap.put("appDebug", "true");

        String pageUrl = "";
        // If reading the page location fails, a warning is logged and appUrl stays empty instead
        // of aborting the signing.
        try {
            pageUrl = ControllerUtils.getLocationWithoutParams();
        } catch (Exception e) {
            log.warn("Couldn't get URL of current Page");
        }
        jsonParamMap.put("appUrl", pageUrl);

        jsonParamMap.put("locale", userSessionSource.getUserSession().getLocale().toString());
        jsonParamMap.put("supportImplName", "standard");
        // The certificate directory from TmConfig is sent after a "certFileDir:" prefix.
        jsonParamMap.put("supportInitParam", "certFileDir:" + tmConfig.getLocalCertificatesDir());

        String uuid = UUID.randomUUID().toString();
        jsonParamMap.put("uuid", uuid);

        return jsonParamMap;
    }

    protected void openSignatureWaitingWindow(Screen screen, DataSignatureHandler dataSignatureHandler) {
        // 6 * 60 * 1000 = 360000 ms, which spans 360 ticks of the one-second timer below.
        long timeoutMillis = 6 * 60 * 1000;
        TimerBackgroundTask task = new TimerBackgroundTask(timeoutMillis, screen);

        // The stop listener removes this identifier unconditionally, so it lasts only as long as
        // the timer runs.
        integrationService.addWaitingIdentifier(userSessionSource.getUserSession().getId().toString(), SIGNATURE);

        Timer timer = componentsFactory.createTimer();
        // Each tick reads the status for this session. The first non-null status goes to
        // signingComplete and stops the timer, whatever its name.
        timer.addActionListener(t -> {
            AssistantIntegrationStatus status = integrationService.getStatus(
                    userSessionSource.getUserSession().getId().toString(), SIGNATURE);
            if (status != null) {
                signingComplete(status, dataSignatureHandler);
                t.stop();
            }
        });
        // The stored status is removed and the task is marked done only when a status arrived. A
        // stop without a status only clears the waiting identifier.
        timer.addStopListener(t -> {
            if (integrationService.getStatus(
                    userSessionSource.getUserSession().getId().toString(), SIGNATURE) != null) {
                integrationService.removeStatus(
                        userSessionSource.getUserSession().getId().toString(), SIGNATURE);
                task.done(null);
            }
            integrationService.removeWaitingIdentifier(
                    userSessionSource.getUserSession().getId().toString(), SIGNATURE);
        });
        timer.setDelay(1000);
        // A one-second delay with repeating set makes the timer poll until it is stopped.
        timer.setRepeating(true);

        timer.start();
        // The timer is attached to the caller's screen window after it is started.
        screen.getWindow().addFacet(timer);

        // The timer and command are given to the task before the background work window is shown.
        task.setTimer(timer);
        task.setCommand(SIGNATURE);
        BackgroundWorkWindow.show(task, true);
    }

    /**
     * Only a status named "outputData" has its value saved as signatures. Any other name is
     * dropped, although the polling timer has already been stopped.
     */
    protected void signingComplete(AssistantIntegrationStatus status, DataSignatureHandler dataSignatureHandler) {
        if (status.getStatusName().equals("outputData")) {
            dataSignatureHandler.saveSignatures(status.getValue());
        }
    }
}
