/*
 * Immutable pair of a hotkey string and a connector id, both fixed at construction and possibly
 * null.
 */
package com.telsaria.thesis.web.voice.impl;

public class HotkeyResult {

    public final String hotkeyString;
    public final String activeConnectorId;

    public HotkeyResult(String hotkeyString, String activeConnectorId) {
        this.hotkeyString = hotkeyString;
        this.activeConnectorId = activeConnectorId;
    }

}
