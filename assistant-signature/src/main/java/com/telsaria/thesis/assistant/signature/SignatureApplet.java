/*
 * Runs one signing session driven by external commands. init reads the locale, session id, service
 * URL, the name and init parameter of an AppletSignatureSupport implementation, and the data to
 * sign. A "sign" command starts a background thread that checks the provider, asks for
 * confirmation, signs each hash in the input, posts the result through ReminderWSClient and fires
 * onSuccessCommand. Declining, or any failure, posts a cancel status and fires onCloseCommand
 * instead. A "cancel" command closes the support on the Swing event thread, and while signing runs
 * a shutdown hook reports a cancel if the JVM exits.
 */
package com.telsaria.thesis.assistant.signature;

import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.assistant.utils.Messages;
import com.telsaria.thesis.reminder.ui.common.Command;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;
import com.telsaria.thesis.reminderfx.utils.TemporalSettingsTool;
import com.telsaria.thesis.reminderfx.windows.common.CancelWindowListener;
import com.telsaria.thesis.reminderfx.windows.common.SuccessWindowListener;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SignatureApplet implements CancelWindowListener, SuccessWindowListener {

    private static Logger log = LogManager.getLogger(SignatureApplet.class);

    /**
     * SIGN and CANCEL_COMMAND are the command names processCommand accepts; SIGNATURE, OUTPUT_DATA
     * and CANCEL_COMMAND also go out as values in createOfficeActionsStatus calls.
     */
    private static final String SIGN = "sign";
    private static final String SIGNATURE = "signature";
    private static final String OUTPUT_DATA = "outputData";
    private static final String CANCEL_COMMAND = "cancel";

    private String inputData;
    private String appUrl;
    private String sessionId;
    private String uuid;
    private AppletSignatureSupport support;

    /**
     * Volatile so that the reset made by the signing thread is seen by isExecuted() callers and by
     * processCommand on other threads.
     */
    protected volatile boolean isExecuted = false;
    protected Thread shutdownThread;
    /**
     * Both commands must be set before a sign command, since each path of the signing thread and
     * the shutdown hook calls one of them.
     */
    protected Command onCloseCommand = null;
    protected Command onSuccessCommand = null;


    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Only builds the hook thread; doSign registers it for the length of a signing run and removes
     * it afterwards.
     */
    public void initShutdownHook() {
        shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // getReminderWSClient() returns null if the client cannot be built; the cancel is
                // then not reported, but the close command is still sent.
                ReminderWSClient client = getReminderWSClient();
                if (client != null) {
                    client.createOfficeActionsStatus(sessionId, SIGNATURE, CANCEL_COMMAND, "", appUrl);
                }
                onCloseCommand.send("");
            }
        });
    }

    public void init(String localeStr, String appUrl, String sessionIdStr, String supportImplNameStr, String supportInitParamStr,
                     String inputDataStr)
    {
        initShutdownHook();
        log.debug("signature process started");
        log.debug("locale: " + localeStr);
        Messages.init(localeStr, SignatureApplet.class);

        log.debug("supportImplName: " + supportImplNameStr);
        // The factory has to be initialised with the implementation name before
        // getAppletSignatureSupport is called, and support.init must run before any sign command
        // uses it.
        AppletSignatureSupportFactory.init(supportImplNameStr);
        support = AppletSignatureSupportFactory.getAppletSignatureSupport();
        log.debug("supportInitParam: " + supportInitParamStr);

        support.init(supportInitParamStr);

        inputData = inputDataStr;
        log.debug("inputData: " + inputData);

        sessionId = sessionIdStr;
        this.appUrl = appUrl;

        TemporalSettingsTool.setLocale(localeStr);
        TemporalSettingsTool.setIsAlwaysOnTop(true);
    }

    /**
     * Does the same as the other overload with values taken from the map, where absent keys give
     * null, and also stores uuid, which the other overload leaves unchanged.
     */
    public void init(Map<String, String> params) {
        initShutdownHook();

        String localeStr = params.get("locale");
        String appUrl = params.get("appUrl");
        String sessionIdStr = params.get("sessionId");
        String supportImplNameStr = params.get("supportImplName");
        String supportInitParamStr = params.get("supportInitParam");
        String inputDataStr = params.get("inputData");
        log.debug("signature process started");
        log.debug("locale: " + localeStr);
        Messages.init(localeStr, SignatureApplet.class);

        log.debug("supportImplName: " + supportImplNameStr);
        AppletSignatureSupportFactory.init(supportImplNameStr);
        support = AppletSignatureSupportFactory.getAppletSignatureSupport();
        log.debug("supportInitParam: " + supportInitParamStr);

        support.init(supportInitParamStr);

        inputData = inputDataStr;
        log.debug("inputData: " + inputData);

        sessionId = sessionIdStr;
        this.appUrl = appUrl;

        TemporalSettingsTool.setLocale(localeStr);
        TemporalSettingsTool.setIsAlwaysOnTop(true);

        uuid = params.get("uuid");
    }

    /**
     * Signing runs on its own thread, so the caller returns at once. isExecuted, set by
     * processCommand, stays true until this thread ends.
     */
    private void doSign(Object[] signedProperties) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Adding the same hook a second time throws IllegalArgumentException, so
                    // processCommand lets only one run at a time reach this point.
                    Runtime.getRuntime().addShutdownHook(shutdownThread);

                    // A SignatureAppletException thrown here skips confirmation and goes to the
                    // first catch.
                    support.checkProvider();

                    if (support.confirm()) {
                        // Input is comma-separated id:hash pairs split at the first colon, e.g.
                        // "d1:abc,d2:def" signs "abc" under d1 and "def" under d2. A part without
                        // a colon makes substring throw, which the generic catch handles, and a
                        // repeated id keeps its last signature.
                        String [] parts = inputData.split(",");
                        Map<String, String> signatures = new HashMap<>();
                        for (String part : parts) {
                            int sepPos = part.indexOf(":");
                            String id = part.substring(0, sepPos);
                            String hash = part.substring(sepPos + 1);
                            signatures.put(id, support.sign(hash));
                        }

                        // Output is "certChain:<chain>,signedProperties:<props>," followed by
                        // id:signature pairs, with commas only between pairs; the pairs come out
                        // in HashMap order, which is not the input order.
                        StringBuffer outputData = new StringBuffer();
                        outputData.append("certChain:").append(support.getCertChain()).append(",");
                        // params needs at least one element, and the first must be a String or
                        // null; null leaves out the signedProperties segment.
                        String signedPropertiesStr = (String) signedProperties[0];
                        if (signedPropertiesStr != null) {
                            outputData.append("signedProperties:").append(signedPropertiesStr).append(",");
                        }

                        Iterator<Map.Entry<String, String>> iterator = signatures.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            outputData.append(entry.getKey()).append(":").append(entry.getValue());
                            if (iterator.hasNext()) {
                                outputData.append(",");
                            }

                        }
                        // getInstance is called directly here, so its URL exceptions fall to the
                        // generic catch and end in the cancel path.
                        ReminderWSClient.getInstance().createOfficeActionsStatus(sessionId, SIGNATURE,
                                OUTPUT_DATA, outputData.toString(), appUrl);

                        onSuccessCommand.send("");
                    }
                    else {
                        // The user declined the confirmation, which is reported as a cancel.
                        ReminderWSClient.getInstance().createOfficeActionsStatus(sessionId, SIGNATURE,
                                CANCEL_COMMAND, "", appUrl);
                        onCloseCommand.send("");
                    }
                } catch (SignatureAppletException e) {
                    // The message of a SignatureAppletException is a Messages key, and
                    // getLocalizedMessage turns it into the shown text.
                    log.debug(e.getMessage(), e);
                    ComponentsHelper.showErrorCaption(e.getLocalizedMessage(), null, Messages.getLocale());
                    ReminderWSClient client = getReminderWSClient();
                    if (client != null) {
                        client.createOfficeActionsStatus(sessionId, SIGNATURE,
                                CANCEL_COMMAND, "", appUrl);
                    }
                    onCloseCommand.send("");

                } catch (Exception e) {
                    log.debug(e.getMessage(), e);
                    ComponentsHelper.showErrorCaption(String.format(Messages.get("exception.unexpected"), e.getMessage()), null, Messages.getLocale());
                    ReminderWSClient client = getReminderWSClient();
                    if (client != null) {
                        client.createOfficeActionsStatus(sessionId, SIGNATURE,
                                CANCEL_COMMAND, "", appUrl);
                    }
                    onCloseCommand.send("");
                }
                finally {
                    // Removing the hook keeps a normal exit after signing from reporting a cancel;
                    // isExecuted is cleared last so that the next sign command is accepted.
                    Runtime.getRuntime().removeShutdownHook(shutdownThread);
                    isExecuted = false;
                }
            }
        }).start();
    }

    private void close() {
        support.close();
    }

    public void doExecute(String command, Object [] params) {
        processCommand(command, params);
    }

    private void processCommand(String command, Object [] params) {
        if (SIGN.equals(command)) {
            // The check and set happen under one lock so that two concurrent sign commands cannot
            // both start; the second returns silently while a run is active.
            synchronized (this) {
                if (isExecuted) {
                    return;
                }
                isExecuted = true;
            }
            doSign(params);
        }
        else if (CANCEL_COMMAND.equals(command)) {
            // Closing is posted to the Swing event thread; commands other than sign and cancel are
            // ignored.
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    close();
                }
            });
        }
    }

    public boolean isExecuted() {
        return isExecuted;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns null instead of throwing, so the error paths and the shutdown hook can still send
     * the close command.
     */
    protected ReminderWSClient getReminderWSClient() {
        try {
            return ReminderWSClient.getInstance();
        } catch (MalformedURLException | URISyntaxException e) {
            log.debug(e.getMessage(), e);
            return null;
        }
    }

    public void setOnCloseCommand(Command onCloseCommand) {
        this.onCloseCommand = onCloseCommand;
    }

    public void setOnSuccessCommand(Command successCommand) {
        this.onSuccessCommand = successCommand;
    }
}
