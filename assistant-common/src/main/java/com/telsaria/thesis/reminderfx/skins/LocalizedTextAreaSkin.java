/*
 * Gives a TextArea a context menu whose labels come from the JavaFX controls resource bundle in
 * the locale chosen by TemporalSettingsTool. If the control has no menu, the instance initializer
 * attaches one, and an event filter refills it through populateContextMenu on each request. Each
 * item runs callAction, which maps its action name to a TextInputControl method. On macOS with
 * always-on-top set, locally or in the server configuration, the JavaFX menu is shrunk and kept
 * open while a Swing JPopupMenu copied from it appears at the pointer. Work passes between the two
 * UI threads through Platform.runLater and SwingUtilities.invokeLater.
 */
package com.telsaria.thesis.reminderfx.skins;

import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.assistant.utils.JavaVersionHelper;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminderfx.listeners.WeeknessActionListener;
import com.telsaria.thesis.reminderfx.utils.TemporalSettingsTool;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;
import com.sun.javafx.PlatformUtil;
import javafx.scene.control.skin.TextAreaSkin;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LocalizedTextAreaSkin extends TextAreaSkin {

    private static Logger log = LogManager.getLogger(LocalizedTextFieldSkin.class);

    public LocalizedTextAreaSkin(TextArea textField) {
        super(textField);
    }

    /**
     * Keeps its action name so that both the JavaFX item and the Swing copy built in
     * createJMenuItem can replay it through callAction.
     */
    class ContextMenuItem extends MenuItem {
        private String action;

        ContextMenuItem(String action) {
            // The key is TextInputControl.menu. plus the action, so Copy looks up
            // TextInputControl.menu.Copy. A missing key makes getString throw
            // MissingResourceException, which fails the skin's construction.
            super(ResourceBundle.getBundle("com.sun.javafx.scene.control.skin.resources.controls",
                    new Locale(TemporalSettingsTool.getCurrentOrDefaultLocale()), new UTF8Control()).getString("TextInputControl.menu." + action));
            setOnAction(new EventHandler<javafx.event.ActionEvent>() {
                @Override
                public void handle(javafx.event.ActionEvent e) {
                    callAction(action);
                }
            });
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    /**
     * These initializers and the block below run after super(textField) returns, in textual order,
     * so getSkinnable() is set and the items exist before the menu is attached.
     */
    final MenuItem undoMI = new ContextMenuItem("Undo");
    final MenuItem redoMI = new ContextMenuItem("Redo");
    final MenuItem cutMI = new ContextMenuItem("Cut");
    final MenuItem copyMI = new ContextMenuItem("Copy");
    final MenuItem pasteMI = new ContextMenuItem("Paste");
    final MenuItem deleteMI = new ContextMenuItem("DeleteSelection");
    final MenuItem selectWordMI = new ContextMenuItem("SelectWord");
    final MenuItem selectAllMI = new ContextMenuItem("SelectAll");
    final MenuItem separatorMI = new SeparatorMenuItem();

    {
        // JavaFX 9+ no longer asks the skin to fill the menu its behavior shows: the localized menu
        // becomes the control's own, filled just before the control shows it.
        if (getSkinnable().getContextMenu() == null) {
            // A menu the control already has is left untouched, so the localized items appear only
            // on controls without one.
            final ContextMenu contextMenu = new ContextMenu();
            getSkinnable().setContextMenu(contextMenu);
            getSkinnable().addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, new EventHandler<ContextMenuEvent>() {
                @Override
                public void handle(ContextMenuEvent event) {
                    populateContextMenu(contextMenu);
                }
            });
        }
    }

    /**
     * JavaFX 9+ behaviors have no callAction(String); the same actions through the control.
     */
    private void callAction(String action) {
        // Names not listed do nothing. SelectWord first moves the caret back to a word start, then
        // selects forward: on Windows to the start of the next word, taking in the space after it,
        // and elsewhere to the end of the word.
        TextInputControl control = getSkinnable();
        switch (action) {
            case "Undo": control.undo(); break;
            case "Redo": control.redo(); break;
            case "Cut": control.cut(); break;
            case "Copy": control.copy(); break;
            case "Paste": control.paste(); break;
            case "DeleteSelection": control.deleteText(control.getSelection()); break;
            case "SelectWord":
                control.previousWord();
                if (PlatformUtil.isWindows()) {
                    control.selectNextWord();
                } else {
                    control.selectEndOfNextWord();
                }
                break;
            case "SelectAll": control.selectAll(); break;
        }
    }

    /**
     * Read once when the skin is created, so later changes to the setting are not seen here.
     */
    private final boolean isAlwaysOnTop = TemporalSettingsTool.getCurrentOrDefaultAlwaysOnTop();

    public void populateContextMenu(final ContextMenu contextMenu) {
        // FIXME: Scene.getWindow() can potentially be null.

        final TextInputControl textInputControl = (TextInputControl) getSkinnable();

        // Replaces the window's onHidden handler on each request, so the menu goes away with the
        // window even when auto-hide is off.
        textInputControl.getScene().getWindow().setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent windowEvent) {
                contextMenu.hide();
            }
        });

        final boolean editable = textInputControl.isEditable();
        final boolean hasText = textInputControl.getLength() > 0;
        final boolean hasSelection = textInputControl.getSelection().getLength() > 0;
        // True when maskText returns anything other than the very string passed in; Cut and Copy
        // are then withheld or disabled.
        final boolean maskText = maskText("A") != "A";
        final ObservableList<MenuItem> items = contextMenu.getItems();

        // Example: an editable area with text, no selection and a string on the clipboard shows
        // Paste, Select Word and Select All.
        if (PlatformUtil.isEmbedded()) {
            // remove all items from menu. We will populate it from scratch
            items.clear();
            if (!maskText && hasSelection) {
                if (editable) {
                    items.add(cutMI);
                }
                items.add(copyMI);
            }

            if (editable && Clipboard.getSystemClipboard().hasString()) {
                items.add(pasteMI);
            }

            if (hasText) {
                if (!hasSelection) {
                    items.add(selectWordMI);
                }
                items.add(selectAllMI);
            }

            selectWordMI.getProperties().put("refreshMenu", Boolean.TRUE);
            selectAllMI.getProperties().put("refreshMenu", Boolean.TRUE);
        } else {
            if (editable) {
                // The desktop list is fixed, and only the disabled flags below change between
                // requests.
                items.setAll(undoMI, redoMI, cutMI, copyMI, pasteMI, deleteMI, separatorMI, selectAllMI);
            } else {
                items.setAll(copyMI, separatorMI, selectAllMI);
            }
            // undo/redo availability is looked up reflectively, the API differs between Java versions
            try {
                if(!JavaVersionHelper.isJavaVersion8AndLess8_40()) {
                    // If the call throws, Undo and Redo keep their previous disabled state, and
                    // the items below are still updated because the catch is local.
                    undoMI.setDisable(!(Boolean) textInputControl.getClass().getMethod("isUndoable").invoke(textInputControl));
                    redoMI.setDisable(!(Boolean) textInputControl.getClass().getMethod("isRedoable").invoke(textInputControl));
                } else {
                    // JavaFX 9+: the behavior's canUndo/canRedo are the control's isUndoable/isRedoable
                    undoMI.setDisable(!textInputControl.isUndoable());
                    redoMI.setDisable(!textInputControl.isRedoable());
                }
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
            }

            cutMI.setDisable(maskText || !hasSelection);
            copyMI.setDisable(maskText || !hasSelection);
            pasteMI.setDisable(!Clipboard.getSystemClipboard().hasString());
            deleteMI.setDisable(!hasSelection);
        }

        // On other systems the client is never fetched; if it can't be built, only the local
        // always-on-top setting decides.
        final ReminderWSClient reminderWSClient = OSValidator.isMac() ? getReminderWSClient() : null;
        if (OSValidator.isMac() && ((reminderWSClient != null && reminderWSClient.getReminderConfig().isAlwaysOnTop())
                || isAlwaysOnTop)) {
            // With auto-hide off, the menu stays up until the Swing dialog loses focus or the
            // window is hidden.
            contextMenu.setAutoHide(false);
            contextMenu.setMaxSize(0, 0);
            // The thread only posts to the JavaFX thread, so showHackMenu runs after this request
            // has been handled and the items above are set.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            showHackMenu(contextMenu);
                        }
                    });
                }
            });
            t.start();
        }
    }

    /**
     * The lock covers only the posting of the Swing work, not the popup itself. The helper dialog
     * is shown first and becomes the popup's invoker.
     */
    private synchronized void showHackMenu(final ContextMenu contextMenu) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final JPopupMenu popup = new JPopupMenu();

                final JDialog t = ComponentsHelper.getJDialogForPopupMenu(null);
                t.setVisible(true);

                t.addWindowListener(new WindowAdapter() {
                    // On its first deactivation the dialog hides the JavaFX menu, returns focus to
                    // the text area and its window, detaches the popup and strips each item's
                    // first listener, then removes this listener, so it runs once per popup.
                    @Override
                    public void windowDeactivated(java.awt.event.WindowEvent e) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                contextMenu.hide();
                                getSkinnable().requestFocus();
                                getSkinnable().getScene().getWindow().requestFocus();
                            }
                        });
                        popup.setInvoker(null);

                        for (Component menuItem : popup.getComponents()) {
                            if (menuItem instanceof JMenuItem && ((JMenuItem) menuItem).getActionListeners().length > 0) {
                                ((JMenuItem) menuItem).removeActionListener(((JMenuItem) menuItem).getActionListeners()[0]);
                            }
                        }

                        JDialog jDialog = ((JDialog) e.getSource());
                        jDialog.removeWindowListener(this);
                        jDialog.setVisible(false);
                    }
                });

                popup.setAlignmentX(Component.LEFT_ALIGNMENT);

                // Items are copied in menu order, and the popup opens at the pointer's screen
                // position.
                for (MenuItem item : contextMenu.getItems()) {
                    if (item instanceof SeparatorMenuItem) {
                        popup.addSeparator();
                    } else {
                        popup.add(createJMenuItem(item));
                    }
                }
                popup.setLocation(MouseInfo.getPointerInfo().getLocation());
                popup.setInvoker(t);
                popup.setVisible(true);
            }
        });
    }

    /**
     * The enabled state is copied once, when the popup is built.
     */
    private JMenuItem createJMenuItem(final MenuItem item) {
        JMenuItem menuItem = new JMenuItem(item.getText());
        menuItem.setName(item.getText());

        menuItem.addActionListener(new WeeknessActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                super.actionPerformed(actionEvent);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Every non-separator item that populateContextMenu adds is a
                        // ContextMenuItem, so this cast holds.
                        callAction(((ContextMenuItem)item).getAction());
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                ComponentsHelper.getJDialogForPopupMenu(null).transferFocusBackward();
                            }
                        });
                    }
                });
            }
        });

        menuItem.setAlignmentX(Component.LEFT_ALIGNMENT);
        menuItem.setEnabled(!item.isDisable());
        return menuItem;
    }

    /**
     * Protected so a subclass can supply the client; returns null after logging when the singleton
     * cannot be built.
     */
    protected ReminderWSClient getReminderWSClient() {
        try {
            return ReminderWSClient.getInstance();
        } catch (MalformedURLException | URISyntaxException e) {
            log.debug(e.getMessage(), e);
            return null;
        }
    }
}
