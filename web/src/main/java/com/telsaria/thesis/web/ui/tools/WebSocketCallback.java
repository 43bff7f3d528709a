/*
 * Callback receiving a string of data; SignatureActionsTools supplies one that ignores the data.
 */
package com.telsaria.thesis.web.ui.tools;

public interface WebSocketCallback {
    void fallback(String data);
}
