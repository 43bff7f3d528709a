/*
 * Callbacks the editor component forwards from its browser script.
 */
package com.telsaria.thesis.web.ui.common.ede;

public interface OnlyOfficeEditorListener {
    void onRequestClose();
    void onOutdatedVersion();
    void oтInitRequest();
}
