/*
 * Skins a JavaFX TextField so that its right-click menu carries labels looked up for the app's
 * locale, and on macOS, when always-on-top is active, swaps that menu for a Swing popup. An
 * instance initializer gives the control its own ContextMenu when it has none, plus a
 * CONTEXT_MENU_REQUESTED filter that calls populateContextMenu just before each showing.
 * populateContextMenu picks and enables items from the control's state, and each item's action
 * name is sent through callAction to the control's own editing methods. On the macOS path an
 * onShowing handler hides the JavaFX menu, and showHackMenu rebuilds the same items as JMenuItems
 * through createJMenuItem, passing work between the FX and Swing threads.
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
import com.sun.javafx.scene.control.behavior.TextFieldBehavior;
import javafx.scene.control.skin.TextFieldSkin;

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
import javafx.scene.control.TextField;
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

public class LocalizedTextFieldSkin extends TextFieldSkin {

    private static Logger log = LogManager.getLogger(LocalizedTextFieldSkin.class);

    public LocalizedTextFieldSkin(final TextField pTextField) {
        super(pTextField);
    }

    /**
     * The behavior argument is ignored, so both constructors build the same skin.
     */
    public LocalizedTextFieldSkin(final TextField pTextField, final TextFieldBehavior pBehavior) {
        // JavaFX 9+ skins create their own behavior.
        super(pTextField);
    }

    /**
     * Menu item whose label is the key "TextInputControl.menu." plus the action name, looked up in
     * the JavaFX controls bundle for the locale from TemporalSettingsTool and read through
     * UTF8Control; callAction switches on that same action name.
     */
    class ContextMenuItem extends MenuItem {

        private String action;

        ContextMenuItem(String action) {
            // getString throws MissingResourceException for an absent key, and because the items
            // are field initializers, that would abort building the skin.
            super(ResourceBundle.getBundle("com.sun.javafx.scene.control.skin.resources.controls",
                    new Locale(TemporalSettingsTool.getCurrentOrDefaultLocale()), new UTF8Control()).getString("TextInputControl.menu." + action));

            setOnAction(new EventHandler<javafx.event.ActionEvent>() {
                @Override
                public void handle(final javafx.event.ActionEvent e) {
                    // This resolves to the constructor parameter, not the field, so setting the
                    // field afterwards does not change what the handler sends.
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
     * One instance of each item exists per skin and is reused on every showing;
     * populateContextMenu only chooses, orders and enables them. These initializers run before the
     * block below, so the items exist by the time a menu request arrives.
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
            // The instance initializer runs after super(pTextField), so getSkinnable() is already
            // set here. A context menu set on the control beforehand is kept, and this skin never
            // fills it.
            final ContextMenu contextMenu = new ContextMenu();
            getSkinnable().setContextMenu(contextMenu);
            // An event filter runs before the control's own handlers show the menu, so the items
            // are refreshed on every request.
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
        // Action names not listed in the switch fall through and do nothing.
        TextInputControl control = getSkinnable();
        switch (action) {
            case "Undo": control.undo(); break;
            case "Redo": control.redo(); break;
            case "Cut": control.cut(); break;
            case "Copy": control.copy(); break;
            case "Paste": control.paste(); break;
            case "DeleteSelection": control.deleteText(control.getSelection()); break;
            case "SelectWord":
                // Moves the caret to the start of the current word and then extends the selection:
                // on Windows to the start of the following word, elsewhere only to the end of the
                // word.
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

    private final boolean isAlwaysOnTop;

    {
        // Read once when the skin is built, so later changes to the setting do not reach an
        // existing skin.
        isAlwaysOnTop = TemporalSettingsTool.getCurrentOrDefaultAlwaysOnTop();
    }

    @SuppressWarnings("unchecked")
    public void populateContextMenu(final ContextMenu contextMenu) {
        final TextInputControl textInputControl = getSkinnable();
        // Overwrites any onHidden handler on the owning window each time, so the menu closes with
        // its window; the control must already be in a scene that has a window.
        textInputControl.getScene().getWindow().setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent windowEvent) {
                contextMenu.hide();
            }
        });
        boolean editable = textInputControl.isEditable();
        boolean hasText = textInputControl.getLength() > 0;
        boolean hasSelection = textInputControl.getSelection().getLength() > 0;
        // maskText returns its argument unchanged unless a subclass masks it, and a masked result
        // disables cut and copy (embedded: omits them).
        boolean maskText = maskText("A") != "A";
        ObservableList<MenuItem> items = contextMenu.getItems();
        // The embedded path rebuilds the list with only the applicable items, instead of showing
        // disabled ones.
        if (PlatformUtil.isEmbedded()) {
            items.clear();
            // if not password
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
            selectWordMI.getProperties().put("refreshMenu", true);
            selectAllMI.getProperties().put("refreshMenu", true);
        } else {
            // The desktop path uses fixed lists and disables items rather than removing them; a
            // read-only field gets only copy and select-all.
            if (editable) {
                items.setAll(undoMI, redoMI, cutMI, copyMI, pasteMI,
                        deleteMI, separatorMI, selectAllMI);
            } else {
                items.setAll(copyMI, separatorMI, selectAllMI);
            }
            try {
                // Both branches ask isUndoable and isRedoable, the first through reflection. Any
                // failure is only logged at debug level and leaves undo and redo in their previous
                // disabled state.
                if (!JavaVersionHelper.isJavaVersion8AndLess8_40()) {
                    undoMI.setDisable(!((Boolean) textInputControl.getClass().getMethod("isUndoable").invoke(textInputControl)));
                    redoMI.setDisable(!((Boolean) textInputControl.getClass().getMethod("isRedoable").invoke(textInputControl)));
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
            // Paste depends only on the clipboard holding a string; in a read-only field it is not
            // in the list anyway.
            pasteMI.setDisable(!Clipboard.getSystemClipboard().hasString());
            deleteMI.setDisable(!hasSelection);
        }
        // Always-on-top may come from the server config or the local setting. Without a
        // client only the local setting applies.
        final ReminderWSClient reminderWSClient = OSValidator.isMac() ? getReminderWSClient() : null;
        if (OSValidator.isMac() && ((reminderWSClient != null && reminderWSClient.getReminderConfig().isAlwaysOnTop()) || isAlwaysOnTop)) {
            // With auto-hide off, the menu is closed by the onShowing handler below or by the
            // window's onHidden handler.
            contextMenu.setAutoHide(false);
            // The handler is installed only once, and later calls reuse it.
            if (contextMenu.getOnShowing() == null) {
                contextMenu.setOnShowing(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent windowEvent) {
                        // The thread does nothing but post back to the FX thread, so hide and
                        // showHackMenu run after the current showing event has finished instead of
                        // inside it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        contextMenu.hide();
                                        showHackMenu(contextMenu);
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
        }
    }

    // Replaces the JavaFX context menu with an equivalent Swing popup menu
    private synchronized void showHackMenu(final ContextMenu contextMenu) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final JPopupMenu popup = new JPopupMenu();
                // The dialog from ComponentsHelper acts as the popup's invoker, and its
                // deactivation is what closes the popup.
                JDialog t = ComponentsHelper.getJDialogForPopupMenu(null);
                t.setVisible(true);
                t.addWindowListener(new WindowAdapter() {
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
                        for (Component component : popup.getComponents()) {
                            if (component instanceof JMenuItem && ((JMenuItem) component).getActionListeners().length > 0) {
                                ((JMenuItem) component).removeActionListener(((JMenuItem) component).getActionListeners()[0]);
                            }
                        }
                        JDialog jDialog = ((JDialog) (e.getSource()));
                        jDialog.removeWindowListener(this);
                        jDialog.setVisible(false);
                    }
                });

                popup.setAlignmentX(0f);
                // Order and separators carry over one to one; each non-separator item goes through
                // createJMenuItem.
                for (MenuItem item : contextMenu.getItems()) {
                    if (item instanceof SeparatorMenuItem) {
                        popup.addSeparator();
                        continue;
                    }
                    popup.add(createJMenuItem(item));
                }
                // The popup opens at the current mouse pointer position.
                popup.setLocation(MouseInfo.getPointerInfo().getLocation());
                popup.setInvoker(t);
                popup.setVisible(true);
            }
        });
    }

    /**
     * Every item passed in must be a ContextMenuItem, because the click handler casts it in order
     * to read its action.
     */
    private JMenuItem createJMenuItem(MenuItem item) {
        JMenuItem menuItem = new JMenuItem(item.getText());
        menuItem.setName(item.getText());
        menuItem.addActionListener(new WeeknessActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
                // The click arrives on the Swing thread; the action runs on the FX thread, and
                // focus is then moved back on the Swing thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        callAction(((ContextMenuItem) item).getAction());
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
        menuItem.setAlignmentX(0f);
        // The enabled state is a snapshot taken when the item is built from the FX item's disable
        // flag.
        menuItem.setEnabled(!item.isDisable());
        return menuItem;
    }

    /**
     * Protected and overridable; returns null and logs at debug level when the client cannot be
     * created because of a bad URL or URI.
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
