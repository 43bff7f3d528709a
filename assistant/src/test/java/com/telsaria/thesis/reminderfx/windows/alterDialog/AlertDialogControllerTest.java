/*
 * Builds the alert dialog from its FXML on the JavaFX thread inside a Swing JDialog, then closes
 * the window the way the title-bar button does. It checks that the OK command ran on the JavaFX
 * thread and that the close command read at windowClosed is "Ok". Futures carry the results
 * between the JavaFX thread, the Swing thread and the test thread, and each wait is limited to 20
 * seconds.
 */
package com.telsaria.thesis.reminderfx.windows.alterDialog;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Needs a display (Xvfb): the dialog is a Swing window with JavaFX content.
 */
class AlertDialogControllerTest {

    @Test
    void windowCloseButtonConfirmsOnTheJavaFxThread() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        // Creating a JFXPanel starts the JavaFX runtime that Platform.runLater needs.
        new JFXPanel();
        CompletableFuture<Boolean> okOnFxThread = new CompletableFuture<>();
        CompletableFuture<String> resultAtClose = new CompletableFuture<>();
        CompletableFuture<JDialog> shown = new CompletableFuture<>();
        // Any failure during setup completes shown exceptionally, so the test fails at once
        // instead of waiting out the timeout.
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(AlertDialogController.class.getResource("alertDialog.fxml"),
                        ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.alterDialog.messages"));
                Parent root = loader.load();
                AlertDialogController controller = loader.getController();
                JDialog dialog = new JDialog();
                dialog.setSize(300, 120);
                controller.init("Done", AlertDialogController.ICON_INFO, AlertDialogController.CONFIRM_TYPE, dialog);
                controller.setScene(new Scene(root));
                controller.setOkCommand(() -> okOnFxThread.complete(Platform.isFxApplicationThread()));
                // windowClosed fires only when the dialog is disposed, so resultAtClose holds the
                // close command as it stands once closing has finished.
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        resultAtClose.complete(controller.getCloseCommand());
                    }
                });
                shown.complete(dialog);
            } catch (Throwable t) {
                shown.completeExceptionally(t);
            }
        });
        JDialog dialog = shown.get(20, TimeUnit.SECONDS);
        // WINDOW_CLOSING is dispatched on the Swing event thread, just as a real click on the
        // close button would be.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertTrue(okOnFxThread.get(20, TimeUnit.SECONDS));
        assertEquals("Ok", resultAtClose.get(20, TimeUnit.SECONDS));
    }
}
