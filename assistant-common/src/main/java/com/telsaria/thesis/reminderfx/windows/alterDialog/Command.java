/*
 * Callback run by the alert dialog's OK or cancel handler.
 */
package com.telsaria.thesis.reminderfx.windows.alterDialog;

public interface Command {
    void execute();
}
