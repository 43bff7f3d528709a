/*
 * Swing and JavaFX window utilities. They center windows on the default screen and keep one
 * invisible owner dialog, cached in a static field, for popup menus. They store the main frame's
 * bounds and extended state in Preferences and, on macOS, replace a JavaFX ComboBox list with a
 * Swing popup built on that cached dialog. They also build alert dialogs whose content is an FXML
 * scene in a JFXPanel, wired to an AlertDialogController.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.assistant.utils.ThemeHelper;
import com.telsaria.thesis.reminder.ui.common.components.ClearJDialog;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminderfx.listeners.WeeknessActionListener;
import com.telsaria.thesis.reminderfx.windows.alterDialog.AlertDialogController;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.plaf.FontUIResource;

public class WindowHelper {

    /**
     * Bundle key for the title of an owner frame created when no parent is given.
     */
    private final static String WINDOW_HEADER = "windowHeader";
    /**
     * Shared invisible owner for Swing popups. It is rebuilt when the requested parent frame
     * changes, and setT can replace it directly.
     */
    private static JDialog popupDialog;
    /**
     * When false, a minimized extended state is not written to the preferences.
     */
    private static boolean isSaveIconifiedState = false;

    /**
     * Centers on the default screen's display mode using the window's preferred size. For example,
     * a 1920x1080 screen and a 445x120 window give (960-223, 540-60) = (737, 480), because
     * Math.round(222.5) is 223.
     */
    public static void moveDialogToCenter(Window dialog) {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        dialog.setLocation((gd.getDisplayMode().getWidth() / 2) -
                ((int) Math.round(dialog.getPreferredSize().getWidth() / 2)),
                (gd.getDisplayMode().getHeight() / 2) -
                        (int) Math.round(dialog.getPreferredSize().getHeight() / 2));
    }

    public static URL getThemeByOS() {
        return ThemeHelper.getThemeByOS();
    }

    public static JDialog getJDialogForPopupMenu(JFrame frame) {
        // The dialog is rebuilt when none exists or its parent is not this frame, and the old one
        // is disposed first. On macOS and Unix it is created without an owner.
        if (popupDialog == null || popupDialog.getParent() != frame) {
            if (popupDialog != null) {
                popupDialog.dispose();
            }
            if (OSValidator.isMac() || OSValidator.isUnix()) {
                popupDialog = new ClearJDialog();
            } else {
                popupDialog = new ClearJDialog(frame);
            }
            popupDialog.setModal(false);
            popupDialog.setUndecorated(true);
            popupDialog.setIconImage(ThemeHelper.appImageBig);
            popupDialog.setOpacity(1.0F);
            // Zero size at the origin and hidden: the dialog only serves as an invoker and focus
            // anchor for popups.
            popupDialog.setSize(0, 0);
            popupDialog.setLocation(0, 0);
            popupDialog.setAlwaysOnTop(true);
            popupDialog.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            popupDialog.pack();
            popupDialog.setVisible(false);
        }
        // Even a cached dialog is reset to zero size at the origin on every call.
        popupDialog.setSize(0, 0);
        popupDialog.setLocation(0, 0);
        return popupDialog;
    }

    /**
     * Replaces the cached popup dialog without disposing the previous one.
     */
    public static void setT(JDialog dialog) {
        popupDialog = dialog;
    }

    public static void saveMainWindowPosition(JFrame frame, Preferences userPrefs) {
        if (frame != null) {
            // Bounds are skipped while maximized, so the stored values stay the last normal-size
            // ones. Width and height come from the root pane, which excludes the window
            // decorations.
            if (frame.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
                userPrefs.putInt("reminderApp.x", frame.getX());
                userPrefs.putInt("reminderApp.y", frame.getY());
                userPrefs.putInt("reminderApp.width", frame.getRootPane().getWidth());
                userPrefs.putInt("reminderApp.height", frame.getRootPane().getHeight());
            }
            // Reduces to: flag set, or state not exactly ICONIFIED. For example, with the flag
            // false and the frame minimized, nothing is written and the previously stored state is
            // kept.
            if (!isSaveIconifiedState && frame.getExtendedState() != JFrame.ICONIFIED ||
                    isSaveIconifiedState) {
                userPrefs.putInt("reminderApp.extendedState", frame.getExtendedState());
            }
        }
    }

    public static void setIsSaveIconifiedState(boolean isSaveIconifiedState) {
        WindowHelper.isSaveIconifiedState = isSaveIconifiedState;
    }

    public static void showMacPopupList(final ComboBox comboBox, List comboBoxItems, JFrame frame) {
        // Applies only on macOS when the runtime is not Java 8 or the window is configured
        // always-on-top. The FX list is hidden and the Swing popup is shown instead.
        if (OSValidator.isMac() &&
                (!WriterController.is8JavaVersion() ||
                        WriterController.getInstance().getReminderConfig().isAlwaysOnTop())) {
            comboBox.hide();
            createHackPopupListForComboBox(comboBox, comboBoxItems, frame);
        }
    }

    /**
     * Create hack, because MouseListener/MouseAdapter dont work with ComboBox in mac os.
     *
     * @param comboBox      - javafx comboBox
     * @param comboBoxItems - list of items, that we show in popup list
     */
    @SuppressWarnings("unchecked")
    private static void createHackPopupListForComboBox(final ComboBox comboBox, final List comboBoxItems, final JFrame frame) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final JPopupMenu popup = new JPopupMenu();
                final JDialog dialog = WindowHelper.getJDialogForPopupMenu(frame);
                // The owner dialog is shown so the popup has a visible invoker. It is hidden again
                // when it loses activation.
                dialog.setVisible(true);

                dialog.addWindowListener(new WindowAdapter() {
                    // On deactivation the invoker is cleared, each item's first action listener is
                    // removed, and this listener removes itself, so the reused dialog does not
                    // collect handlers across popups.
                    public void windowDeactivated(WindowEvent e) {
                        popup.setInvoker(null);
                        for (Component component : popup.getComponents()) {
                            if (component instanceof JMenuItem && ((JMenuItem) component).getActionListeners().length > 0) {
                                ((JMenuItem) component).removeActionListener(((JMenuItem) component).getActionListeners()[0]);
                            }
                        }
                        JDialog jDialog = (JDialog) e.getSource();
                        jDialog.removeWindowListener(this);
                        jDialog.setVisible(false);
                    }
                });

                popup.setAlignmentX(Component.LEFT_ALIGNMENT);
                for (Object item : comboBoxItems) {
                    popup.add(createJmenuItem(comboBox, item));
                }
                // Screen position is the FX window's origin plus the combo box's summed layout
                // offsets. The y value is pushed below the box by the box's height.
                int x = comboBox.getScene().getWindow().xProperty().intValue() + getLayoutX(comboBox);
                int y = comboBox.getScene().getWindow().yProperty().intValue() + getLayoutY(comboBox) + comboBox.heightProperty().intValue();
                popup.setLocation(x, y);
                popup.setInvoker(dialog);
                // Allows 25 pixels per item, so four items give a 100-pixel-high popup.
                popup.setPopupSize(comboBox.widthProperty().intValue(), comboBoxItems.size() * 25);
                popup.setSize(comboBox.widthProperty().intValue(), comboBoxItems.size() * 25);
                popup.setVisible(true);
            }
        });
    }

    /**
     * Adds the layoutX of the node and of every ancestor, then truncates to int. For example, a
     * box at 10 inside a pane at 20 gives 30. Translations and scene insets are not included.
     */
    public static int getLayoutX(Parent child) {
        Parent parent = child.getParent();
        double result = child.layoutXProperty().doubleValue();
        while (parent != null) {
            result += parent.layoutXProperty().doubleValue();
            parent = parent.getParent();
        }
        return (int) result;
    }

    public static int getLayoutY(Parent child) {
        Parent parent = child.getParent();
        double result = child.layoutYProperty().doubleValue();
        while (parent != null) {
            result += parent.layoutYProperty().doubleValue();
            parent = parent.getParent();
        }
        return (int) result;
    }

    /**
     * The item's toString() serves as both label and component name.
     */
    private static JMenuItem createJmenuItem(final ComboBox comboBox, final Object item) {
        JMenuItem menuItem = new JMenuItem(item.toString());
        menuItem.setName(item.toString());
        menuItem.addActionListener(new WeeknessActionListener() {
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
                // Swing actions run on the event thread, so the selection is posted to the FX
                // thread.
                Platform.runLater(new Runnable() {
                    public void run() {
                        comboBox.getSelectionModel().select(item);
                    }
                });
            }
        });
        menuItem.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Style 0 is plain, so this is plain 12-point text.
        menuItem.setFont(new FontUIResource("Sans", 0, 12));
        return menuItem;
    }

    /**
     * Method create JDialog and javaFx window
     *
     * @param type       - type message
     * @param msg        - message that show
     * @param width      - width of window
     * @param heigth     - height of window
     * @param headerMsg  - header of window
     * @param typeDialog - type of dialog view (YES/NO, OK/CANCEL)
     * @param closeType  - close operation of the JDialog
     */
    public static JDialog createAndShowJDialog(int type, String msg, int width, int heigth,
                                               String headerMsg, int typeDialog, int closeType,
                                               JFrame parentFrame, URL resource) throws IOException {
        // headerMsg is a key into this bundle, not literal text. The bundle's locale comes from
        // the reminder configuration.
        ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.alterDialog.messages",
                new Locale(WriterController.getInstance().getReminderConfig().getLocale()), new UTF8Control());
        // The controller loaded from resource must be an AlertDialogController, because the cast
        // below relies on it.
        FXMLLoader loader = new FXMLLoader(resource, bundle);
        Parent root = loader.load();
        Scene scene = new Scene(root, width, heigth);
        scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());
        final JFrame ownerFrame = parentFrame == null ?
                ElementCreator.createEmptyParentFrame(bundle.getString(WINDOW_HEADER)) : parentFrame;
        JDialog alertFrame = new ClearJDialog(ownerFrame);
        // A frame made here for the dialog goes with it (macOS leaves it, as ApplicationStarter does)
        if (parentFrame == null && !OSValidator.isMac()) {
            alertFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    ownerFrame.dispose();
                }
            });
        }
        // The panel's preferred and minimum sizes both equal the scene size, and the dialog is not
        // resizable.
        JFXPanel alertContentPanel = new JFXPanel();
        alertFrame.setTitle(bundle.getString(headerMsg));
        alertContentPanel.setPreferredSize(new Dimension(width, heigth));
        alertContentPanel.setMinimumSize(new Dimension(width, heigth));
        alertContentPanel.setScene(scene);
        alertFrame.getContentPane().add(alertContentPanel);
        alertFrame.setDefaultCloseOperation(closeType);
        alertFrame.setIconImage(ThemeHelper.appImage);
        alertFrame.setResizable(false);
        // Centering uses the preferred size before pack, which is the panel size plus what the
        // dialog adds.
        moveDialogToCenter(alertFrame);
        alertFrame.pack();
        alertFrame.setVisible(true);
        // The controller is initialized only after the dialog is visible.
        final AlertDialogController alertController = (AlertDialogController) loader.getController();
        alertController.init(msg, type, typeDialog, alertFrame);
        alertController.setScene(scene);
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // Enter triggers cancel when the cancel button has focus and OK otherwise. Escape
                // always cancels.
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    if (alertController.getDialogCancelButton().isFocused()) {
                        alertController.cancelAction(keyEvent);
                    } else {
                        alertController.okAction(keyEvent);
                    }
                } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
                    alertController.cancelAction(keyEvent);
                }
            }
        });
        return alertFrame;
    }
}
