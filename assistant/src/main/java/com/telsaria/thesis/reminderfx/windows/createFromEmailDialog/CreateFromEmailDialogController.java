/*
 * Drives a dialog that turns an email into a card: the user picks a create or update action and a
 * permitted card type, and the choice is passed to the shared WriterController. initialize reads
 * the permitted card-type lists from the controller and fetches them when both are empty.
 * initButtons must then be called with the email parameters before the success action, since it
 * stores them, fills both combo boxes, restores the last choice from user preferences and sizes
 * the hosting frame. When no card type is allowed, or setup throws, the dialog shows an error text
 * instead and drops the cancel button. Both button handlers close the window, disposing the Swing
 * main frame on the Swing event thread.
 */
package com.telsaria.thesis.reminderfx.windows.createFromEmailDialog;

import com.telsaria.thesis.reminder.ws.generated.AllowCardType;
import com.telsaria.thesis.reminderfx.ApplicationStarter;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;
import com.telsaria.thesis.reminderfx.utils.WindowHelper;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.telsaria.thesis.reminderfx.windows.common.BaseController;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.util.Callback;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CreateFromEmailDialogController extends BaseController implements Initializable{

    private static Logger log = LogManager.getLogger(CreateFromEmailDialogController.class);

    /**
     * Shared WriterController singleton, set in initialize; it supplies the permitted card-type
     * lists and sends the card.
     */
    private WriterController controller;

    @FXML
    private BorderPane mainPane;

    @FXML
    private Text emailTheme;

    @FXML
    private ComboBox<AllowCardTypeWithToString> typeCardsComboBox;

    @FXML
    private ComboBox<ActionType> actionsComboBox;

    @FXML
    private HBox emailThemeHBox;

    @FXML
    private HBox actionsHbox;

    @FXML
    private HBox buttonsHBox;

    @FXML
    private VBox mainVbox;

    @FXML
    private Button cancelButton;

    /**
     * Optional Swing frame hosting the dialog, given through setMainFrame; while null, sizing
     * falls back to the inherited itFrame. It is set back to null once disposed.
     */
    private JFrame mainFrame = null;

    /**
     * Base dialog size, scaled once at construction; initButtons derives the pane heights from
     * startHeight.
     */
    private int startWidth = (int) ScalerHelper.scale(510);
    private int startHeight = (int) ScalerHelper.scale(200);

    /**
     * Backing list of the card-type combo box, refilled by the action listener each time the
     * selected action changes.
     */
    private ObservableList<AllowCardTypeWithToString> typeCardsList;

    private ObservableList<ActionType> actionsList;

    /**
     * Email parameters from initButtons (keys subject, body, postParams); null until then, so
     * successAction must not run first.
     */
    private Map<String,Object> paramsForSend = null;

    /**
     * Stays true unless initialize had to refresh the card types and the refresh returned false;
     * it picks which reason the empty-state message gives.
     */
    private boolean isServerAvailable = true;

    /**
     * lifecycle method
     * @param url       url
     * @param resourceBundle   resourceBundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        controller = WriterController.getInstance();
        controller.setConfig(controller.getMainConfig());
        // Refreshes only when both lists are empty, so an already loaded set of card types is
        // reused by later dialogs.
        if (controller.getAllowCardTypesForCreated().size() == 0 && controller.getAllowCardTypesForUpdated().size() == 0) {
            isServerAvailable = controller.updateAvailableAllowCardTypes();
        }
    }

    /**
     *
     * @param params        params
     */
    public void initButtons(final Map<String,Object> params) {

        // Messages are read with the locale from the reminder config, through UTF8Control.
        ResourceBundle mainMsg = ResourceBundle.getBundle(
                "com.telsaria.thesis.reminderfx.windows.createFromEmailDialog.messages",
                new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                new UTF8Control());

        this.paramsForSend = params;

        try {

            // Last action code and card type name saved by successAction; an empty string when
            // nothing is stored yet, which skips the restore steps below.
            Preferences prefs = Preferences.userNodeForPackage(ApplicationStarter.class);
            String lastActionCode = prefs.get("reminderApp.actionCode", "");
            String lastCardType = prefs.get("reminderApp.cardType", "");

            // Neither create nor update types are allowed: the form is replaced by a message whose
            // reason depends on isServerAvailable, and the cancel button is removed from the
            // buttons row.
            if (controller.getAllowCardTypesForCreated().size() <= 0 && controller.getAllowCardTypesForUpdated().size() <= 0) {
                actionsHbox.setVisible(false);
                StringBuilder msg = new StringBuilder(mainMsg.getString("canNotCreateCardMsg"));
                if (isServerAvailable)
                    msg.append(":\n").append(mainMsg.getString("havntPermissionsForCreateCardMsg"));
                else msg.append(":\n").append(mainMsg.getString("cantConnectToServer"));
                emailTheme.setText(msg.toString());
                buttonsHBox.getChildren().remove(cancelButton);
            } else {

                // init emailTheme
                String emailSubject = params.containsKey("subject") ? (String) params.get("subject") : "";
                // Must run before the height logic: it either removes the subject row or sets its
                // wrapping width, and initHeigth then measures the wrapped text.
                initEmailInfo(emailSubject);

                // Without a subject row the actions row takes its place: with a scale of 1 its
                // height is 200 - 97 = 103 with padding 33, the buttons row is 42 high and the
                // pane height passed on is 200 - 22 = 178.
                if (StringUtils.isEmpty(emailSubject)) {
                    int emailThemeHBoxHeight = (int) (startHeight - ScalerHelper.scale(97));
                    int actionsHBoxpadding = (int) ScalerHelper.scale(33);
                    actionsHbox.setMaxHeight(emailThemeHBoxHeight);
                    actionsHbox.setMinHeight(emailThemeHBoxHeight);
                    actionsHbox.setPrefHeight(emailThemeHBoxHeight);
                    actionsHbox.setPadding(new Insets(actionsHBoxpadding, actionsHBoxpadding, actionsHBoxpadding, actionsHBoxpadding));
                    int buttonsHBoxHeight = (int) ScalerHelper.scale(42);
                    buttonsHBox.setMaxHeight(buttonsHBoxHeight);
                    buttonsHBox.setMinHeight(buttonsHBoxHeight);
                    buttonsHBox.setPrefHeight(buttonsHBoxHeight);
                    int mainHeight = (int) (startHeight - ScalerHelper.scale(22));
                    initHeigth(mainHeight, true);
                } else initHeigth(startHeight, false);
                // The pane's preferred height set by initHeigth is passed through scale again to
                // size the frame. The main frame is locked at once, while the inherited itFrame is
                // made resizable for the resize and locked again later through Platform.runLater.
                if (mainFrame != null) {
                        mainFrame.setSize(startWidth, (int) Math.round(ScalerHelper.scale(mainPane.getPrefHeight())));
                        mainFrame.setResizable(false);
                } else {
                        itFrame.setResizable(true);
                        itFrame.setSize(startWidth, (int) Math.round(ScalerHelper.scale(mainPane.getPrefHeight())));
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                itFrame.setResizable(false);
                            }
                        });
                }

                // init actionsComboBox
                actionsList = FXCollections.observableArrayList();

                // Create is offered when any create type exists; update also needs a non-empty
                // postParams map in the email parameters. With neither, the actions row is hidden,
                // which also makes successAction send nothing.
                if (controller.getAllowCardTypesForCreated().size() != 0)
                    actionsList.add(new ActionType(mainMsg.getString("createMsg"), "create"));
                if (controller.getAllowCardTypesForUpdated().size() != 0 && params.containsKey("postParams") &&
                        ((Map) params.get("postParams")).size() != 0)
                    actionsList.add(new ActionType(mainMsg.getString("addMsg"), "update"));

                actionsComboBox.setItems(actionsList);
                if (actionsList.isEmpty())
                    actionsHbox.setVisible(false);
                actionsComboBox.setVisibleRowCount(10);
                typeCardsList = FXCollections.observableArrayList();

                // Registered before the first selection so that selecting an action fills the
                // card-type list: the list is cleared, refilled with wrapped copies of the types
                // for that action code, and its first entry selected.
                actionsComboBox.valueProperty().addListener(new ChangeListener<ActionType>() {
                    @Override
                    public void changed(ObservableValue<? extends ActionType> observableValue, ActionType oldActionType, ActionType newActionType) {
                        typeCardsList.removeAll(typeCardsList);
                        if ("create".equals(newActionType.getActionCode()))
                            for (AllowCardType cardType : controller.getAllowCardTypesForCreated())
                                typeCardsList.add(new AllowCardTypeWithToString(cardType));
                        else if ("update".equals(newActionType.getActionCode()))
                            for (AllowCardType cardType : controller.getAllowCardTypesForUpdated())
                                typeCardsList.add(new AllowCardTypeWithToString(cardType));
                        typeCardsComboBox.setItems(typeCardsList);
                        typeCardsComboBox.getSelectionModel().selectFirst();
                    }
                });

                // Fires the listener above, so the card types for the first action are present
                // before the saved card type is looked up. A saved action code is reselected only
                // if it matches an offered action; otherwise the first one stays.
                actionsComboBox.getSelectionModel().selectFirst();

                if (!lastActionCode.isEmpty()) {
                    for (ActionType actionType : actionsComboBox.getItems()) {
                        if (lastActionCode.equals(actionType.getActionCode())) {
                            actionsComboBox.getSelectionModel().select(actionType);
                            break;
                        }
                    }
                }

                // Shows each action in the drop-down list by its display name.
                actionsComboBox.setCellFactory(new Callback<ListView<ActionType>, ListCell<ActionType>>() {
                    @Override
                    public ListCell<ActionType> call(ListView<ActionType> comboBox) {
                        return new ListCell<ActionType>() {
                            @Override
                            protected void updateItem(ActionType item, boolean empty) {
                                super.updateItem(item, empty);
                                // Empty or null cells clear the graphic and the text of an
                                // earlier item in a reused cell.
                                if(item == null || empty) {
                                    setGraphic(null);
                                    setText(null);
                                }
                                else setText(item.getActionaName());
                            }
                        };
                    }
                });

                // init typeCardsComboBox
                typeCardsComboBox.setVisibleRowCount(10);
                // Lists card types by description, the same text the wrapper's toString returns.
                typeCardsComboBox.setCellFactory(new Callback<ListView<AllowCardTypeWithToString>, ListCell<AllowCardTypeWithToString>>() {
                    @Override
                    public ListCell<AllowCardTypeWithToString> call(ListView<AllowCardTypeWithToString> comboBox) {
                        return new ListCell<AllowCardTypeWithToString>() {
                            @Override
                            protected void updateItem(AllowCardTypeWithToString item, boolean empty) {
                                super.updateItem(item, empty);
                                if(item == null || empty) {
                                    setGraphic(null);
                                    setText(null);
                                }
                                else setText(item.getDescription());
                            }
                        };
                    }
                });

                // The card type is restored by name among the types of the action now selected; an
                // unmatched name keeps the first entry.
                typeCardsComboBox.getSelectionModel().selectFirst();

                if (!lastCardType.isEmpty()) {
                    for (AllowCardTypeWithToString cardTypeWithToString : typeCardsComboBox.getItems()) {
                        if (lastCardType.equals(cardTypeWithToString.getName())) {
                            typeCardsComboBox.getSelectionModel().select(cardTypeWithToString);
                            break;
                        }
                    }
                }

                // A mouse click on either combo box also hands its backing list to
                // WindowHelper.showMacPopupList together with the application JFrame.
                typeCardsComboBox.setOnMouseClicked(new EventHandler<Event>() {
                    @Override
                    public void handle(javafx.event.Event event) {
                        WindowHelper.showMacPopupList(typeCardsComboBox, typeCardsList, ApplicationStarter.getJFrame());
                    }
                });

                actionsComboBox.setOnMouseClicked(new EventHandler<Event>() {
                    @Override
                    public void handle(javafx.event.Event event) {
                        WindowHelper.showMacPopupList(actionsComboBox, actionsList, ApplicationStarter.getJFrame());
                    }
                });

                // open and close the popup once
                actionsComboBox.show();
                actionsComboBox.hide();
            }

        } catch (RuntimeException e) {
            // Any runtime failure during setup ends in the same error state as having no card
            // types. The detail is the cause's message, an empty string if the cause has none, or
            // else the exception's own message, or Unknown error.
            log.debug(e.getMessage(), e);
            actionsHbox.setVisible(false);
            StringBuilder msg = new StringBuilder(mainMsg.getString("canNotCreateCardMsg"));
            msg.append(":\n").append(e.getCause() != null ? (e.getCause().getLocalizedMessage() != null ?
                    e.getCause().getLocalizedMessage() : "") :
                    (e.getLocalizedMessage() != null ?  e.getLocalizedMessage() : "Unknown error"));
            emailTheme.setText(msg.toString());
            buttonsHBox.getChildren().remove(cancelButton);
        }
        // Runs on every path, error state included.
        ScalerHelper.scalePane(mainPane);
    }

    /**
     * cancel button click handler
     * @param event  event
     */
    @FXML
    public void cancelAction(ActionEvent event) {
        // Cancel closes without saving preferences or sending anything.
        removeFrame();
        removeScene();
        removeMainFrame();
    }

    /**
     * success button click handler
     * @param event   event
     */
    @FXML
    public void successAction(ActionEvent event) {
        // A visible actions row means setup offered at least one action; a hidden row (error, or
        // no action) skips sending and just closes. A missing subject or body becomes an empty
        // string and a missing postParams an empty map.
        if (actionsHbox.isVisible()) {
            final String subject = paramsForSend.containsKey("subject") ? (String) paramsForSend.get("subject") : "";
            final String body = paramsForSend.containsKey("body") ? (String) paramsForSend.get("body") : "";
            final Map<String, Object> postParams = paramsForSend.containsKey("postParams") ?
                    (Map<String, Object>) paramsForSend.get("postParams") : new HashMap<String, Object>();
            final String actionCode = actionsComboBox.getSelectionModel().getSelectedItem().getActionCode();
            final AllowCardType cardType = typeCardsComboBox.getSelectionModel().getSelectedItem();

            // Saves the choice so the next initButtons preselects it.
            Preferences prefs = Preferences.userNodeForPackage(ApplicationStarter.class);
            prefs.put("reminderApp.actionCode", actionCode);
            prefs.put("reminderApp.cardType", cardType.getName());

            handleButtonAction(cardType.getName(), actionCode, subject, body, postParams, event);
        }
        // Teardown order: the inherited frame and scene are removed first, then the Swing main
        // frame is queued for disposal.
        removeFrame();
        removeScene();
        removeMainFrame();
    }

    public void setMainFrame(JFrame mainFrame) {
        this.mainFrame = mainFrame;
    }

    /**
     * remove main frame
     */
    protected void removeMainFrame() {
        // Disposal runs on the Swing event thread; nulling mainFrame makes a second call a no-op.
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
    }

    /**
     * With a subject, shows it in a scaled 16-point font, wrapped to the hosting frame's width
     * minus a scaled 66; with none, removes the subject row from the layout.
     */
    private void initEmailInfo(String emailSubject) {
        if (StringUtils.isNotEmpty(emailSubject)) {
            emailTheme.setText(emailSubject);
            emailTheme.setSmooth(false);
            emailTheme.setFont(Font.font("System", ScalerHelper.scale(16)));
            emailTheme.setFontSmoothingType(FontSmoothingType.LCD);
            final int emailThemePaneWidth = (int) ((mainFrame == null ? itFrame.getWidth() : mainFrame.getWidth()) - ScalerHelper.scale(66));
            emailTheme.setWrappingWidth(emailThemePaneWidth);
            emailThemeHBox.setPrefWidth(emailThemePaneWidth);
            emailThemeHBox.setMinWidth(emailThemePaneWidth);
        } else mainVbox.getChildren().remove(emailThemeHBox);
    }

    /**
     * Sets the main pane height. Without a subject row it is standardHeigth. With one, if the
     * wrapped text plus a scaled 66 padding exceeds the row's preferred height, the pane grows by
     * the overflow plus a scaled 100 and the row grows to text plus padding; otherwise the pane is
     * standardHeigth plus a scaled 25.
     */
    private void initHeigth(double standardHeigth, boolean noEmailTheme) {
        if (!noEmailTheme) {
            int emailThemePadding = (int) ScalerHelper.scale(66);
            int commonHeightforActions = (int) ScalerHelper.scale(25);
            int commonHeightWithEmail = (int) ScalerHelper.scale(100);
            int emailPaneHeight = (int) ScalerHelper.scale(emailThemeHBox.getPrefHeight());
            int currentTextHeight = (int) ScalerHelper.scale(emailTheme.getLayoutBounds().getHeight());
            // theme text with padding doesn't fit the pane: grow the pane
            if (currentTextHeight + emailThemePadding > emailPaneHeight) {
                // With a scale of 1, a row height of 100 and text 60 high: 60 + 66 = 126 > 100,
                // variation is 60 - 100 = -40, the pane becomes -40 + 200 + 100 = 260 and the row
                // 126. The overflow leaves out the padding, so variation can be negative.
                int variation = currentTextHeight - emailPaneHeight;
                mainPane.setPrefHeight(variation + standardHeigth + commonHeightWithEmail);
                mainPane.setMinHeight(variation + standardHeigth + commonHeightWithEmail);
                emailThemeHBox.setPrefHeight(currentTextHeight + emailThemePadding);
                emailThemeHBox.setMinHeight(currentTextHeight + emailThemePadding);
            } else {
                // theme text fits the pane
                mainPane.setPrefHeight(standardHeigth + commonHeightforActions);
                mainPane.setMinHeight(standardHeigth + commonHeightforActions);
            }
        } else {
            mainPane.setPrefHeight(standardHeigth);
            mainPane.setMinHeight(standardHeigth);
        }
    }

    private void handleButtonAction(final String cardType, final String operation,
                                    final String subject, final String body,
                                    final Map<String, Object> postParams, final Event event) {
        // Selects the main config again, as initialize does, right before the card type name,
        // action code and email content are sent.
        WriterController.getInstance().setConfig(WriterController.getInstance().getMainConfig());
        controller.createCardFromEmail(cardType, operation, subject, body, postParams);
    }

    /**
     * The combo boxes are exposed to callers outside the FXML controller.
     */
    public ComboBox<AllowCardTypeWithToString> getTypeCardsComboBox() {
        return typeCardsComboBox;
    }

    public ComboBox<ActionType> getActionsComboBox() {
        return actionsComboBox;
    }
}
