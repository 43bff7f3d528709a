/*
 * Shows notification cards in a JavaFX table hosted in a Swing JFrame, with a status area for each
 * configured server, a refresh button and a main context menu for opening server URLs and creating
 * cards. initialize wires the cell factories, resize handling, mouse and key handlers and a
 * repeating sync Timeline. loadInfoAll, updateNewVersionAndCardTypes and the "load more" row do
 * their network work on background threads, then return to the FX thread, where updateUI rebuilds
 * the table items, status links and trailing row from WriterController's shared state. The
 * updateSpinner node in mainInfoHbox also serves as a busy flag: later loads poll until it is gone
 * before they start. setItFrame must be given the hosting frame so that closing it tears down
 * handlers, bindings and the table.
 */
package com.telsaria.thesis.reminderfx.windows.newNotifications;

import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminder.forNewReminder.ServerInfo;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminder.ws.generated.AllowCardType;
import com.telsaria.thesis.reminderfx.ApplicationStarter;
import com.telsaria.thesis.reminderfx.buttons.CardInfoCell;
import com.telsaria.thesis.reminderfx.buttons.DateInfoCell;
import com.telsaria.thesis.reminderfx.buttons.DetailButtonCell;
import com.telsaria.thesis.reminderfx.buttons.RemoveButtonCell;
import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.listeners.WeeknessActionListener;
import com.telsaria.thesis.reminderfx.tray.ReminderTrayIcon;
import com.telsaria.thesis.reminderfx.tray.TrayController;
import com.telsaria.thesis.reminderfx.utils.CardComparator;
import com.telsaria.thesis.reminderfx.utils.ElementCreator;
import com.telsaria.thesis.reminderfx.utils.FormatterHelper;
import com.telsaria.thesis.reminderfx.utils.ReminderConstants;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.SwingComponentHelper;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;
import com.telsaria.thesis.reminderfx.utils.WindowHelper;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.telsaria.thesis.reminderfx.windows.common.BaseController;
import com.sun.javafx.scene.control.behavior.TableCellBehavior;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * FXML injects the annotated fields before initialize runs. The scene field and removeScene come
 * from BaseController: Escape is forwarded to the scene's key handler, and removeScene is the last
 * step of teardown.
 */
public class Controller extends BaseController implements Initializable {

    /**
     * Base name of the resource bundle. Every method that needs text loads it with the locale from
     * the reminder config and UTF8Control, so a locale change shows up on the next rebuild.
     */
    private static final String MESSAGES_PATH = "com.telsaria.thesis.reminderfx.windows.newNotifications.messages";
    private static Logger log = LogManager.getLogger(Controller.class);
    /**
     * Swing frame hosting this window. setItFrame sets it, it is set to null after the window
     * closes, and the sync timer reads its visibility on Mac.
     */
    private JFrame mainFrame;
    @FXML private VBox statusServerList;
    @FXML private ScrollPane mainScrollPane;
    @FXML private HBox mainInfoHbox;

    /**
     * Raw type because the items mix Card rows with the trailing HBox "load more" row added by
     * addLoadMore, so every handler checks instanceof Card before casting.
     */
    @FXML private TableView tableCardsNew;

    /**
     * Each of these columns gets a value factory that only reports whether the row has an item.
     * The cells then read the row item themselves.
     */
    @FXML private TableColumn newCardRemove;
    @FXML private TableColumn newCardInfo;
    @FXML private TableColumn newCardCreateDateInfo;
    @FXML private TableColumn newCardDetails;
    @FXML private TableColumn newCardColor;

    @FXML private Button openTezis;
    @FXML private ImageView mainContextMenuImage;
    @FXML private ImageView openTezisImage;
    @FXML private ImageView refreshImageButton;

    @FXML private Button mainContextMenuButton;
    @FXML private Button updateButton;

    @FXML private Menu openTezisMenu;
    @FXML private Menu createCardMenu;
    @FXML private MenuItem showOptions;
    @FXML private MenuItem showAbout;
    @FXML private MenuItem closeApp;

    @FXML private ContextMenu mainContextMenu;
    @FXML private GridPane mainGridPane;
    @FXML private GridPane buttonGridPane;

    /**
     * While this node is a child of mainInfoHbox a load is in progress and updateButton is hidden.
     * Other loads wait for it to be removed.
     */
    private ImageView updateSpinner;

    /**
     * One hyperlink box for each server config that has a URL. updateUI appends to it, so callers
     * clear it before a rebuild to keep each server listed once.
     */
    private List<HBox> statuses = new ArrayList<HBox>();
    /**
     * Kept in a field so teardown can detach the same listener instance from the table's width
     * property.
     */
    private ChangeListener<Number> tableWidthChangeListener;
    private Integer scrollPosition = 0;
    /**
     * Last item clicked in the table, which may be a Card, the load-more HBox or null. updateUI
     * selects it again after it replaces the items.
     */
    private Object selectedRemind = null;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Sets the empty-table content early, using the bundle passed in by FXML loading, before
        // any cards are loaded.
        initPlaceholder(rb);
        updateSpinner = new ImageView(new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/spinner_16.gif")));
        openTezisImage.setImage(new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/tezis_button.png")));
        mainContextMenuImage.setImage(new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/dropdown.png")));
        refreshImageButton.setImage(new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/refresh.png")));

        // Only the spinner is scaled here. The FXML image views are scaled at the end of
        // initialize, after their images are set.
        ScalerHelper.scaleImageView(updateSpinner);

        // getPrefWidth is read again after setPrefWidth, so min and max end up at twice the
        // offset. For example, a date column with pref 100 gets pref 110 and min and max 120, and
        // a details column with pref 50 gets pref 43 and min and max 36.
        if (OSValidator.isUnix() || OSValidator.isMac()) {
            newCardCreateDateInfo.setPrefWidth(newCardCreateDateInfo.getPrefWidth() + 10);
            newCardCreateDateInfo.setMinWidth(newCardCreateDateInfo.getPrefWidth() + 10);
            newCardCreateDateInfo.setMaxWidth(newCardCreateDateInfo.getPrefWidth() + 10);

            newCardDetails.setPrefWidth(newCardDetails.getPrefWidth() - 7);
            newCardDetails.setMinWidth(newCardDetails.getPrefWidth() - 7);
            newCardDetails.setMaxWidth(newCardDetails.getPrefWidth() - 7);

            newCardRemove.setPrefWidth(newCardRemove.getPrefWidth() - 3);
            newCardRemove.setMinWidth(newCardRemove.getPrefWidth() - 3);
            newCardRemove.setMaxWidth(newCardRemove.getPrefWidth() - 3);
        }

        newCardColor.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Card, Boolean>, ObservableValue<Boolean>>() {
                    @Override public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<Card, Boolean>
                                                                           cellData) {
                        // The value is true for any non-null row item. The color cell below
                        // ignores it and styles itself from the row item.
                        return new SimpleBooleanProperty(cellData.getValue() != null);
                    }
                });
        newCardColor.setCellFactory(
                new Callback<TableColumn<Card, Boolean>, TableCell<Card, Boolean>>() {
                    @Override
                    public TableCell<Card, Boolean> call(TableColumn<Card, Boolean> column) {
                        return new TableCell<Card, Boolean>() {
                            @Override
                            protected void updateItem(Boolean item, boolean empty) {
                                // Cells are reused across rows, so all three color classes are
                                // removed first. Otherwise a recycled cell could carry both its
                                // old and new color.
                                if (!empty && getTableRow().getItem() != null) {
                                    getStyleClass().removeAll(new String[] {"whiteColor", "blueColor", "redColor"});
                                    if (getTableRow().getItem() instanceof Card) {
                                        // isOverdue has three states: null gives white, false
                                        // gives blue and true gives red.
                                        if (getTableRow().getItem().isOverdue() == null) {
                                            getStyleClass().add("whiteColor");
                                        } else if (!getTableRow().getItem().isOverdue()) {

                                            getStyleClass().add("blueColor");
                                        } else {
                                            getStyleClass().add("redColor");
                                        }
                                    } else if (((TableRow) getTableRow()).getItem() instanceof Node) {
                                        getStyleClass().add("whiteColor");
                                    }
                                } else {
                                    // Empty or itemless cells lose their color and content, so a
                                    // cell scrolled past the last row shows nothing.
                                    getStyleClass().removeAll(new String[] {"whiteColor", "blueColor", "redColor"});
                                    setGraphic(null);
                                    setText("");
                                }
                            }
                        };
                    }
                }
        );

        newCardCreateDateInfo.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Card, Boolean>, ObservableValue<Boolean>>() {
                    @Override public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<Card, Boolean>
                                                                           cellData) {
                        return new SimpleBooleanProperty(cellData.getValue() != null);
                    }
                });
        newCardCreateDateInfo.setCellFactory(
                new Callback<TableColumn<Card, Boolean>, TableCell<Card, Boolean>>() {
                    @Override
                    public TableCell<Card, Boolean> call(TableColumn<Card, Boolean> column) {
                        // DateInfoCell renders the creation-date column. The Boolean value only
                        // tells the cell that a row item exists.
                        return new DateInfoCell();
                    }
                }
        );

        newCardInfo.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Card, Boolean>, ObservableValue<Boolean>>() {
                    @Override public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<Card, Boolean>
                                                                           cellData) {
                        return new SimpleBooleanProperty(cellData.getValue() != null);
                    }
                });
        newCardInfo.setCellFactory(
                new Callback<TableColumn<Card, Boolean>, TableCell<Card, Boolean>>() {
                    @Override
                    public TableCell<Card, Boolean> call(TableColumn<Card, Boolean> column) {
                        // CardInfoCell renders the main text column, whose width the width
                        // listener sets.
                        return new CardInfoCell();
                    }
                }
        );
        // Clearing the sort order keeps the table in list order, which is the order set by
        // CardComparator.
        tableCardsNew.getSortOrder().removeAll(tableCardsNew.getSortOrder());
        tableCardsNew.getSortOrder().clear();

        // On every table width change, this switches the single-server status labels between a
        // stacked and a one-row layout around the scaled 550 threshold, and resizes the info
        // column.
        tableWidthChangeListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, final Number newValue) {
                new Thread() {
                    @Override
                    public void run() {
                        // Nodes must be changed on the FX thread, so all the work is posted with
                        // Platform.runLater.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // Only the single-server layout built by updateUI is reshaped. Two
                                // bare labels are wrapped into one HBox when the table is wider
                                // than scale(550), and an HBox starting with a Label is unwrapped
                                // when it is narrower. With several servers the first child is an
                                // HBox, so neither branch matches.
                                if (statusServerList.getChildren().size() == 2 && statusServerList.getChildren().get(0) instanceof Label) {
                                    if (newValue.doubleValue() > ScalerHelper.scale(550)) {
                                        HBox updateInfo = new HBox();
                                        updateInfo.setSpacing(5.0);
                                        // The children are copied first because adding a node to a
                                        // new parent removes it from its old one, which would
                                        // change the list being read.
                                        updateInfo.getChildren().addAll(new ArrayList<Node>(statusServerList.getChildren()));

                                        statusServerList.getChildren().removeAll(statusServerList.getChildren());
                                        statusServerList.getChildren().clear();
                                        statusServerList.getChildren().add(updateInfo);
                                    }
                                } else if (statusServerList.getChildren().size() == 1 && statusServerList.getChildren().get(0) instanceof HBox && ((HBox) statusServerList.getChildren().get(0)).getChildren().get(0) instanceof Label) {
                                   if (newValue.doubleValue() < ScalerHelper.scale(550)) {

                                       // Copied for the same reason: re-adding the HBox's labels
                                       // to statusServerList takes them out of the HBox.
                                       List<Node> components = new ArrayList<Node>(((HBox) statusServerList.getChildren().get(0)).getChildren());
                                       statusServerList.getChildren().removeAll(statusServerList.getChildren());
                                       statusServerList.getChildren().clear();
                                       statusServerList.getChildren().addAll(components);
                                   }
                                }
                                // scale(260) is reserved for the other columns. At scale 1 a
                                // 800-wide table gives an info column of 540, fixed by setting
                                // max, min and pref to the same value.
                                int newCardInfoWidth = newValue.intValue() - (int) ScalerHelper.scale(260);
                                newCardInfo.setMaxWidth(newCardInfoWidth);
                                newCardInfo.setMinWidth(newCardInfoWidth);
                                newCardInfo.setPrefWidth(newCardInfoWidth);

                                // Toggling the column forces its cells to be laid out again at the
                                // new width.
                                refreshInfoColumn();
                            }
                        });
                    }
                }.start();
            }
        };

        tableCardsNew.widthProperty().addListener(tableWidthChangeListener);
        // Earlier bindings are cleared before binding again. The scroll pane then tracks the
        // status list width plus 5 on all three width properties.
        mainScrollPane.prefWidthProperty().unbind();
        mainScrollPane.maxWidthProperty().unbind();
        mainScrollPane.minWidthProperty().unbind();
        mainScrollPane.prefWidthProperty().bind(statusServerList.widthProperty().add(5));
        mainScrollPane.maxWidthProperty().bind(statusServerList.widthProperty().add(5));
        mainScrollPane.minWidthProperty().bind(statusServerList.widthProperty().add(5));

        statusServerList.maxWidthProperty().unbind();
        // The status list may use the row's width minus the update button and 50 more, so a long
        // server list cannot push the button out of view.
        statusServerList.maxWidthProperty().bind(mainInfoHbox.widthProperty().subtract(updateButton.widthProperty()).subtract(50));


        statusServerList.getChildren().addListener(new ListChangeListener() {
            public void onChanged(ListChangeListener.Change change) {
                // force the scroll pane to re-layout after the status list changes
                mainScrollPane.snapshot(new SnapshotParameters(), new WritableImage(1, 1));
                // The 1x1 snapshot applies CSS and layout to the pane right away. requestLayout
                // then schedules another pass for the next pulse.
                mainScrollPane.requestLayout();
            }
        });

        newCardDetails.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Card, Boolean>, ObservableValue<Boolean>>() {
                    @Override public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<Card, Boolean>
                                                                           cellData) {
                        return new SimpleBooleanProperty(cellData.getValue() != null);
                    }
                });
        newCardDetails.setCellFactory(
                new Callback<TableColumn<Card, Boolean>, TableCell<Card, Boolean>>() {
                    @Override
                    public TableCell<Card, Boolean> call(TableColumn<Card, Boolean> column) {
                        return new DetailButtonCell();
                    }
                }
        );

        newCardRemove.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Card, Boolean>, ObservableValue<Boolean>>() {
                    @Override public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<Card, Boolean>
                                                                           cellData) {
                        return new SimpleBooleanProperty(cellData.getValue() != null);
                    }
                });
        newCardRemove.setCellFactory(
                new Callback<TableColumn<Card, Boolean>, TableCell<Card, Boolean>>() {
                    @Override
                    public TableCell<Card, Boolean> call(TableColumn<Card, Boolean> column) {
                        return new RemoveButtonCell();
                    }
                }
        );
        // A double click opens the selected card's URL. Every click, single or double, records the
        // selection for updateUI to restore.
        tableCardsNew.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() > 1) {
                    if (tableCardsNew.getSelectionModel().getSelectedItem() instanceof Card) {
                        WriterController.getInstance().openUrl(((Card) tableCardsNew.getSelectionModel().getSelectedItem()).getUrl(), false);
                    }
                }
                selectedRemind = tableCardsNew.getSelectionModel().getSelectedItem();
            }
        });
        tableCardsNew.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override public void handle(KeyEvent keyEvent) {
                WriterController controller = WriterController.getInstance();
                // Enter opens the selected card's URL. The load-more row is skipped by the
                // instanceof check.
                if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                    if (tableCardsNew.getSelectionModel().getSelectedItem() instanceof Card) {
                        controller.openUrl(((Card) tableCardsNew.getSelectionModel().getSelectedItem()).getUrl(),false);
                    }
                } else if (keyEvent.getCode().equals(KeyCode.DELETE)) {
                    if (tableCardsNew.getSelectionModel().getSelectedItem() instanceof Card) {
                        Card selectedItem = ((Card) tableCardsNew.getSelectionModel().getSelectedItem());
                        // The card is marked removed through its position in getAllTasks before it
                        // is taken out of the lists, because indexOf must still find it. The
                        // marking depends on Card equality as used by indexOf.
                        controller.removeCardInfo(selectedItem.getId());
                        controller.getAllTasks().get(controller.getAllTasks().indexOf(selectedItem)).setRemovedFromNotification(true);
                        controller.getNewTasks().remove(selectedItem);
                        WriterController.getInstance().getAllTasks().remove(selectedItem);
                    }
                } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
                    // Escape goes to the scene-level key handler, so the table does not swallow
                    // the shortcut that handler defines.
                    scene.getOnKeyPressed().handle(keyEvent);

                }
            }
        });
        // Sync is set up only when a current config exists. A period of "0" loads once right away.
        // The Timeline then fires every period times 60 seconds, for example 300 s for "5".
        if (WriterController.getInstance().getConfig() != null) {
            if (("0").equals(WriterController.getInstance().getReminderConfig().getPeriodisitySynch())) {

                Platform.runLater(new Runnable() {
                    @Override public void run() {
                        loadInfoAll(true);
                    }
                });

            }
            WriterController.getInstance().setTimerSynchInfo(new Timeline(
                    new KeyFrame(
                            Duration.seconds(Integer.parseInt(WriterController.getInstance().getReminderConfig().getPeriodisitySynch()) * 60),
                            new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent t) {
                                    // TIMER_LOCKER serializes ticks. The last-run time kept in
                                    // WriterController skips any tick that comes sooner than the
                                    // period after the previous one. With period 5 the gap must be
                                    // at least 300000 ms, so a tick 200000 ms after the last run
                                    // returns at once.
                                    synchronized (WriterController.TIMER_LOCKER) {
                                        long currentTime = Calendar.getInstance().getTimeInMillis();
                                        final WriterController controller = WriterController.getInstance();
                                        if (currentTime - controller.getLastTimeRunningTimer() < Long.parseLong(controller.getReminderConfig().getPeriodisitySynch()) * 60000) {
                                            return;
                                        }
                                        controller.setLastTimeRunningTimer(currentTime);

                                        // On Mac with the frame hidden, the per-request limit is
                                        // reset to 100. This undoes the 100-card increases made by
                                        // load-more clicks.
                                        if (OSValidator.isMac() && mainFrame != null && !mainFrame.isVisible()) {
                                            WriterController.getInstance().setMaxCountCardInfosPerRequest(100);
                                        }

                                        // loadInfoAll is called through the FX thread. It starts
                                        // its own background threads and does not block the tick.
                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                System.out.println(Integer.parseInt(WriterController.getInstance().getReminderConfig().getPeriodisitySynch()) * 60);
                                                loadInfoAll(true);
                                            }});
                                    }
                                }
                            }
                    )
            )
            );
            // The cycle count is set before play, so the Timeline repeats until it is stopped.
            WriterController.getInstance().getTimerSynchInfo().setCycleCount(Timeline.INDEFINITE);
            WriterController.getInstance().playTimerSynchInfo();
        }
        // Builds the FXML context menu from the current URLs and allowed card types before it can
        // be shown.
        updateMainMenu();
        mainContextMenu.setX(100);
        // The button has no attached context menu, so right-click does not open one automatically.
        // The click handler below decides which menu appears.
        mainContextMenuButton.setContextMenu(null);
        mainContextMenuButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                // Both primary and secondary clicks open the menu.
                if (mouseEvent.getButton() == MouseButton.PRIMARY || mouseEvent.getButton() == MouseButton.SECONDARY) {
                    // On Mac a Swing JPopupMenu is built on the Swing event thread and shown with
                    // a hidden JDialog as its invoker, in place of the JavaFX ContextMenu.
                    if (OSValidator.isMac()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() {
                                final JPopupMenu popup = new JPopupMenu();
                                final JDialog dialog = WindowHelper.getJDialogForPopupMenu(ApplicationStarter.getJFrame());
                                ResourceBundle bundle = ResourceBundle.getBundle(
                                        MESSAGES_PATH,
                                        new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                                        new UTF8Control()
                                );

                                // When the dialog loses focus, the popup is detached, the first
                                // action listener of each item is removed, the listener
                                // unregisters itself and the dialog is hidden. Each click builds a
                                // new popup.
                                dialog.setVisible(true);
                                dialog.addWindowListener(new WindowAdapter() {
                                    @Override public void windowDeactivated(WindowEvent e) {
                                        popup.setInvoker(null);

                                        for (Component component : popup.getComponents()) {
                                            if (component instanceof JMenuItem) {
                                                if (((JMenuItem) component).getActionListeners().length > 0) {
                                                    ((JMenuItem) component).removeActionListener(((JMenuItem) component).getActionListeners()[0]);
                                                }
                                            }
                                        }
                                        JDialog jDialog = ((JDialog) e.getSource());
                                        jDialog.removeWindowListener(this);
                                        jDialog.setVisible(false);
                                    }
                                });

                                // Each Swing listener calls its superclass handler first. Exit
                                // runs directly on the Swing thread, while options and about are
                                // posted to the FX thread.
                                ActionListener closeListener = new WeeknessActionListener() {
                                    @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                                        super.actionPerformed(e);
                                        TrayController.getInstance().closeApp();
                                    }
                                };

                                ActionListener showOptionsListener = new WeeknessActionListener() {
                                    @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                                        super.actionPerformed(e);
                                        Platform.runLater(new Runnable() {
                                            @Override public void run() {
                                                TrayController.getInstance().showOptions();
                                            }
                                        });
                                    }
                                };

                                ActionListener showAboutListener = new WeeknessActionListener() {
                                    @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                                        super.actionPerformed(e);
                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                TrayController.getInstance().showAbout();
                                            }
                                        });
                                    }
                                };

                                // The two submenus are created empty and named after their bundle
                                // keys. They are then handed to updateSwingMainMenu with the
                                // allowed card types and the bundle.
                                JMenu popupCreateCard = new JMenu();
                                popupCreateCard.setBackground(Color.WHITE);
                                popupCreateCard.setFont(new Font("Sans", Font.PLAIN, 14));
                                popupCreateCard.setName("create");
                                popupCreateCard.setText(bundle.getString("create"));
                                popup.add(popupCreateCard);
                                popup.addSeparator();

                                JMenu popupOpenTezis = new JMenu();
                                popupOpenTezis.setBackground(Color.WHITE);
                                popupOpenTezis.setFont(new Font("Sans", Font.PLAIN, 14));
                                popupOpenTezis.setName("openTezisMsg");
                                popupOpenTezis.setText(bundle.getString("openTezisMsg"));

                                popup.add(popupOpenTezis);
                                popup.addSeparator();
                                popup.add(SwingComponentHelper.createJMenuItem("optionsMsg", bundle, null, showOptionsListener));
                                popup.add(SwingComponentHelper.createJMenuItem("aboutMsg", bundle, null, showAboutListener));
                                popup.add(SwingComponentHelper.createJMenuItem("exitMsg", bundle, null, closeListener));


                                TrayController.getInstance().updateSwingMainMenu(popupOpenTezis,
                                        popupCreateCard,
                                        WriterController.getInstance().getAllowCardTypesForCreated(),
                                        bundle
                                );

                                // Places the popup 20 px right of and 72 px below the frame's
                                // top-left corner on screen, so it appears under the toolbar
                                // whatever the frame's position.
                                int x = ApplicationStarter.getJFrame().getLocationOnScreen().x + 20;
                                int y = ApplicationStarter.getJFrame().getLocationOnScreen().y + 72;
                                popup.setLocation(x, y);
                                // The invoker is set before the popup is made visible. The focus
                                // listener on the dialog clears it again.
                                popup.setInvoker(dialog);
                                popup.setVisible(true);
                            }
                        });
                    } else {
                        // On other systems the JavaFX menu opens below the clicked button, shifted
                        // left by the openTezis button's width and 3 px down. It is only shown if
                        // it is not already open.
                        Platform.runLater(new Runnable() {
                            @Override public void run() {
                                if (!mainContextMenu.isShowing()) {
                                    mainContextMenu.show((Node) mouseEvent.getSource(), Side.BOTTOM, -openTezis.getWidth(), 3);
                                }
                            }
                        });
                    }
                }
            }
        });

        mainContextMenu.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // Hides the menu once it loses focus. The hide is deferred to the next FX pulse.
                if (!newValue) {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            mainContextMenu.hide();
                        }
                    });
                }
            }
        });

        openTezis.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                // Opens the URL of the current config, which updateUI resets to the main config.
                WriterController.getInstance().openUrl(WriterController.getInstance().getConfig().getUrlString(),false);
            }
        });

        updateButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // A manual refresh always reconnects, so the status maps and counters are reset as
                // well.
                loadInfoAll(true);
            }
        });
        closeApp.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent mouseEvent) {
                TrayController.getInstance().closeApp();
            }
        });

        showOptions.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                TrayController.getInstance().showOptions();
            }
        });

        showAbout.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent actionEvent) {
                TrayController.getInstance().showAbout();
            }
        });
        // With existing tasks, the card list is sorted newest coming date first and getAllTasks is
        // shown. Otherwise an empty observable list is installed, so later code always finds a
        // non-null list.
        if (WriterController.getInstance().getAllTasks() != null && !WriterController.getInstance().getAllTasks().isEmpty()) {
            List<Card> allTasks = WriterController.getInstance().getListOnlyCards();
            Collections.sort(allTasks, CardComparator.descending(CardComparator.getComparator(CardComparator.COMING_DATE)));
            tableCardsNew.setItems((ObservableList) WriterController.getInstance().getAllTasks());
        } else {
            WriterController.getInstance().setAllTasks(FXCollections.observableArrayList());
        }
        // Scaling comes last, after every image and column width has been set.
        ScalerHelper.scalePane(mainGridPane);
        ScalerHelper.scaleImageView(openTezisImage);
        ScalerHelper.scaleImageView(refreshImageButton);
        ScalerHelper.scaleImageView(mainContextMenuImage);
    }

    /**
     * synchronized only covers starting the thread, so the method returns at once. On the FX
     * thread it shows the spinner and, when reconnecting, clears statuses and both status maps. A
     * further task then loads under REFRESH_LOCKER, and on success updateUI runs, followed by the
     * tray popup on the Swing thread.
     */
    public synchronized void loadInfoAll(final boolean isTryConnectToTezis) {
        new Thread(new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Adding a node that is already a child would throw, so the spinner is
                        // added at index 1 only when absent. It stays until updateUI removes it.
                        if (!mainInfoHbox.getChildren().contains(updateSpinner)){
                            mainInfoHbox.getChildren().add(1, updateSpinner);
                            updateButton.setVisible(false);
                        }
                        if (isTryConnectToTezis) {
                            // statuses is null once the window has been closed.
                            if (statuses != null) {
                                statuses.clear();
                            }

                            // Fresh maps mean no earlier connection result carries over. updateUI
                            // shows any config missing from the map as not connected.
                            WriterController.getInstance().setUrlStatusConnectMap(new HashMap<>());
                            WriterController.getInstance().setUrlStatusMsgMap(new HashMap<>());
                        }

                        Task<Integer> task  = new Task<Integer>() {
                            @Override
                            protected Integer call() throws Exception {
                                // Holding REFRESH_LOCKER keeps loading from overlapping updateUI,
                                // which takes the same lock.
                                synchronized (WriterController.REFRESH_LOCKER) {
                                    // Counters are zeroed only on a full reload. addLoadMore
                                    // compares the totals afterwards to decide whether to offer
                                    // more.
                                    if (isTryConnectToTezis) {
                                        for (Config config : WriterController.getInstance().getConfigs()) {
                                            config.setCountLoadedNotifications(0);
                                        }
                                        for (ServerInfo serverInfo : WriterController.getInstance().getServerInfos()) {
                                            serverInfo.setCountAllNotifications(0);
                                            serverInfo.setCountLoadedNotifications(0);
                                        }
                                    }
                                    WriterController writerController = WriterController.getInstance();
                                    boolean isConnected = writerController.isMainConfigLastConnectSuccessful();
                                    WriterController.getInstance().loadAllCards(
                                            isTryConnectToTezis,
                                            WriterController.getInstance().getMaxCountCardInfosPerRequest(),
                                            ApplicationStarter.isNotOpenedWindows
                                    );
                                    boolean isConnectedAfter = writerController.isMainConfigLastConnectSuccessful();
                                    // True whenever the main config's connection state flipped in
                                    // either direction. Going from false to true, or true to
                                    // false, refreshes the card types and version info.
                                    if (!isConnected && isConnectedAfter || !isConnectedAfter && isConnected) {
                                        updateNewVersionAndCardTypes();
                                    }
                                    return 0;
                                }
                            }
                        };

                        new Thread(task).start();

                        // The handler is attached after start, but this code runs on the FX thread
                        // and Task delivers its state changes there. So the success event cannot
                        // fire before the handler exists.
                        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                            @Override
                            public void handle(WorkerStateEvent workerStateEvent) {
                                // tableCardsNew is null after the window closes, and then the
                                // rebuild and tray popup are skipped.
                                if (tableCardsNew != null) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateUI();
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    TrayController.getInstance().showPopupNotification();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });


                    }
                });
                return 0;
            }
        }).start();
    }

    /**
     * Polls every 100 ms on a background thread until any running load has removed the spinner. It
     * then shows the spinner, refreshes allowed card types, the menu and version info on another
     * thread, and removes the spinner on success. Calling it from inside loadInfoAll's task
     * therefore runs it only after updateUI finishes.
     */
    public synchronized void updateNewVersionAndCardTypes() {
        new Thread(new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                while (mainInfoHbox.getChildren().contains(updateSpinner)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt only ends one sleep. The loop keeps waiting for the spinner
                        // to go.
                        log.debug(e.getMessage(), e);
                    }
                }
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (!mainInfoHbox.getChildren().contains(updateSpinner)){
                            mainInfoHbox.getChildren().add(1, updateSpinner);
                            updateButton.setVisible(false);
                        }

                        Task<Integer> task  = new Task<Integer>() {
                            @Override
                            protected Integer call() throws Exception {
                                WriterController.getInstance().updateAvailableAllowCardTypes();
                                // This runs on a background thread, so the menu rebuild is posted
                                // to the FX thread.
                                updateMainMenuJavaFx();
                                WriterController.getInstance().refreshNewVersionFromServer();
                                return 0;
                            }
                        };

                        new Thread(task).start();

                        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                            @Override
                            public void handle(WorkerStateEvent workerStateEvent) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The guard keeps this from touching the button if another
                                        // path already removed the spinner.
                                        if (mainInfoHbox.getChildren().contains(updateSpinner)) {
                                            mainInfoHbox.getChildren().remove(updateSpinner);
                                            updateButton.setVisible(true);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                return 0;
            }
        }).start();
    }

    /**
     * Lets background code rebuild the context menu, which may only be changed on the FX thread.
     */
    public void updateMainMenuJavaFx() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                updateMainMenu();
            }
        });
    }

    /**
     * Must run on the FX thread. It holds REFRESH_LOCKER so it never renders while a load is
     * changing the shared lists.
     */
    public void updateUI() {
        synchronized (WriterController.REFRESH_LOCKER) {
            ResourceBundle bundle = ResourceBundle.getBundle(
                    MESSAGES_PATH,
                    new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                    new UTF8Control()
            );
            statusServerList.getChildren().removeAll(statusServerList.getChildren());
            statusServerList.getChildren().clear();
            // Resets the current config to the main config. Later URL and card actions in this
            // window target it.
            WriterController.getInstance().setConfig(WriterController.getInstance().getMainConfig());
            ReminderTrayIcon.getInstance().updateIcon();
            List<Card> allTasks = WriterController.getInstance().getListOnlyCards();
            Collections.sort(allTasks, CardComparator.descending(CardComparator.getComparator(CardComparator.COMING_DATE)));
            // The placeholder is rebuilt so a change of silent mode or locale takes effect.
            initPlaceholder(bundle);

            // Replacing the items drops the selection, so the stored item is selected again by
            // object.
            tableCardsNew.setItems((ObservableList) allTasks);
            if (selectedRemind != null) {
                tableCardsNew.getSelectionModel().select(selectedRemind);
            }

            refreshInfoColumn();
            // Adds one status link for each config with a URL. Its state and message come from the
            // maps filled while loading, or false and "" when that config has no entry yet.
            for (Config config : WriterController.getInstance().getConfigs()) {
                String numConf = String.valueOf(config.getNumberConfig());
                if (config.getUrl() != null) {
                    if (WriterController.getInstance().getUrlStatusConnectMap().containsKey(numConf)) {
                        statuses.add(
                                ElementCreator.createHiperlink(
                                        FormatterHelper.formatUserAllias(config.getLogin(), config.getUrlString()),
                                        WriterController.getInstance().getUrlStatusConnectMap().get(numConf),
                                        WriterController.getInstance().getUrlStatusMsgMap().get(numConf)
                                )
                        );
                    } else {
                        statuses.add(
                                ElementCreator.createHiperlink(
                                        FormatterHelper.formatUserAllias(config.getLogin(), config.getUrlString()),
                                        false,
                                        ""
                                )
                        );
                    }
                }
            }
            // With a single server no link is shown. Instead a status label appears, followed by
            // the current time when the first map entry in iteration order is true.
            if (statuses.size() == 1) {
                // This compares the raw table width with 550, while the width listener compares
                // with scale(550).
                if (tableCardsNew.getWidth() > 550) {
                    HBox updateInfo = new HBox();
                    updateInfo.setSpacing(5.0);
                    updateInfo.getChildren().add(new Label(bundle.getString("statusMsg")));
                    if (!WriterController.getInstance().getUrlStatusConnectMap().keySet().isEmpty() && WriterController.getInstance().getUrlStatusConnectMap().get(
                            WriterController.getInstance().getUrlStatusConnectMap().keySet().iterator().next()))
                    {
                        updateInfo.getChildren().add(new Label(FormatterHelper.formatDate(Calendar.getInstance().getTime())));
                    }
                    // Above the threshold the labels go in one HBox row. The width listener
                    // expects this shape when it switches layouts later.
                    statusServerList.getChildren().removeAll(statusServerList.getChildren());
                    statusServerList.getChildren().clear();
                    statusServerList.getChildren().add(updateInfo);
                } else {
                    statusServerList.getChildren().add(new Label(bundle.getString("statusMsg")));
                    if (!WriterController.getInstance().getUrlStatusConnectMap().keySet().isEmpty() && WriterController.getInstance().getUrlStatusConnectMap().get(
                            WriterController.getInstance().getUrlStatusConnectMap().keySet().iterator().next()))
                    {
                        statusServerList.getChildren().add(new Label(FormatterHelper.formatDate(Calendar.getInstance().getTime())));
                    }
                }
            } else {
                // With several servers all links are listed. The height is capped at 55 for
                // exactly three and otherwise left to the layout, since -1 is the computed-size
                // value.
                statusServerList.setMaxHeight(statuses.size() == 3 ? 55.0 : -1);
                statusServerList.getChildren().addAll(statuses);
            }

            // Removing the spinner here is the signal that updateNewVersionAndCardTypes and the
            // load-more handler wait for.
            if (mainInfoHbox.getChildren().contains(updateSpinner)) {
                mainInfoHbox.getChildren().remove(updateSpinner);
                updateButton.setVisible(true);
            }

            // The load-more row is added after the items are replaced, so it is always the last
            // row.
            addLoadMore();
        }
    }

    /**
     * Adds a clickable row when the servers report more notifications than were loaded. For
     * example, totals of 150 and 20 against 100 and 20 loaded give 170 > 120, so the row appears.
     */
    public void addLoadMore() {
        int countLoadedCards = 0;
        int countAllCards = 0;
        for (ServerInfo serverInfo : WriterController.getInstance().getServerInfos()) {
            countLoadedCards += serverInfo.getCountLoadedNotifications();
            countAllCards += serverInfo.getCountAllNotifications();
        }
        if (countAllCards > countLoadedCards) {
            ResourceBundle bundle = ResourceBundle.getBundle(
                    MESSAGES_PATH,
                    new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                    new UTF8Control()
            );

            Text loadMore = new Text();
            loadMore.setText(bundle.getString("loadMore"));
            loadMore.setTextAlignment(TextAlignment.CENTER);
            loadMore.getStyleClass().add("loadMore");
            loadMore.setFont(javafx.scene.text.Font.font(
                    (OSValidator.isWindows() ? "System" : "Sans"),
                    FontWeight.BOLD,
                    ScalerHelper.scale(14)
            ));

            HBox hbox = new HBox();
            hbox.getChildren().add(loadMore);
            hbox.setPadding(new Insets(
                    ScalerHelper.scale(6),
                    0,
                    ScalerHelper.scale(6),
                    (OSValidator.isWindows() ? ScalerHelper.scale(100) : ScalerHelper.scale(95))));
            hbox.setSpacing(ScalerHelper.scale(5.0));
            hbox.setAlignment(Pos.CENTER);
            // Appended last, which the click handler relies on when it removes the final item.
            tableCardsNew.getItems().add(hbox);

            // A click waits for any running load's spinner to go, then shows the spinner, removes
            // this row and resets statuses and maps. In the background it zeroes the reported
            // totals, raises the per-request limit by 100 (say from 100 to 200) and reloads with
            // reconnect.
            loadMore.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    new Thread(new Task<Integer>() {
                        @Override
                        protected Integer call() throws Exception {
                            while (mainInfoHbox.getChildren().contains(updateSpinner)) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    log.debug(e.getMessage(), e);
                                }
                            }
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    mainInfoHbox.getChildren().add(1, updateSpinner);
                                    updateButton.setVisible(false);
                                    // Removes the last item, which is this load-more row.
                                    tableCardsNew.getItems().remove(tableCardsNew.getItems().size() - 1);
                                    WriterController.getInstance().setUrlStatusConnectMap(new HashMap<>());
                                    WriterController.getInstance().setUrlStatusMsgMap(new HashMap<>());
                                    statuses.removeAll(statuses);
                                    statuses.clear();
                                    Task<Integer> task  = new Task<Integer>() {
                                        @Override
                                        protected Integer call() throws Exception {
                                            for (ServerInfo serverInfo : WriterController.getInstance().getServerInfos()) {
                                                // Only the reported totals are reset, so addLoadMore
                                                // compares them against fresh figures after the
                                                // reload.
                                                serverInfo.setCountAllNotifications(0);
                                            }

                                            WriterController.getInstance().setMaxCountCardInfosPerRequest(WriterController.getInstance().getMaxCountCardInfosPerRequest() + 100);
                                            WriterController.getInstance().loadAllCards(
                                                    true,
                                                    100,
                                                    ApplicationStarter.isNotOpenedWindows
                                            );
                                            return 0;
                                        }
                                    };

                                    new Thread(task).start();

                                    task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                                        @Override
                                        public void handle(WorkerStateEvent workerStateEvent) {
                                            Platform.runLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // After the window has closed only the tray icon is
                                                    // refreshed.
                                                    if (tableCardsNew != null) {
                                                        updateUI();
                                                    } else {
                                                        ReminderTrayIcon.getInstance().updateIcon();
                                                    }
                                                }
                                            });
                                        }
                                    });

                                }
                            });
                            return 0;
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Hiding and showing the column makes the table lay its cells out again, for example after its
     * width changes.
     */
    public void refreshInfoColumn() {
        newCardInfo.setVisible(false);
        newCardInfo.setVisible(true);
    }

    /**
     * Relies on the FXML menu layout: openTezisMenu and createCardMenu are each followed by any
     * inline items and then a SeparatorMenuItem. If that separator is missing, the removal loops
     * run past the end of the list. Each part drops the old inline items and then uses either the
     * submenu or inline items.
     */
    public  void updateMainMenu() {
        List<AllowCardType> allowCardTypes = WriterController.getInstance().getAllowCardTypesForCreated();
        ResourceBundle bundle = ResourceBundle.getBundle(
                MESSAGES_PATH,
                new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                new UTF8Control()
        );
        List<String> openTezisInfo = WriterController.getInstance().getUrls();
        // Handlers are detached before the old items are dropped, so they no longer refer to their
        // URLs.
        for (MenuItem menuItem : openTezisMenu.getItems()) {
            if (menuItem.getOnAction() != null) {
                menuItem.removeEventHandler(ActionEvent.ACTION, menuItem.getOnAction());
            }
        }
        openTezisMenu.getItems().removeAll(openTezisMenu.getItems());
        // Removes every inline item between openTezisMenu and the next separator, detaching each
        // item's handler first.
        while (mainContextMenu != null && !(mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(openTezisMenu) + 1) instanceof SeparatorMenuItem)) {
            if (mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(openTezisMenu) + 1).getOnAction() != null) {
                mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(openTezisMenu) + 1).removeEventHandler(ActionEvent.ACTION, mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(openTezisMenu) + 1).getOnAction());
            }
            mainContextMenu.getItems().remove(mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(openTezisMenu) + 1));
        }
        // Above the constant the URLs go into the submenu, and the separator after it is shown.
        if (openTezisInfo.size() > ReminderConstants.COUNT_SERVERS_FOR_CREATE_PUPUP_MENU) {
            openTezisMenu.setVisible(true);
            for (final String key : openTezisInfo) {
                final MenuItem openTezisItem = new MenuItem(key);
                                    openTezisItem.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            WriterController.getInstance().openUrl(key,false);
                                        }
                                    });
                        new MenuItem(key);
                openTezisMenu.getItems().add(openTezisItem);
            }
            mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(openTezisMenu) + 1).setVisible(true);
        } else {
            // A single URL gets one inline item with the generic localized text, not the URL.
            if (openTezisInfo.size() == 1) {
                final String key = openTezisInfo.get(0);
                final MenuItem openTezisItem = new MenuItem(bundle.getString("openTezisMsg"));
                openTezisItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override public void handle(ActionEvent actionEvent) {
                        WriterController.getInstance().openUrl(key,false);
                    }
                });
                mainContextMenu.getItems().add(mainContextMenu.getItems().indexOf(openTezisMenu) + 1, openTezisItem);
                mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(openTezisMenu) + 1).setVisible(true);
            } else {
                // Up to the constant, each URL gets an inline item after the hidden submenu, in
                // list order. i then counts the items, so the separator sits at offset i plus one.
                int i = 0;
                for (final String key : openTezisInfo) {
                    final MenuItem openTezisItem = new MenuItem(key);
                    openTezisItem.setOnAction(new EventHandler<ActionEvent>() {
                        @Override public void handle(ActionEvent actionEvent) {
                            WriterController.getInstance().openUrl(key,false);
                        }
                    });
                    mainContextMenu.getItems().add(mainContextMenu.getItems().indexOf(openTezisMenu) + (++i), openTezisItem);
                }
                // i is raised to the separator's offset, and the separator is shown unless there
                // were no URLs. With none, i becomes 1 and it is hidden; with two, i becomes 3 and
                // it is shown.
                if (mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(openTezisMenu) + i + 1) != null) {
                    mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(openTezisMenu) + (++i)).setVisible(i != 1);
                }
            }
            // Inline items replace the submenu, so the submenu is hidden.
            openTezisMenu.setVisible(false);
        }
        for (MenuItem menuItem : createCardMenu.getItems()) {
            if (menuItem.getOnAction() != null) {
                menuItem.removeEventHandler(ActionEvent.ACTION, menuItem.getOnAction());
            }
        }
        createCardMenu.getItems().removeAll(createCardMenu.getItems());
        // Drops the old inline create items up to the separator that follows createCardMenu.
        while (!(mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(createCardMenu) + 1) instanceof SeparatorMenuItem)) {
            mainContextMenu.getItems().remove(mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(createCardMenu) + 1));
        }

        // The same scheme as for URLs: above the constant the types go into the submenu. Inline
        // items are labeled with the localized create word, a space and the type description.
        if (allowCardTypes.size() > ReminderConstants.COUNT_CARD_TYPES_FOR_CREATE_PUPUP_MENU) {
            createCardMenu.setVisible(true);
            for (AllowCardType cardType : allowCardTypes) {
                MenuItem createCardItem = createMenuItem(cardType, cardType.getDescription(), "create");
                createCardMenu.getItems().add(createCardItem);
            }
            mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(createCardMenu) + 1).setVisible(true);
        } else {
            int i = 0;
            for (AllowCardType cardType : allowCardTypes) {
                MenuItem createCardItem = createMenuItem(cardType, bundle.getString("create") + " " + cardType.getDescription(), "create");
                mainContextMenu.getItems().add(mainContextMenu.getItems().indexOf(createCardMenu) + (++i), createCardItem);
            }
            // After the loop i points at the separator, which is hidden only when there are no
            // card types (i equals 1).
            mainContextMenu.getItems().get(mainContextMenu.getItems().indexOf(createCardMenu) + (++i)).setVisible(i != 1);
            createCardMenu.setVisible(false);
        }
    }

    /**
     * The action is deferred to the FX thread. It resets the config to the main one, then asks
     * WriterController to create a card of the given type with the action name, two empty strings
     * and an empty map.
     */
    private MenuItem createMenuItem(final AllowCardType cardType, String msg, final String actionName) {
        MenuItem createCardItem = new MenuItem(msg);
        createCardItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        WriterController.getInstance().setConfig(WriterController.getInstance().getMainConfig());
                        WriterController.getInstance().createCardFromEmail(cardType.getName(), actionName, "", "", new HashMap<>());
                    }
                });
            }
        });
        return createCardItem;
    }

    /**
     * When the frame closes, the listener removes itself and the frame is disposed on the Swing
     * thread. On the FX thread every handler, binding and listener is detached, the table is
     * emptied, stripped and removed from the grid, and fields are set to null. Background
     * callbacks test tableCardsNew for null to see this.
     */
    private void setCloseListener(JFrame jFrame) {
        jFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                ((JFrame) e.getSource()).removeWindowListener(this);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (mainFrame != null) {
                            mainFrame.removeNotify();
                            mainFrame.dispose();
                            mainFrame = null;
                        }
                    }
                });

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        showAbout.setOnAction(null);
                        showOptions.setOnAction(null);
                        closeApp.setOnAction(null);

                        openTezis.setOnMouseClicked(null);

                        updateButton.setOnMouseClicked(null);
                        for (MenuItem item : mainContextMenu.getItems()) {
                            if (item.getOnAction() != null) {
                                item.setOnAction(null);
                            }
                        }
                        mainScrollPane.prefWidthProperty().unbind();
                        mainScrollPane.maxWidthProperty().unbind();
                        mainScrollPane.minWidthProperty().unbind();
                        statusServerList.maxWidthProperty().unbind();

                        tableCardsNew.widthProperty().removeListener(tableWidthChangeListener);

                        tableCardsNew.removeEventHandler(MouseEvent.MOUSE_CLICKED, tableCardsNew.getOnMouseClicked());
                        tableCardsNew.setOnKeyPressed(null);

                        tableCardsNew.setOnMouseClicked(null);
                        tableCardsNew.setSelectionModel(null);
                        tableCardsNew.setFocusModel(null);
                        tableCardsNew.setPlaceholder(null);
                        tableCardsNew.setItems(FXCollections.observableList(new ArrayList<>()));
                        // Calls TableCellBehavior's static setAnchor through reflection with a
                        // null position, clearing the anchor it holds for this table. Any failure
                        // is logged at debug and teardown continues.
                        Class tcbClass = TableCellBehavior.class;

                        try {
                            Method anchorMetod = tcbClass.getDeclaredMethod("setAnchor", TableView.class, TablePosition.class);
                            anchorMetod.setAccessible(true);
                            anchorMetod.invoke(null, tableCardsNew, null);
                        } catch (Throwable e) {
                            log.debug(e.getMessage(), e);
                        }

                        tableCardsNew.getSortOrder().removeAll(tableCardsNew.getSortOrder());
                        tableCardsNew.getSortOrder().clear();
                        tableCardsNew.getColumns().removeAll(tableCardsNew.getColumns());
                        tableCardsNew.getColumns().clear();

                        // The skin is dropped before the table leaves the grid. The field is then
                        // set to null for the checks in load callbacks.
                        tableCardsNew.setSkin(null);
                        mainGridPane.getChildren().removeAll(tableCardsNew);
                        tableCardsNew = null;
                        tableWidthChangeListener = null;


                        mainContextMenuButton.setOnMouseClicked(null);
                        if (mainContextMenu.isShowing()) {
                            mainContextMenu.hide();
                        }
                        // statuses is left null, which loadInfoAll checks before clearing it.
                        statuses.removeAll(statuses);
                        statuses.clear();
                        statuses = null;
                        mainScrollPane = null;

                        // removeScene from BaseController runs last, after everything that still
                        // needs the scene's nodes.
                        removeScene();
                    }
                });
            }
        });
    }
    /**
     * Must be called once with the hosting frame so that closing it triggers the teardown. On Mac
     * any window state change, such as minimize or restore, clears statuses and rebuilds the view
     * on the FX thread.
     */
    public void setItFrame(JFrame itFrame) {
        this.mainFrame = itFrame;
        setCloseListener(this.mainFrame);
        this.mainFrame.addWindowStateListener(new WindowStateListener() {
            @Override public void windowStateChanged(WindowEvent e) {
                if (OSValidator.isMac()) {
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            statuses.removeAll(statuses);
                            statuses.clear();
                            updateUI();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets what the table shows with no rows. In silent mode this is a link that opens the
     * options, otherwise a "noNotification" label. The load-more row counts as a row, so it hides
     * the placeholder.
     */
    protected void initPlaceholder(ResourceBundle rb) {
        if (WriterController.getInstance().getReminderConfig().getSilentMod()) {
            Hyperlink silentModHyperlink = new Hyperlink(rb.getString("silentMod"));
            silentModHyperlink.getStyleClass().add("hyperlinkAbout");
            silentModHyperlink.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    TrayController.getInstance().showOptions();
                }
            });
            tableCardsNew.setPlaceholder(silentModHyperlink);
        } else {
            tableCardsNew.setPlaceholder(new Label(rb.getString("noNotification")));
        }
    }
}
