/*
 * Keeps the id of the focused connector as seen by the server and as seen by the browser. The
 * static accessors read the instance held by the current VoiceControlManager, not a new prototype.
 */
package com.telsaria.thesis.web;

import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.vaadin.ui.JavaScript;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component(VoiceControlFocusManager.NAME)
public class VoiceControlFocusManager {

    public static final String NAME = "ts_VoiceControlFocusManager";

    protected String serverFocusedConnectorId;
    protected String browserFocusedConnectorId;

    public void blur() {
        // Blurs the page's active element through JavaScript and forgets both ids.
        JavaScript.getCurrent().execute("document.activeElement.blur()");
        serverFocusedConnectorId = null;
        browserFocusedConnectorId = null;
    }

    public void serverFocusChanged(String connectorId) {
        // A server-side focus change is recorded for the browser too, while browserFocusChanged
        // updates only the browser id.
        serverFocusedConnectorId = connectorId;
        browserFocusedConnectorId = connectorId;
    }

    public void browserFocusChanged(String connectorId) {
        browserFocusedConnectorId = connectorId;
    }

    /**
     * The static getters depend on a current VoiceControlManager instance being available.
     */
    public static String getServerFocusedConnectorId() {
        return getInstance().serverFocusedConnectorId;
    }

    public static String getBrowserFocusedConnectorId() {
        return getInstance().browserFocusedConnectorId;
    }

    public static VoiceControlFocusManager getInstance() {
        return VoiceControlManager.getInstance().getVoiceControlFocusManager();
    }
}
