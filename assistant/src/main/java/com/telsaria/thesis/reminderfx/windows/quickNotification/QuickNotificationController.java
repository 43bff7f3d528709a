/*
 * Builds a compact notification dialog that lists at most five cards, ordered by CardComparator's
 * descending coming-date order, and fits the dialog's height to the content and the screen. init
 * must run after FXML injection and initialize, because it uses the injected header, images and
 * pane. Double-clicking a row opens that card's URL, removes the row and records it as
 * removedCard. It then shrinks the dialog so its bottom edge stays in place, or hides the dialog
 * once the table is empty. Clicking the header or logo opens the main config URL, and the remove
 * image disposes the dialog, which detaches every mouse handler.
 */
package com.telsaria.thesis.reminderfx.windows.quickNotification;

import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.utils.CardComparator;
import com.telsaria.thesis.reminderfx.utils.ElementCreator;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.telsaria.thesis.reminderfx.windows.common.BaseController;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class QuickNotificationController extends BaseController implements Initializable {

    @FXML
    protected BorderPane mainPane;
    @FXML
    protected GridPane headerGrid;
    @FXML
    protected HBox bottomHbox;
    @FXML
    protected ImageView hideImage;
    @FXML
    protected ImageView openTezisImage;

    /**
     * Set by both image handlers so that the next headerGrid click is skipped once and the flag
     * reset, keeping an image click from also running the header action when the click reaches
     * headerGrid.
     */
    private boolean isClickByImage = false;

    /**
     * Holds only the last card opened by double-click, and stays null until one is; callers read
     * it through getRemovedCard.
     */
    private Card removedCard = null;

    private TableView<Card> tableCardsNotification;

    private static final int MAX_NOTIFICATION_COUNT = 5;

    private static final int TABLE_WIDTH = 200;

    private static final int COLUMN_WIDTH = 180;

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        openTezisImage.setImage(new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/logo.png")));
        hideImage.setImage(new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/remove_red.png")));
    }

    public void init(JDialog frame, List<Card> newCards) {
        itFrame = frame;

        // Sorts the caller's list in place, so the caller sees the new order, and a list that
        // cannot be modified makes Collections.sort throw.
        Collections.sort(newCards, CardComparator.descending(CardComparator.getComparator(CardComparator.COMING_DATE)));

        List<Card> showingCards = new ArrayList<>();
        // Copies the first min(size, 5) sorted cards: 8 cards give the first 5, 3 give all 3, and
        // an empty list gives an empty table.
        for (int i = 0; i < (newCards.size() > MAX_NOTIFICATION_COUNT ? MAX_NOTIFICATION_COUNT : newCards.size()); i++) {
            showingCards.add(newCards.get(i));
        }

        tableCardsNotification = new TableView<>();
        tableCardsNotification.setMinWidth(TABLE_WIDTH);
        tableCardsNotification.setMaxWidth(TABLE_WIDTH);
        tableCardsNotification.getStyleClass().add("quick-notification-table-view");

        headerGrid.getStyleClass().add("notification-header");

        TableColumn notificationColumn = new TableColumn();
        notificationColumn.setMaxWidth(COLUMN_WIDTH);
        notificationColumn.setPrefWidth(COLUMN_WIDTH);
        // The cell value only records whether the row has a card; the cell factory below reads the
        // Card from the row itself.
        notificationColumn.setCellValueFactory((Callback<TableColumn.CellDataFeatures<Card, Boolean>, ObservableValue<Boolean>>) p ->
                new SimpleBooleanProperty(p.getValue() != null));

        notificationColumn.setCellFactory(new Callback<TableColumn<Card, Boolean>, TableCell<Card, Boolean>>() {

            public TableCell<Card, Boolean> call(TableColumn<Card, Boolean> p) {
                return new TableCell<Card, Boolean>() {
                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);

                        // Cells are reused and empty rows still get cells, so the graphic is
                        // cleared whenever there is no card, keeping stale content from showing.
                        if (!empty && getTableRow().getItem() != null) {
                            Card card = getTableRow().getItem();

                            setGraphic(ElementCreator.createVBoxInfoForNotification(card.getTheme(), card.getCommentMsg(),
                                    card.getStateMsg(), card.getComingDate(), ScalerHelper.scale(175)));
                        } else
                            setGraphic(null);
                    }
                };
            }
        });

        ScalerHelper.scalePane(mainPane);

        tableCardsNotification.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent mouseEvent) {
                // Only double-clicks act; single clicks just select a row.
                if (mouseEvent.getClickCount() > 1) {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            TableView tableCardsNotification = (TableView) (mouseEvent.getSource());
                            Card card = (Card) (tableCardsNotification.getSelectionModel().getSelectedItem());
                            if (card == null)
                                return;
                            // Removes the card only from the table's observable list; the
                            // showingCards list it was built from is a separate copy.
                            tableCardsNotification.getItems().remove(card);
                            WriterController.getInstance().openUrl(card.getUrl(), false);
                            removedCard = card;

                            //перемещаем и уменьшаем окно
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the Swing thread because it changes the JDialog; the
                                    // height is recomputed from the rows that remain.
                                    TableView tableCardsNotification = (TableView) (mouseEvent.getSource());
                                    if (tableCardsNotification.getItems().size() == 0)
                                        itFrame.setVisible(false);
                                    else {
                                        double heightTable = ElementCreator.getHeigthQuickNotifTable(tableCardsNotification.getItems(), (int) ScalerHelper.scale(COLUMN_WIDTH));
                                        // The new y moves down by the lost height so the bottom
                                        // edge stays fixed: y 700 and height 400, shrinking to
                                        // 250, gives y 850, and the bottom edge stays at 1100.
                                        itFrame.setBounds(itFrame.getX(), itFrame.getY() - (int) Math.round(truncateNotifHeigth(heightTable, itFrame)) + itFrame.getHeight(),
                                                itFrame.getWidth(), (int) Math.round(truncateNotifHeigth(heightTable, itFrame)));
                                    }
                                }
                            });

                        }
                    });

                }
            }
        });

        tableCardsNotification.getColumns().add(notificationColumn);

        tableCardsNotification.setItems(FXCollections.observableArrayList(showingCards));
        mainPane.setCenter(tableCardsNotification);

        // The first height uses the scaled width 175, while a resize after removal uses the scaled
        // COLUMN_WIDTH; both pass through the screen cap.
        double heigth = truncateNotifHeigth(ElementCreator.getHeigthQuickNotifTable(showingCards, (int) ScalerHelper.scale(175)), itFrame);

        mainPane.setPrefHeight(heigth);
        mainPane.setMinHeight(heigth);

        // Both the dialog and its content pane get the scaled table width and the rounded, capped
        // height.
        itFrame.setSize((int) ScalerHelper.scale(TABLE_WIDTH), (int) Math.round(heigth));
        itFrame.getContentPane().setSize((int) ScalerHelper.scale(TABLE_WIDTH), (int) Math.round(heigth));

        headerGrid.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (!isClickByImage)
                    openTezis(mouseEvent);
                else isClickByImage = false;
            }
        });

        openTezisImage.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                openTezis(mouseEvent);
                isClickByImage = true;
            }
        });

        hideImage.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                hideNotificationPane(mouseEvent);
                isClickByImage = true;
            }
        });

        openTezisImage.setCursor(Cursor.DEFAULT);
        hideImage.setCursor(Cursor.HAND);

        // detach the mouse handlers and this listener once the dialog is closed
        itFrame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                JDialog itFrame = (JDialog) e.getSource();
                tableCardsNotification.setOnMouseClicked(null);
                headerGrid.setOnMouseClicked(null);
                openTezisImage.setOnMouseClicked(null);
                hideImage.setOnMouseClicked(null);
                itFrame.removeWindowListener(this);
                super.windowClosed(e);
            }
        });


        // Only the displayed cards are marked; cards beyond the first five stay unmarked.
        for (Card card : showingCards)
            card.setQuickNotified(true);

        ScalerHelper.scaleControl(tableCardsNotification);
        ScalerHelper.scaleImageView(openTezisImage);
        ScalerHelper.scaleImageView(hideImage);

    }

    /**
     * Ignores the event and opens the URL held in the main config.
     */
    public void openTezis(MouseEvent event) {
        WriterController.getInstance().openUrl(WriterController.getInstance().getMainConfig().getUrlString(), false);
    }

    /**
     * Hides and disposes the dialog on the Swing thread; disposing fires windowClosed, which
     * detaches the handlers set in init.
     */
    public void hideNotificationPane(MouseEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                itFrame.setVisible(false);
                itFrame.dispose();
            }
        });
    }

    public Card getRemovedCard() {
        return removedCard;
    }

    /**
     * Returns the content height plus a scaled 50, unless that plus the top and bottom screen
     * insets exceeds the default screen's display height, in which case it returns the screen
     * height minus both insets and a scaled 5. With scale(n) taken as n, a 1080 screen and a 40
     * bottom inset: 600 gives 690, which fits, so it returns 650, while 1000 gives 1090, so it
     * returns 1035.
     */
    public double truncateNotifHeigth(double height, JDialog frame) {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int heightScreen = gd.getDisplayMode().getHeight();
        Insets scnMax = Toolkit.getDefaultToolkit().getScreenInsets(frame.getGraphicsConfiguration());
        int taskBarSizeButton = scnMax.bottom;
        int taskBarSizeTop = scnMax.top;
        return (height + taskBarSizeButton + taskBarSizeTop + ScalerHelper.scale(50)) > heightScreen ?
                heightScreen - taskBarSizeButton - taskBarSizeTop - ScalerHelper.scale(5) :
                height + ScalerHelper.scale(50);
    }
}
