/*
 * Runs a scanning window whose JavaFX content sits in a Swing JFrame held by the ScanningManager
 * singleton, which also holds the scan session and document fields. Add starts a scan through the
 * manager; a worker thread waits for the scan to end, then appends the new pages on the FX thread
 * and draws numbered thumbnails. Each thumbnail box is mapped to its page so a clicked box can be
 * removed. Send copies the page list and builds the document on the Swing thread. Closing the
 * frame removes the shutdown hook, deletes temp files, cancels any open session and resets the
 * manager's fields, so work keeps moving between the FX application thread and the Swing event
 * thread.
 */
package com.telsaria.thesis.assistant.scanning.javafx_components.scanning;

import com.telsaria.thesis.assistant.scanning.Messages;
import com.telsaria.thesis.assistant.scanning.objects.IdValue;
import com.telsaria.thesis.assistant.scanning.objects.PageDescriptor;
import com.telsaria.thesis.assistant.scanning.utils.ScanningManager;
import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.windows.alterDialog.Command;
import com.telsaria.thesis.reminderfx.windows.common.BaseController;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ScanningController extends BaseController implements Initializable
{
    private static Logger log = LogManager.getLogger(ScanningController.class);

    /**
     * Maximum name length; the name text listener truncates to it.
     */
    private static final int nameLength = 251;
    /**
     * Maximum comment length, enforced both by the comment listener and again by validateFields.
     */
    private static final int commentLength = 1000;

    @FXML
    protected BorderPane mainPane;
    @FXML
    private ImageView progressBar;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private Button addButton;
    @FXML
    private Button removeButton;
    @FXML
    private Button sendButton;
    @FXML
    private Button cancelButton;
    @FXML
    private TextField nameTextField;
    @FXML
    private ComboBox typeComboBox;
    @FXML
    private TextArea commentTextArea;
    @FXML
    private GridPane topGrid;
    @FXML
    private FlowPane previews;

    /**
     * Pages scanned in this window, in order. Thumbnail numbers follow this order, and a copy of
     * it goes to buildDocument.
     */
    private List<PageDescriptor> pageDescriptors;
    /**
     * Maps each thumbnail box on screen to its page. It is emptied by clearPreviews and refilled
     * by showPreviews, so its keys are only the boxes currently shown.
     */
    private Map<VBox, PageDescriptor> pageDescriptorsMap;
    /**
     * Last clicked thumbnail. After a Remove redraw it still points to a box no longer in the map,
     * so the next lookup yields null until another box is clicked.
     */
    private VBox selectedVBox;
    /**
     * Registered as a JVM shutdown hook in initialize and unregistered in postClose. If the JVM
     * exits while the window is open, it cancels a session that has a non-null id.
     */
    private Thread shutdownThread;

    private ScanningManager scanningManager = ScanningManager.getInstance();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle)
    {
        shutdownThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (scanningManager.getSessionId() != null)
                    scanningManager.sendCancelCommand();
            }
        });
        // The animated image is loaded from the classpath and stays hidden until
        // setProgressBarVisible(true).
        progressBar.setImage(new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/progressBar.gif")));
        progressBar.setVisible(false);
        previews.setPadding(new Insets(5, 0, 0, 5));
        previews.setHgap(5);
        previews.setVgap(5);
        List<IdValue> attachmentTypes = scanningManager.getAttachmentTypes();
        typeComboBox.setItems(FXCollections.observableList(attachmentTypes));
        typeComboBox.setValue(scanningManager.getDefaultAttachmentType());
        typeComboBox.setOnMouseClicked(new EventHandler<Event>()
        {
            @Override
            public void handle(Event event)
            {
                scanningManager.getAttachmentTypes();
                // Clicking the combo opens the helper's popup list of attachment types, anchored
                // to the manager's current frame.
                ComponentsHelper.showMacPopupList(typeComboBox, scanningManager.getAttachmentTypes(), scanningManager.getCurrentJFrame(), true);
            }
        });
        pageDescriptors = new ArrayList<PageDescriptor>();
        pageDescriptorsMap = new HashMap<VBox, PageDescriptor>();
        addButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Clicks are ignored while a scan runs, so two scans never overlap from this
                // button.
                if (!scanningManager.getScanRunning()){
                    scanningManager.doScan(ScanningController.this);
                    // This wait runs on the FX thread. The remaining wait for the scan to finish
                    // is done by the worker below, so the UI is not blocked for the whole scan.
                    scanningManager.sleepWhileScanNotRunning();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            scanningManager.sleepWhileScanRunning();
                            final List<PageDescriptor> pages = scanningManager.getPageDescriptors();
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    // The first new page number is taken before addAll. With 3
                                    // pages already, i is 4 and the new thumbnails are labelled 4,
                                    // 5, and so on. This block runs on the FX thread, so the list
                                    // and the nodes change only there.
                                    final int i = pageDescriptors.size() + 1;
                                    pageDescriptors.addAll(pages);
                                    showPreviews(pages, i);
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        removeButton.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                // With no selection, or a stale one, the descriptor is null. Nothing is deleted,
                // but the previews are still redrawn.
                PageDescriptor pageDescriptor = pageDescriptorsMap.get(selectedVBox);
                if (pageDescriptor != null)
                {
                    pageDescriptors.remove(pageDescriptor);
                    // Removing a page also deletes its full image and its preview from disk.
                    if (pageDescriptor.getImageFile().exists())
                        pageDescriptor.getImageFile().delete();
                    if (pageDescriptor.getPreviewFile().exists())
                        pageDescriptor.getPreviewFile().delete();
                }
                // The whole strip is rebuilt from 1, so labels renumber. Removing page 2 of 4
                // makes the old page 3 show as 2.
                clearPreviews();
                showPreviews(pageDescriptors, 1);
            }
        });
        sendButton.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                // On failure, validateFields has already shown an error caption and nothing is
                // sent.
                if (validateFields() )
                    SwingUtilities.invokeLater(new Runnable() {
                        // Snapshot taken when the Runnable is created on the FX thread, so Add or
                        // Remove clicks after Send do not change the pages passed to
                        // buildDocument.
                        private final List<PageDescriptor> pages = new ArrayList<PageDescriptor>(pageDescriptors);
                        @Override
                        public void run() {
                            scanningManager.setNameDoc(nameTextField.getText());
                            scanningManager.setComment(commentTextArea.getText());
                            scanningManager.setUuidType(((IdValue) typeComboBox.getValue()).getUuid());
                            boolean result = scanningManager.buildDocument(pages);
                            // The frame is disposed and the manager reset only when the build
                            // succeeds. On false the window stays open with its pages kept.
                            if (result) {
                                scanningManager.getCurrentJFrame().dispose();
                                clearScanningManagerFields();
                            }
                        }
                    });
            }
        });
        cancelButton.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent actionEvent)
            {
                SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // With pages present, a warning dialog is shown and its Command disposes the
                    // frame only when executed. With an empty list the frame is disposed at once.
                    if (pageDescriptors.size() > 0)
                        ComponentsHelper.showDialog(0, Messages.get("hasUnsavedImages"), "windowHeaderWarning", scanningManager.getCurrentJFrame(), scanningManager.getLocale(), new Command() {
                            @Override
                            public void execute() {
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scanningManager.getCurrentJFrame().dispose();
                                    }
                                });
                            }
                        }, null);
                    else
                        scanningManager.getCurrentJFrame().dispose();
                }
            });
            }
        });
        // The listener is attached on the Swing event thread because the frame is a Swing JFrame.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
            scanningManager.getCurrentJFrame().addWindowListener(
                    new WindowAdapter()
                    {
                        @Override
                        public void windowClosed(WindowEvent e)
                        {
                            // Both windowClosed and windowClosing call postClose, so it can run
                            // twice for one window. A second removeShutdownHook just returns
                            // false, and file deletion checks exists() first.
                            super.windowClosed(e);
                            postClose();
                        }
                        @Override
                        public void windowClosing(WindowEvent e)
                        {
                            super.windowClosing(e);
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    // Closes any open combo popup on the FX thread so it does not
                                    // outlive the window.
                                    typeComboBox.hide();
                                }
                            });
                            postClose();
                        }
                    }
                    );
            }
        });

        // Pairs with the removal in postClose. Until then, JVM exit cancels the open session.
        Runtime.getRuntime().addShutdownHook(shutdownThread);
        commentTextArea.setWrapText(true);
        nameTextField.textProperty().addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue)
            {
                // Strips % ; # ? : * > < / | \ and " from the name; for example, "a/b:c" becomes
                // "abc". Calling setText fires this listener again with the cleaned value.
                nameTextField.setText(newValue.replaceAll("[\\%\\;\\#\\?\\:\\*\\>\\<\\/\\|\\\\\"]", ""));
                // Longer input is cut to the first 251 characters.
                if (newValue.length() > nameLength)
                    nameTextField.setText(newValue.substring(0, nameLength));
            }
        });
        commentTextArea.textProperty().addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue)
            {
                // A pasted comment of 1200 characters is cut to its first 1000.
                if (newValue.length() > commentLength)
                    commentTextArea.setText(newValue.substring(0, commentLength));
            }
        });

        nameTextField.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent keyEvent)
            {
                // A typed '|' is consumed before it reaches the field, in addition to being
                // stripped by the text listener.
                if ("|".contains(keyEvent.getCharacter()))
                    keyEvent.consume();
            }
        });
        // In stream mode the name, type and comment grid is hidden and collapsed, and the
        // thumbnail area takes the space. validateFields then skips the name requirement.
        if (scanningManager.isStream())
        {
            topGrid.setVisible(false);
            topGrid.setPrefHeight(0);
            scrollPane.setPrefHeight(500);
        }
        // Scaling runs last, after every size set above.
        ScalerHelper.scalePane(mainPane);
    }

    protected void clearPreviews()
    {
        // Clears only the thumbnails and the box-to-page map; pageDescriptors and files on disk
        // are untouched.
        previews.getChildren().removeAll(previews.getChildren());
        previews.getChildren().clear();
        pageDescriptorsMap.clear();
    }

    /**
     * Adds one thumbnail box per page, labelled from startIndex upward, and records each box in
     * pageDescriptorsMap so selection and Remove can find its page.
     */
    protected void showPreviews(List<PageDescriptor> pages, int startIndex)
    {
        int i = startIndex;
        for (PageDescriptor pageDescriptor : pages)
        {
            Image image = new Image("file:///" + pageDescriptor.getPreviewFile().getAbsolutePath().replaceAll("\\\\", "/").replaceAll(" ", "%20"));
            ImageView imageView = new ImageView();
            imageView.setImage(image);
            // Thumbnails are fitted to 110 by 150, scaled by ScalerHelper.
            imageView.setFitHeight(ScalerHelper.scale(150.0));
            imageView.setFitWidth(ScalerHelper.scale(110.0));
            VBox vbox = new VBox();
            vbox.getStyleClass().add("unselectedVbox");
            vbox.setFocusTraversable(true);
            vbox.setOnMouseClicked(new EventHandler<MouseEvent>()
            {
                @Override
                public void handle(MouseEvent mouseEvent)
                {
                    // Moves the selection style from the previous box to the clicked one, so only
                    // one box carries selectedVbox at a time.
                    if (selectedVBox != null){
                        selectedVBox.getStyleClass().remove("selectedVbox");
                        selectedVBox.getStyleClass().add("unselectedVbox");
                    }
                    selectedVBox = (VBox) mouseEvent.getSource();
                    selectedVBox.getStyleClass().remove("unselectedVbox");
                    selectedVBox.getStyleClass().add("selectedVbox");
                }
            });
            vbox.getChildren().add(new Label("" + i));
            vbox.getChildren().add(imageView);
            vbox.setAlignment(Pos.TOP_CENTER);
            previews.getChildren().add(vbox);
            pageDescriptorsMap.put(vbox, pageDescriptor);
            i++;
        }
    }

    /**
     * Deletes the image and preview files of every page in the list. closeMorena sits in finally,
     * so it runs even if a deletion throws.
     */
    protected void clearTempFiles()
    {
        try
        {
            boolean deleteFailed = false;
            for (PageDescriptor descriptor : pageDescriptors)
            {
                if (descriptor.getImageFile().exists())
                    deleteFailed = !descriptor.getImageFile().delete();
                if (descriptor.getPreviewFile().exists())
                    deleteFailed = deleteFailed || !descriptor.getPreviewFile().delete();
            }
        }
        finally {
            scanningManager.closeMorena();
        }
    }

    /**
     * Resets the shared ScanningManager so the next window starts from empty state, including
     * clearing its current frame and selected devices.
     */
    protected void clearScanningManagerFields()
    {
        scanningManager.setNameDoc(null);
        scanningManager.setComment(null);
        scanningManager.setUuidType(null);
        scanningManager.setCurrentJFrame(null);
        scanningManager.clearMainFields();
        scanningManager.setTypeSource(null);
        scanningManager.setMode(null);
        scanningManager.setResolution(null);
        scanningManager.setSrcMode(false);
        scanningManager.clearSelectedDevices();
    }

    /**
     * Cleanup order on close: unregister the hook, queue clearing of the previews on the FX
     * thread, delete temp files, cancel an open session, then reset the manager fields.
     */
    private void postClose()
    {
        Runtime.getRuntime().removeShutdownHook(shutdownThread);
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                clearPreviews();
            }
        });
        clearTempFiles();
        if (scanningManager.getSessionId() != null)
            scanningManager.sendCancelCommand();
        clearScanningManagerFields();
    }

    private boolean validateFields()
    {
        // Checks run in order and stop at the first failure after showing its caption. The comment
        // limit is checked first, then the required name outside stream mode.
        if (commentTextArea.getText() != null && commentTextArea.getText().length() > commentLength)
        {
            ComponentsHelper.showErrorCaption(Messages.get("commentLengthValidationFailed"), scanningManager.getCurrentJFrame(), scanningManager.getLocale());
            return false;
        }
        if (!scanningManager.isStream() && StringUtils.isEmpty(nameTextField.getText()))
        {
            ComponentsHelper.showErrorCaption(Messages.get("attachmentNameIsRequired"), scanningManager.getCurrentJFrame(), scanningManager.getLocale());
            return false;
        }
        return true;
    }

    /**
     * Shows or hides the animated progress image.
     */
    public void setProgressBarVisible(boolean value)
    {
        progressBar.setVisible(value);
    }

    /**
     * Disables every input and button together, for example while a scan is in progress.
     */
    public void blockUI()
    {
        setFieldsEnabled(false);
    }

    public void unblockUI()
    {
        setFieldsEnabled(true);
    }

    /**
     * Applies one flag to the seven input controls and buttons; the thumbnails and the progress
     * image are not affected.
     */
    protected void setFieldsEnabled(boolean enabled)
    {
        nameTextField.setDisable(!enabled);
        typeComboBox.setDisable(!enabled);
        commentTextArea.setDisable(!enabled);
        sendButton.setDisable(!enabled);
        cancelButton.setDisable(!enabled);
        addButton.setDisable(!enabled);
        removeButton.setDisable(!enabled);
    }

}
