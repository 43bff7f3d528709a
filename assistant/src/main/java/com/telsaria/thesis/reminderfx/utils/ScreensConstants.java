/*
 * Holds the classpath location of the create-from-email dialog's FXML and the dotted base name of
 * its messages bundle.
 */
package com.telsaria.thesis.reminderfx.utils;

public interface ScreensConstants {
    static final String CREATE_FROM_EMAIL_DIALOG = "/com/telsaria/thesis/reminderfx/windows/createFromEmailDialog/createFromEmailDialog.fxml";
    static final String CREATE_FROM_EMAIL_DIALOG_MESSAGES = "com.telsaria.thesis.reminderfx.windows.createFromEmailDialog.messages";
}
