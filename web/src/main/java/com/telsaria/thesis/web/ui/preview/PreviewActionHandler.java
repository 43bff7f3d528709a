/*
 * Callback receiving the name of an action triggered from the preview.
 */
package com.telsaria.thesis.web.ui.preview;

public interface PreviewActionHandler {

    void handle(String actionName);
}
