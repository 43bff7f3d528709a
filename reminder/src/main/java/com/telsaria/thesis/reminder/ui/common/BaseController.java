/*
 * Holds the Swing JDialog and the JavaFX Scene that a controller lives in, both set through the
 * setters, and tears them down. The scene is torn down on the calling thread, and the frame later
 * on the Swing event thread.
 */
package com.telsaria.thesis.reminder.ui.common;

import com.telsaria.thesis.reminder.ui.utils.JavaVersionHelper;

import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class BaseController {
    protected JDialog itFrame;
    protected Scene scene;

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    /**
     * Detaches the stylesheets and the key-press handler, then drops the reference, so later calls
     * do nothing.
     */
    protected void removeScene() {
        if (scene != null) {
            scene.getStylesheets().removeAll(scene.getStylesheets());
            scene.getStylesheets().clear();

            if (scene.getOnKeyPressed() != null) {
                scene.removeEventHandler(KeyEvent.KEY_PRESSED, scene.getOnKeyPressed());
                scene.setOnKeyPressed(null);
            }
            scene = null;
        }
    }

    protected void removeFrame() {
        // Disposal is queued on the Swing event thread, and itFrame is read when the task runs
        // rather than when it is queued.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (itFrame != null) {
                    if (!JavaVersionHelper.is8JavaVersion())
                        itFrame.removeNotify();
                    itFrame.dispose();
                    itFrame = null;
                }
            }
        });
    }

    public void setItFrame(JDialog itFrame) {
        this.itFrame = itFrame;
    }

}
