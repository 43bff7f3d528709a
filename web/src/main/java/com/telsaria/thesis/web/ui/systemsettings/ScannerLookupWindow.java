/*
 * Lets the user pick a scanner from names reported back through the assistant integration service.
 * init registers a waiting "scan" entry keyed by the session id, starts a repeating one-second
 * timer that polls for a status, and then sends the command that asks for scanner names. When a
 * status arrives, the timer fills and enables the lookup field and stops itself. The stop listener
 * then clears the status and the waiting entry. Closing the window also stops the timer, and
 * getDefaultScannerName reads the chosen value.
 */
package com.telsaria.thesis.web.ui.systemsettings;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.AssistantIntegrationService;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;

import java.util.Arrays;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScannerLookupWindow extends AbstractEditor {

    @Inject
    protected LookupField<String> lookupScannerName;

    @Inject
    protected ScanningActionsTools scanningActionsTools;

    @Inject
    protected AssistantIntegrationService assistantIntegrationService;

    @Inject
    protected ComponentsFactory componentsFactory;

    protected Timer timer;

    protected String defaultScannerName;

    /**
     * Starts false, so the lookup stays disabled until the scanner list has been received.
     */
    protected boolean isLoadData = false;

    protected Log log = LogFactory.getLog(ScannerLookupWindow.class);

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        lookupScannerName.setEnabled(isLoadData);

        final UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        // The session id makes the "scan" key a per-user entry; the timer and the stop listener
        // use the same pair to read and clear it.
        assistantIntegrationService.addWaitingIdentifier(userSession.getId().toString(), "scan");

        timer = componentsFactory.createTimer();
        timer.addTimerActionListener(e -> {
            AssistantIntegrationStatus status = assistantIntegrationService.getStatus(userSession.getId().toString(), "scan");
            // A null status means no reply yet, and the timer simply fires again one second later.
            if (status != null) {
                try {
                    // The bar is escaped because split takes a regex, and a bare | would split
                    // between every character; a value "A|B" gives the options A and B.
                    String[] devices = status.getValue().split("\\|"); //NON-NLS
                    lookupScannerName.setOptionsList(Arrays.asList(devices));
                    // select the scanner
                    lookupScannerName.setValue(defaultScannerName);

                    isLoadData = true;
                    lookupScannerName.setEnabled(true);

                    // stop the timer
                    timer.stop();
                } catch (Exception ex) {
                    // Stopping before rethrowing keeps a reply that cannot be parsed from being
                    // retried every second, and it still runs the cleanup in the stop listener.
                    timer.stop();
                    throw ex;
                }
            }
        });

        // Runs on every stop, whether after a parsed reply, a failed parse or the window closing,
        // so the status and waiting entry are removed in each case; the status is removed only
        // when one exists.
        timer.addTimerStopListener(e -> {
            if (assistantIntegrationService.getStatus(userSession.getId().toString(), "scan") != null) {
                assistantIntegrationService.removeStatus(userSession.getId().toString(), "scan");
            }
            assistantIntegrationService.removeWaitingIdentifier(userSession.getId().toString(), "scan");
        });
        timer.setDelay(1000);
        timer.setRepeating(true);
        timer.start();
        addTimer(timer);

        scanningActionsTools.sendGetScannersNamesCommand();

        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                close("commit");
            }

            public String getCaption() {
                return ScannerLookupWindow.this.messages.getMessage(AppConfig.getMessagesPack(), "actions.Ok");
            }
        });

        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close("close");
            }

            public String getCaption() {
                return ScannerLookupWindow.this.messages.getMessage(AppConfig.getMessagesPack(), "actions.Cancel");
            }
        });
    }

    @Override
    protected boolean preClose(String actionId) {
        // Stops polling when the window closes before any reply has arrived, which also runs the
        // stop listener's cleanup.
        timer.stop();
        return super.preClose(actionId);
    }

    /**
     * Returns the value currently selected in the lookup, not the defaultScannerName field, and
     * null if nothing is selected.
     */
    public String getDefaultScannerName() {
        return lookupScannerName.getValue();
    }
}
