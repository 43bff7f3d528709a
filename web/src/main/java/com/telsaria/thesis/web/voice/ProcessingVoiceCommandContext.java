package com.telsaria.thesis.web.voice;

/**
 * Immutable flags describing how the voice command now being processed arrived: by hotkey, from
 * the console, as a resend, and under which connector id.
 */
public class ProcessingVoiceCommandContext {
    public final boolean byHotkey;
    public final String activeConnectorId;
    public final boolean fromConsole;
    public final boolean reSend;

    /**
     * Argument order differs from field order: fromConsole is second and activeConnectorId third.
     */
    public ProcessingVoiceCommandContext(boolean byHotkey, boolean fromConsole, String activeConnectorId, boolean reSend) {
        this.byHotkey = byHotkey;
        this.activeConnectorId = activeConnectorId;
        this.fromConsole = fromConsole;
        this.reSend = reSend;
    }
}
