/*
 * Base for controllers whose JavaFX Scene is shown inside a Swing JDialog, holding both and
 * tearing them down. removeScene strips the scene's stylesheets and key-press handler and drops
 * the reference. removeFrame closes and releases the dialog on the Swing event thread.
 */
package com.telsaria.thesis.reminderfx.windows.common;

import com.telsaria.thesis.assistant.utils.JavaVersionHelper;

import java.awt.event.WindowEvent;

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
        // The close is queued with invokeLater, so it runs after the caller returns. A second
        // queued run finds itFrame null and does nothing.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (itFrame != null) {
                    // On Java versions other than 8, the native peer is removed before dispose.
                    if (!JavaVersionHelper.is8JavaVersion()) {
                        itFrame.removeNotify();
                        // dispose reports WINDOW_CLOSED only for a displayable window, so the
                        // listeners waiting for the close are told here.
                        itFrame.dispatchEvent(new WindowEvent(itFrame, WindowEvent.WINDOW_CLOSED));
                    }
                    itFrame.dispose();
                    itFrame = null;
                }
            }
        });
    }

    public void setItFrame(JDialog frame) {
        this.itFrame = frame;
    }
}
