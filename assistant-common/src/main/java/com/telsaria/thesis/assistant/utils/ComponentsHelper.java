/*
 * Bridges Swing and JavaFX for the reminder UI: it draws a Swing popup in place of a JavaFX
 * ComboBox dropdown on macOS, and it shows alert and input dialogs whose FXML content sits inside
 * a JDialog through a JFXPanel. Dialog setup hops threads in a fixed order: the Swing event thread
 * builds the window, Platform.runLater loads the FXML and wires the controller, then the Swing
 * thread sets the scene and shows the window. The popup path shares one static hidden dialog
 * across calls. Alert dialogs return at once, while the input dialog blocks its caller and returns
 * the chosen value.
 */
package com.telsaria.thesis.assistant.utils;

import com.telsaria.thesis.reminder.forNewReminder.ReminderConfig;
import com.telsaria.thesis.reminder.ui.common.components.ClearJDialog;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminderfx.listeners.WeeknessActionListener;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;
import com.telsaria.thesis.reminderfx.windows.alterDialog.AlertDialogController;
import com.telsaria.thesis.reminderfx.windows.alterDialog.Command;
import com.telsaria.thesis.reminderfx.windows.inputDialog.InputDialogController;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.print.PrintService;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ComponentsHelper {
    /**
     * Every exception caught in this class is logged here at debug level and then swallowed, so
     * callers never see it.
     */
    private static Logger log = LogManager.getLogger(ComponentsHelper.class);

    /**
     * Takes the always-on-top flag from the web-service client's config; if that client can't be
     * built because of a URL or URI error, no popup is shown at all.
     */
    public static void showMacPopupList(final ComboBox comboBox, final List comboBoxItems, final JFrame frame) {
        try {
            showMacPopupList(comboBox, comboBoxItems, frame, ReminderWSClient.getInstance().getReminderConfig().isAlwaysOnTop());
        } catch (MalformedURLException | URISyntaxException e) {
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Acts only on macOS, and there only on a non-1.8 Java or when always-on-top is set. For
     * example, macOS with Java 1.8 and the flag off does nothing and keeps the native dropdown.
     */
    public static void showMacPopupList(final ComboBox comboBox, final List comboBoxItems, final JFrame frame, boolean isAlwaysOnTop) {
        if (OSValidator.isMac() && (!JavaVersionHelper.is8JavaVersion() || isAlwaysOnTop)) {
            comboBox.hide();
            createHackPopupListForComboBox(comboBox, comboBoxItems, frame);
        }
    }

    /**
     * One dialog is shared by every popup and kept while callers pass the same frame as its
     * parent.
     */
    private static JDialog popupDialog;
    /**
     * Returns a hidden, undecorated, always-on-top dialog of size zero that serves as the invoker
     * of a JPopupMenu. On macOS it is created without the given frame as owner; elsewhere the
     * frame becomes its owner.
     */
    public static JDialog getJDialogForPopupMenu(JFrame frame){
        if(popupDialog == null || popupDialog.getParent() != frame) {//если изменился parent нужно пересоздать диалог
            if (popupDialog != null) {
                popupDialog.dispose();
            }
            if (OSValidator.isMac()) {
                popupDialog = new ClearJDialog();
            } else {
                if (frame != null) {
                    popupDialog = new ClearJDialog(frame);
                }
            }

            // Properties are set before pack(), so the dialog becomes displayable while it stays
            // hidden.
            popupDialog.setModal(false);
            popupDialog.setUndecorated(true);
            popupDialog.setIconImage(ThemeHelper.appImageBig);
            popupDialog.setOpacity(1.0f);
            popupDialog.setSize(0, 0);
            popupDialog.setLocation(0, 0);
            popupDialog.setAlwaysOnTop(true);
            popupDialog.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
            popupDialog.pack();
            popupDialog.setVisible(false);
        }

        // These run even when the dialog is reused, so every caller gets a 0x0 window at the
        // origin.
        popupDialog.setSize(0, 0);
        popupDialog.setLocation(0, 0);
        return popupDialog;
    }

    /**
     * Runs on the Swing event thread. It shows the hidden dialog, fills a JPopupMenu with one item
     * per list element, places the menu under the combo box in screen coordinates, and cleans up
     * when the dialog loses activation.
     */
    private static void createHackPopupListForComboBox(final ComboBox comboBox, final List comboBoxItems, final JFrame frame) {
        SwingUtilities.invokeLater(new Runnable() { // uses EventQueue
            public void run() {
                final JPopupMenu popup = new JPopupMenu();

                final JDialog dialog = getJDialogForPopupMenu(frame);
                // The dialog has to be visible to be deactivated later; that deactivation event
                // runs the cleanup below.
                dialog.setVisible(true);
                // The listener removes itself after one use, so handlers don't pile up on the
                // shared dialog across repeated popups.
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowDeactivated(WindowEvent e) {
                        popup.setInvoker(null); // remove invoker, show popup once
                        for(Component component:popup.getComponents())
                            if(component instanceof JMenuItem && ((JMenuItem)component).getActionListeners().length>0)
                                ((JMenuItem)component).removeActionListener(       // remove the item's first listener to avoid a memory leak
                                        ((JMenuItem)component).getActionListeners()[0]
                                );
                        JDialog jDialog = (JDialog) e.getSource();
                        jDialog.removeWindowListener(this);
                        jDialog.setVisible(false);
                        // Focus goes back to the combo box through Platform.runLater because
                        // JavaFX nodes must be touched on the FX thread.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                comboBox.requestFocus();
                            }
                        } );
                    }

                });

                popup.setAlignmentX(JPopupMenu.LEFT_ALIGNMENT);
                for (Object item : comboBoxItems) {
                    popup.add(ComponentsHelper.createJMenuItem(comboBox, item));
                }
                // Screen position is the summed layout offsets plus the window origin, and y also
                // adds the combo height so the menu opens below it. Example: layoutY 40 inside a
                // parent at 10, window y 200 and height 25 give y = 275.
                int x = getLayoutX(comboBox) + ((int)comboBox.getScene().getWindow().xProperty().doubleValue());
                int y = getLayoutY(comboBox) + ((int)comboBox.getScene().getWindow().yProperty().doubleValue())
                        + ((int)comboBox.heightProperty().doubleValue())
                        ;


                popup.setLocation(x,y);
                popup.setInvoker(dialog);
                // The menu is as wide as the combo box and 25 px tall per item, so 4 items give a
                // height of 100.
                popup.setPopupSize(((int)comboBox.widthProperty().doubleValue()), 25*comboBoxItems.size());
                popup.setSize(((int)comboBox.widthProperty().doubleValue()), 25*comboBoxItems.size());
                popup.setVisible(true);
            }
        });
    }

    /**
     * Adds up layoutX from the node through every ancestor, then truncates to int. Translate and
     * scale are not counted. Example: a child at 12.5 in a parent at 30 gives 42.
     */
    public static int getLayoutX(Parent child){
        double result = child.layoutXProperty().doubleValue();
        Parent parent = child.getParent();
        while (parent != null){
            result += parent.layoutXProperty().doubleValue();
            parent = parent.getParent();
        }
        return ((int)result);
    }
    /**
     * Same walk as getLayoutX, using layoutY.
     */
    public static int getLayoutY(Parent child){
        double result = child.layoutYProperty().doubleValue();
        Parent parent = child.getParent();
        while (parent != null){
            result += parent.layoutYProperty().doubleValue();
            parent = parent.getParent();
        }
        return ((int)result);
    }

    /**
     * The label is a PrintService's name, or toString() for other items. A click selects the
     * original item object on the FX thread, so the selection model receives that same instance.
     */
    private static JMenuItem createJMenuItem(final ComboBox comboBox, final Object item) {
        JMenuItem menuItem = new JMenuItem(item.toString());
        menuItem.setName(item instanceof PrintService ? ((PrintService)item).getName() : item.toString());
        menuItem.setText(menuItem.getName());
        menuItem.addActionListener(new WeeknessActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        comboBox.getSelectionModel().select(item);
                    }
                });
            }
        });
        menuItem.setAlignmentX(JPopupMenu.LEFT_ALIGNMENT);
        menuItem.setFont(new FontUIResource("Sans", Font.PLAIN, 12));
        return menuItem;
    }


    /**
     * Centres on the default screen by preferred size, not the current size. A 1920x1080 screen
     * with a 300x100 dialog gives (810, 490).
     */
    public static void moveDialogToCenter(Window dialog) {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        dialog.setLocation(
                gd.getDisplayMode().getWidth()/2 - (int)Math.round(dialog.getPreferredSize().getWidth()/2)
                , gd.getDisplayMode().getHeight()/2 - (int)Math.round(dialog.getPreferredSize().getHeight()/2));
    }

    /**
     * Same as the full overload, with no OK or close commands.
     */
    public static void createAndShowJDialog(final int type, final String msg, final int width, final int heigth, final String headerMsg, final int typeDialog, final int closeType, final JFrame frame, final String locale) throws IOException {
        createAndShowJDialog(type, msg, width, heigth, headerMsg,  typeDialog,  closeType,  frame,  locale, null, null);
    }

    /**
     * The bundle is resolved on the calling thread, and an empty locale falls back to the
     * configured one. headerMsg is a bundle key rather than the title text. The method returns
     * straight after queueing work; the dialog is built on the Swing thread, filled on the FX
     * thread, then shown back on the Swing thread.
     */
    public static void createAndShowJDialog(final int type, final String msg, final int width, final int heigth, final String headerMsg, final int typeDialog, final int closeType, final JFrame frame, final String locale, final Command okCommand, final Command closeCommand) throws IOException {

        final ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.alterDialog.messages",
                new Locale(StringUtils.isEmpty(locale) ? getReminderConfig().getLocale() : locale), new UTF8Control());


        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {


                JFrame parentFrame = frame;
                WindowAdapter windowAdapter = null;

                // With no owner, a hidden zero-size frame is made so that the dialog gets a parent
                // and a taskbar entry; the listener hides that frame when the dialog is closing and
                // disposes of it once the dialog has closed (on macOS it is only hidden, as the
                // upgrade question in ApplicationStarter leaves its frame on macOS).
                if(parentFrame == null) {
                    parentFrame = ComponentsHelper.createEmptyParentFrame(bundle.getString("windowHeader"));
                    windowAdapter = new WindowAdapter(){
                        @Override
                        public void windowClosing(WindowEvent e) {
                            super.windowClosing(e);
                            e.getWindow().getParent().setVisible(false);
                        }
                        //нужно покрыть если диалог закрыт при помощи сочетания клавишь, например при помощи по умолчанию можно закрыть при помощи ESC
                        @Override
                        public void windowClosed(final WindowEvent e) {
                            super.windowClosed(e);
                            if (OSValidator.isMac()) {
                                e.getWindow().getParent().setVisible(false);
                            } else {
                                ((Window) e.getWindow().getParent()).dispose();
                            }
                        }
                    };
                }
                final JDialog alertFrame = new ClearJDialog(parentFrame);

                // With no owner given it blocks every window in the application; with an owner it
                // blocks only that frame's document.
                alertFrame.setModalityType(frame == null ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.DOCUMENT_MODAL);
                if (windowAdapter != null) {
                    alertFrame.addWindowListener(windowAdapter);
                }

                final JFXPanel alertContentPanel = new JFXPanel();

                alertFrame.setTitle(bundle.getString(headerMsg));

                alertContentPanel.setPreferredSize(new Dimension(width, heigth));
                alertContentPanel.setMinimumSize(new Dimension(width, heigth));

                alertFrame.getContentPane().add(alertContentPanel);

                // closeType is a WindowConstants close operation.
                alertFrame.setDefaultCloseOperation(closeType);
                alertFrame.setIconImage(ThemeHelper.appImage);
                alertFrame.setResizable(false);

                // The dialog is centred before pack(), using the panel's preferred size.
                moveDialogToCenter(alertFrame);
                alertFrame.pack();

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        FXMLLoader loader = new FXMLLoader(ComponentsHelper.class.getResource("/com/telsaria/thesis/reminderfx/windows/alterDialog/alertDialog.fxml"), bundle);

                        Parent root = null;
                        try {
                            root = (Parent) loader.load();
                        } catch (IOException e) {
                            log.debug(e.getMessage(), e);
                        }
                        // The scene gets the same size as the panel's preferred size, so the FXML
                        // fills the dialog.
                        Scene scene = new Scene(root, width, heigth);
                        scene.getStylesheets().add(ThemeHelper.getThemeByOS().toExternalForm());

                        final AlertDialogController alertController = loader.getController();
                        // The controller receives the dialog so it can close it; okCommand and
                        // closeCommand may be null, as the shorter overload passes.
                        alertController.init(msg, type, typeDialog, alertFrame);
                        alertController.setScene(scene);

                        alertController.setCloseDialogCommand(closeCommand);
                        alertController.setOkCommand(okCommand);

                        // Enter confirms (or cancels if the cancel button has focus), Escape cancels
                        scene.setOnKeyPressed((new EventHandler<KeyEvent>() {
                            public void handle(KeyEvent keyEvent) {
                                if (keyEvent.getCode() == KeyCode.ENTER) {
                                    if(alertController.getDialogCancelButton().isFocused())
                                        alertController.cancelAction(keyEvent);
                                    else
                                        alertController.okAction(keyEvent);
                                }else if(keyEvent.getCode() == KeyCode.ESCAPE){
                                    alertController.cancelAction(keyEvent);
                                }
                            }
                        }));

                        // The scene is attached and the dialog shown on the Swing thread, because
                        // JFXPanel and JDialog are Swing components.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                alertContentPanel.setScene(scene);
                                alertFrame.setVisible(true);
                            }
                        });

                    }
                });

            }

        });
    }

    /**
     * Builds an undecorated frame, makes it visible, and leaves it at the origin with size zero.
     * The caller owns it and must hide or dispose of it.
     */
    public static JFrame createEmptyParentFrame(String windowHeader) {
        JFrame parentFrame = new JFrame(windowHeader);
        parentFrame.setUndecorated(true);
        parentFrame.setVisible(true);
        parentFrame.setLocationRelativeTo(null);
        parentFrame.setIconImage(ThemeHelper.appImageBig);
        parentFrame.setLocation(0, 0);
        parentFrame.setSize(0, 0);
        return parentFrame;
    }

    /**
     * Returns null when the client can't be built; the error is only logged.
     */
    public static ReminderConfig getReminderConfig() {
        try {
            return ReminderWSClient.getInstance().getReminderConfig();
        } catch (MalformedURLException | URISyntaxException e) {
            log.debug(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Icon type 1 with the error header key; captions use dialog type 1 and have no commands.
     */
    public static void showErrorCaption(String msg, JFrame frame, String locale) {
        showCaption(1, msg, "windowHeaderError", frame, locale);
    }

    /**
     * Icon type 0 with the info header key.
     */
    public static void showInfoCaption(String msg, JFrame frame, String locale) {
        showCaption(0, msg, "windowHeaderInfo", frame, locale);
    }

    /**
     * Icon type 2 with the warning header key.
     */
    public static void showWarningCaption(String msg, JFrame frame, String locale) {
        showCaption(2, msg, "windowHeaderWarning", frame, locale);
    }

    private static void showCaption(int iconType, String msg, final String title, JFrame frame, String locale) {
        // Captions are 300x100 after ScalerHelper scaling.
        showDialog(iconType, msg, (int)ScalerHelper.scale(300), (int)ScalerHelper.scale(100), title, frame, locale, 1, null, null);
    }

    public static void showDialog(int iconType, String msg, final String title, JFrame frame, String locale, Command okCommand, Command closeCommand) {
        // General dialogs are 500x100 scaled, use dialog type 0, and carry the given OK and close
        // commands.
        showDialog(iconType, msg, (int)ScalerHelper.scale(500), (int)ScalerHelper.scale(100), title, frame, locale, 0, okCommand, closeCommand);
    }


    private static void showDialog(int iconType, String msg, int width, int height, final String title, JFrame frame, String locale, int dialogType, Command okCommand, Command closeCommand) {
        try {
            // Every dialog shown through here is disposed of when it closes.
            createAndShowJDialog(iconType, msg, width, height, title, dialogType, JFrame.DISPOSE_ON_CLOSE, frame, locale, okCommand, closeCommand);
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Preselects the scanner name from the config; a null alwaysOnTop leaves the dialog's default.
     */
    public static Object showScannerInputDialog(JFrame frame, String locale, String headerMsg, String label, List values) throws IOException, InvocationTargetException, InterruptedException {
        return showInputDialog(frame, locale,  headerMsg,  label, values, null, getReminderConfig().getDefaultNameScanner());
    }


    /**
     * Blocks the calling thread until the input dialog closes, then returns the chosen value,
     * which may be null.
     */
    public static Object showInputDialog(JFrame frame, String locale, String headerMsg, String label, List values, Boolean alwaysOnTop, Object defaultValue) throws IOException, InvocationTargetException, InterruptedException {
        final ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.inputDialog.messages",
                new Locale(StringUtils.isEmpty(locale) ? getReminderConfig().getLocale() : locale), new UTF8Control());

        final InputDialogRunnable inputDialogRunnable = new InputDialogRunnable(frame, bundle, headerMsg, label, values, alwaysOnTop, defaultValue);

        // run() is called directly rather than start(), so invokeAndWait executes on the calling
        // thread. It returns once InputDialogRunnable.run has only queued the FXML load, which can
        // be before the dialog is visible.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SwingUtilities.invokeAndWait(inputDialogRunnable);
                } catch (InterruptedException | InvocationTargetException e) {
                    log.debug(e.getMessage(), e);
                }
            }
        }).run();

        // Waits by polling every 100 ms for a close listener to set the flag; isClosed and
        // selected are volatile, so the Swing thread's writes are seen here.
        while (!inputDialogRunnable.isClosed()){
            Thread.sleep(100);
        }

        // The value is read before clean(), because clean() sets selected to null.
        Object selected = inputDialogRunnable.getSelected();
        inputDialogRunnable.clean();
        return selected;
    }


    /**
     * Carries the dialog inputs in and the result out. The volatile selected and isClosed fields
     * pass the Swing thread's result to the waiting caller.
     */
    protected static class InputDialogRunnable implements Runnable{
        /**
         * The sizes are computed once, when the class loads.
         */
        private static int inputDialogWidth = (int)ScalerHelper.scale(300);
        private static int inputDialogHeight = (int)ScalerHelper.scale(100);

        protected JFrame parentFrame;
        protected ResourceBundle bundle;
        protected String headerMsg;
        protected String label;
        /**
         * A null value leaves the dialog's always-on-top setting untouched.
         */
        protected Boolean alwaysOnTop = null;
        protected List<Object> values;
        protected Object defaultValue = null;
        protected volatile Object selected = null;
        protected volatile boolean isClosed = false;

        /**
         * Adds the always-on-top flag and the preselected value to the basic constructor.
         */
        public InputDialogRunnable(JFrame parentFrame, ResourceBundle bundle, String headerMsg, String label, List<Object> values, Boolean alwaysOnTop, Object defaultValue) {
            this(parentFrame, bundle, headerMsg, label, values);
            this.alwaysOnTop = alwaysOnTop;
            this.defaultValue = defaultValue;
        }

        public InputDialogRunnable(JFrame parentFrame, ResourceBundle bundle, String headerMsg, String label, List<Object> values) {
            this.parentFrame = parentFrame;
            this.bundle = bundle;
            this.headerMsg = headerMsg;
            this.label = label;
            this.values = values;
        }

        /**
         * Same Swing, then FX, then Swing sequence as the alert dialog, always document-modal.
         * When no frame was given, the parentFrame field is replaced by a hidden frame that the
         * listener below hides or disposes of.
         */
        @Override
        public void run() {
            WindowAdapter windowAdapter = null;
            if(parentFrame == null) {
                parentFrame = ComponentsHelper.createEmptyParentFrame(bundle.getString("windowHeader"));
                windowAdapter = new WindowAdapter(){
                    @Override
                    public void windowClosing(WindowEvent e) {
                        super.windowClosing(e);
                        e.getWindow().getParent().setVisible(false);
                    }

                    @Override
                    public void windowClosed(final WindowEvent e) {
                        super.windowClosed(e);
                        if (OSValidator.isMac()) {
                            e.getWindow().getParent().setVisible(false);
                        } else {
                            ((Window) e.getWindow().getParent()).dispose();
                        }
                    }
                };
            }

            final JDialog inputFrame = new ClearJDialog(parentFrame);

            inputFrame.setModalityType(JDialog.ModalityType.DOCUMENT_MODAL);

            if (windowAdapter!=null) {
                inputFrame.addWindowListener(windowAdapter);
            }

            final JFXPanel alertContentPanel = new JFXPanel();

            // Unlike the alert dialog, headerMsg is used here as the literal title, not as a
            // bundle key.
            inputFrame.setTitle(headerMsg);

            alertContentPanel.setPreferredSize(new Dimension(inputDialogWidth, inputDialogHeight));
            alertContentPanel.setMinimumSize(new Dimension(inputDialogWidth, inputDialogHeight));

            inputFrame.getContentPane().add(alertContentPanel);
            inputFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            inputFrame.setIconImage(ThemeHelper.appImage);
            inputFrame.setResizable(false);
            if(alwaysOnTop != null){
                inputFrame.setAlwaysOnTop(alwaysOnTop);
            }

            moveDialogToCenter(inputFrame);
            inputFrame.pack();

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    FXMLLoader loader = new FXMLLoader(ComponentsHelper.class.getResource("/com/telsaria/thesis/reminderfx/windows/inputDialog/inputDialog.fxml"), bundle);

                    Parent root = null;
                    try {
                        root = (Parent) loader.load();
                    } catch (IOException e) {
                        log.debug(e.getMessage(), e);
                    }
                    final Scene scene = new Scene(root, InputDialogRunnable.inputDialogWidth, InputDialogRunnable.inputDialogHeight);
                    scene.getStylesheets().add(ThemeHelper.getThemeByOS().toExternalForm());

                    final InputDialogController inputDialogController = loader.getController();
                    inputDialogController.init(label, values, defaultValue);
                    inputDialogController.setScene(scene);
                    inputDialogController.setItFrame(inputFrame);

                    // Enter confirms (or cancels if the cancel button has focus), Escape cancels
                    scene.setOnKeyPressed((new EventHandler<KeyEvent>() {
                        public void handle(KeyEvent keyEvent) {
                            if (keyEvent.getCode() == KeyCode.ENTER) {
                                if(inputDialogController.getCancelButton().isFocused())
                                    inputDialogController.cancelAction();
                                else
                                    inputDialogController.okAction();
                            }else if(keyEvent.getCode() == KeyCode.ESCAPE){
                                inputDialogController.cancelAction();
                            }
                        }
                    }));

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is added before the dialog is shown. Both the closing
                            // and the closed event store the result and set isClosed, so either
                            // one ends the caller's polling loop. Closing also hides the
                            // controller's select control on the FX thread.
                            inputFrame.addWindowListener(new WindowAdapter(){
                                @Override public void windowClosing(WindowEvent e) {
                                    super.windowClosing(e);
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            inputDialogController.getSelect().hide();
                                        }
                                    });
                                    selected = inputDialogController.getSelected();
                                    isClosed = true;
                                }
                                @Override
                                public void windowClosed(final WindowEvent e) {
                                    super.windowClosed(e);
                                    selected = inputDialogController.getSelected();
                                    isClosed = true;
                                }
                            });
                            alertContentPanel.setScene(scene);
                            inputFrame.setVisible(true);
                        }
                    });

                }
            });

        }

        public Object getSelected(){
            return selected;
        }

        /**
         * Drops references to the inputs and the result; isClosed stays true.
         */
        public void clean(){
            parentFrame = null;
            bundle = null;
            headerMsg = null;
            label = null;
            values = null;
            selected = null;
        }

        public boolean isClosed() {
            return isClosed;
        }
    }

}
