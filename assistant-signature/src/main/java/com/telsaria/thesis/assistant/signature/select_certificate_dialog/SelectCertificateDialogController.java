/*
 * Drives the certificate-selection form, which is shown inside a Swing JFrame. The user either
 * picks a .pfx/.p12 name from a combo box listing one directory, or fills a read-only path field
 * through a Swing file chooser, and also enters a password. `result` stays null until a validated
 * OK, Cancel, or closing the window sets it, and another thread polls it through `isResult`. FXML
 * loading calls `initialize` to wire the buttons, and `init` must run next because the handlers
 * use the frame, preferences and directory it sets up. The last accepted path is kept in user
 * Preferences and preselected next time. Work hops between the JavaFX thread and the Swing thread,
 * depending on which toolkit owns the component.
 */
package com.telsaria.thesis.assistant.signature.select_certificate_dialog;

import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.assistant.utils.Messages;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class SelectCertificateDialogController implements Initializable {
    @FXML
    protected BorderPane mainPane;
    @FXML
    private HBox certsHbox;
    @FXML
    private TextField certificatePath;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Button cancelButton;
    @FXML
    private Button okButton;
    @FXML
    private Button selectCertButton;

    /**
     * Stays null in path-field mode; `init` creates it only when a usable directory was given.
     */
    private ComboBox<String> certificateComboBox = null;

    /**
     * Set by `init` and cleared by `closeJFrame`.
     */
    private JFrame jFrame;

    /**
     * Taken from the field on every OK press, even when validation then fails.
     */
    private String password;
    /**
     * Starts as the remembered path from preferences and is replaced on each OK press.
     */
    private File file;
    /**
     * Non-null only when the given path is an existing directory.
     */
    private File dir;

    private Preferences prefs;

    /**
     * Null means pending, true means OK and false means cancelled or closed; volatile because
     * another thread reads it.
     */
    private volatile Boolean result = null;

    private static final String PREFS_KEY = "keystoreFile";

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // In list mode the chosen name is resolved against `dir`, e.g. dir /home/u/certs
                // with "a.p12" gives /home/u/certs/a.p12; no selection gives null.
                if (certificateComboBox != null) {
                    file = certificateComboBox.getValue() == null ?
                            null :
                            new File(dir, certificateComboBox.getValue());
                } else {
                    // An empty field yields a File that does not exist, which the check below
                    // rejects.
                    file = new File(certificatePath.getText());
                }

                password = passwordField.getText();

                // On bad input the dialog stays open and `result` stays null, so the caller keeps
                // waiting.
                if (file == null || !file.exists() || file.isDirectory() || password == null || password.length() == 0) {
                    ComponentsHelper.showInfoCaption(Messages.get("selectCertDlg.inputError"), jFrame, Messages.getLocale());
                    return;
                }

                // Only a path that passed the check is remembered.
                prefs.put(PREFS_KEY, file.getAbsolutePath());

                // Set before disposal, so the window listener's null check leaves it as true.
                result = true;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        jFrame.dispose();
                    }
                });
            }
        });

        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                result = false;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        jFrame.dispose();
                    }
                });
            }
        });

        selectCertButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // The field is read on the JavaFX thread before the hop to the Swing thread.
                final String certFileName = certificatePath.getText();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JFileChooser fileChooser = new JFileChooser();
                        // The filter shows directories, so the user can navigate, plus .pfx/.p12
                        // files matched without regard to case.
                        fileChooser.addChoosableFileFilter(new FileFilter() {
                            @Override
                            public boolean accept(File f) {
                                if (f.isDirectory()) {
                                    return true;
                                }

                                String fileName = f.getName().toLowerCase();

                                return fileName.endsWith(".pfx") || fileName.endsWith(".p12");
                            }

                            @Override
                            public String getDescription() {
                                return Messages.get("selectCertDlg.fileFilterDescr");
                            }
                        });

                        // A blank or bare file name has no parent; JFileChooser then opens in its
                        // default directory.
                        File directory = new File(certFileName).getParentFile();
                        fileChooser.setCurrentDirectory(directory);

                        if (fileChooser.showOpenDialog(jFrame) == JFileChooser.APPROVE_OPTION) {
                            final String selectedCertFileName = fileChooser.getSelectedFile().getAbsolutePath();
                            // The chosen path is written back on the JavaFX thread.
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    certificatePath.setText(selectedCertFileName);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Only hides the frame; a second call throws because `jFrame` is already null.
     */
    public void closeJFrame() {
        jFrame.setVisible(false);
        jFrame = null;
    }

    public void init(JFrame jFrame, String path) {
        this.jFrame = jFrame;

        // Closing from the title bar counts as a cancel; both callbacks set `result` only while it
        // is still null, so an earlier OK or Cancel is kept.
        jFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                if (result == null) {
                    result = false;
                }
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (certificateComboBox != null) {
                            // Hides an open combo popup so it does not outlive the window.
                            certificateComboBox.hide();
                        }
                    }
                });
            }

            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                // Also covers a `dispose` that fires no closing event.
                if (result == null) {
                    result = false;
                }
            }
        });

        if (path != null) {
            dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) {
                dir = null;
            }
        }

        // Preferences are stored under the user node for this class's package.
        prefs = Preferences.userNodeForPackage(getClass());
        String keystoreFileName = prefs.get(PREFS_KEY, null);
        if (keystoreFileName != null) {
            file = new File(keystoreFileName);
            // A remembered path that no longer exists is dropped.
            if (!file.exists()) {
                file = null;
            }
        }

        if (dir != null) {
            // Swaps the path field and its button for a label plus the combo box.
            certsHbox.getChildren().removeAll(certsHbox.getChildren());
            certificateComboBox = new ComboBox<>();
            final List<String> values = fillFiles(certificateComboBox);
            // A click opens the helper's popup list with the same file names.
            certificateComboBox.setOnMouseClicked(new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    ComponentsHelper.showMacPopupList(certificateComboBox, values, jFrame, true);
                }
            });
            // Width is 485 on Windows and 490 elsewhere, before scaling.
            int width = (int) ScalerHelper.scale(OSValidator.isWindows() ? 485 : 490);
            certificateComboBox.setPrefWidth(width);
            certificateComboBox.setMaxWidth(width);
            certificateComboBox.setMinWidth(width);
            VBox vbox = new VBox();
            vbox.getChildren().add(new Label(Messages.get("selectCertDlg.selLab")));
            vbox.getChildren().add(certificateComboBox);
            vbox.setPrefWidth(width);
            vbox.setMaxWidth(width);
            vbox.setMinWidth(width);
            vbox.setPrefHeight(70);
            vbox.setAlignment(Pos.CENTER_LEFT);
            certsHbox.getChildren().add(vbox);
        } else {
            // In path mode the remembered file is prefilled, and because the field is read-only
            // only the chooser can change it.
            if (file != null) {
                certificatePath.setText(file.getAbsolutePath());
            }
            certificatePath.setEditable(false);
        }
        ScalerHelper.scalePane(mainPane);
    }

    public File getFile() {
        return file;
    }

    public String getPassword() {
        return password;
    }

    private List<String> fillFiles(ComboBox<String> combo) {
        List<String> values = new ArrayList<>();
        // Lists one directory level, with the same case-insensitive extensions as the chooser.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".pfx") || name.toLowerCase().endsWith(".p12");
            }
        });
        // Starts from a fresh empty list before the names are added.
        combo.setItems(FXCollections.observableList(new ArrayList<String>()));
        // listFiles returns null if the directory cannot be read; the list then stays empty.
        if (files != null) for (File file : files) {
            combo.getItems().add(file.getName());
            values.add(file.getName());
        }
        // Preselects the remembered file only when its parent path equals `dir`, e.g.
        // /home/u/certs/a.p12 with dir /home/u/certs.
        if (file != null && file.getParentFile().equals(dir)) {
            combo.setValue(file.getName());
        }
        return values;
    }

    /**
     * Returns null while the dialog is still pending.
     */
    public Boolean isResult() {
        return result;
    }
}
