/*
 * Immutable holder for candidate command texts, the active connector id and the reSend flag; the
 * constructor takes the connector id before the flag.
 */
package com.telsaria.thesis.web.voice.impl;

import java.util.List;

public class RecognitionResult {

    public final List<String> commandOptions;
    public final boolean reSend;
    public final String activeConnectorId;

    public RecognitionResult(List<String> commandOptions, String activeConnectorId, boolean reSend) {
        this.commandOptions = commandOptions;
        this.reSend = reSend;
        this.activeConnectorId = activeConnectorId;
    }
}
