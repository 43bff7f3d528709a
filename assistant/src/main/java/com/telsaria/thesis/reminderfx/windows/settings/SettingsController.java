/*
 * Runs one settings dialog in either of two modes built from the same FXML: the main account
 * (config number 1 plus the application-wide reminder settings) or a list of additional accounts
 * numbered from 2 upward. initialize wires the shared controls, and then the host calls
 * initMainSetting or initAdditionalAccountsSetting with the Swing JDialog. That call removes the
 * rows the mode does not use and loads the Config being edited. updateConfig copies field values
 * into the selected Config, isUserConfigCorrect and isReminderConfigCorrect validate it and raise
 * modal alerts, and saveConfig persists it through the WriterController singleton, while cancel
 * closes without saving. Opening stops the sync timer and the web-socket client, a successful main
 * save or a cancel restarts them, and the static flags tell other code whether notifications must
 * be reloaded.
 */
package com.telsaria.thesis.reminderfx.windows.settings;

import com.telsaria.thesis.assistant.OfficeActionsServer;
import com.telsaria.thesis.assistant.TezisWebSocketClient;
import com.telsaria.thesis.assistant.utils.ThemeHelper;
import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminder.forNewReminder.RegistryHelper;
import com.telsaria.thesis.reminder.forNewReminder.ReminderConfig;
import com.telsaria.thesis.reminder.ui.common.components.ClearJDialog;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminderfx.ApplicationStarter;
import com.telsaria.thesis.reminderfx.utils.PermissionTools;
import com.telsaria.thesis.reminderfx.utils.ReminderConstants;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.TemporalSettingsTool;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;
import com.telsaria.thesis.reminderfx.utils.WindowHelper;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.telsaria.thesis.reminderfx.utils.startup.StartupFactory;
import com.telsaria.thesis.reminderfx.windows.alterDialog.AlertDialogController;
import com.telsaria.thesis.reminderfx.windows.common.BaseController;
import com.telsaria.thesis.reminderfx.windows.settings.proxy.ProxyFormController;
import com.sun.javafx.tk.Toolkit;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Класс, реализующий бизнес логику окна настроек.
 */
public class SettingsController extends BaseController implements Initializable {
    /**
     * Logger used for recoverable failures such as FXML load errors and the skipped exceptions
     * from optional settings.
     */
    private Logger log = LogManager.getLogger(SettingsController.class);

    /**
     * Static so that it survives the dialog and is shared by every instance. It is set when the
     * main account or the silent mode changes, and other code reads it through
     * isNeedUpdateNotifications after the window closes.
     */
    private static boolean needUpdateNotifications = false;
    /**
     * Static flag raised by the additional-accounts instance when an extra account is edited,
     * added or removed. A main-mode save or cancel merges it into needUpdateNotifications.
     */
    private static boolean needUpdateAdditionusersNotifications = false;
    private WriterController controller;
    /**
     * Working copies of the additional accounts shown in userList, plus one blank entry for a new
     * account. It stays null in main mode.
     */
    private ObservableList<Config> userListData;
    /**
     * The Config whose values are currently in the form. It is number 1 in main mode and one
     * element of userListData in additional mode, and clearForGC sets it to null.
     */
    private Config selectedConfig;

    @FXML
    private ListView<Config> userList;
    @FXML
    private Button removeUserRecord;
    @FXML
    private CheckBox runWithSystemCheckbox;
    @FXML
    private RadioButton useWindowsUser;
    @FXML
    private RadioButton useData;
    @FXML
    private CheckBox useProxy;
    @FXML
    private CheckBox onTopCheckbox;
    @FXML
    private CheckBox additionalUsersCheckBox;
    @FXML
    private CheckBox useSoundCheckBox;
    @FXML
    private CheckBox silentModCheckBox;
    @FXML
    private TextField serverUrlField;
    @FXML
    private TextField loginField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private TextField domainField;

    @FXML
    private Button okButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button saveButton;

    @FXML
    private ComboBox<String> languageComboBox;

    @FXML
    private TextField timeSynchField;
    @FXML
    private TextField browserUrlField;
    @FXML
    private TextField soundSchemeField;

    @FXML
    private Button selectBrowserButton;
    @FXML
    private Button selectSoundShemeButton;
    @FXML
    private Button proxyButton;
    @FXML
    private Button additionalUsersButton;

    @FXML
    private HBox statusHbox;
    @FXML
    private HBox connectInfoHbox;
    @FXML
    private VBox interfaceMainVBox;
    @FXML
    private BorderPane mainPane;

    @FXML
    private Label statusInfoLabel;
    @FXML
    private Label statusLabel;

    @FXML
    private Button connectButton;

    @FXML
    private Text diagMsgLabel;

    @FXML
    private Tab interfaceTab;

    @FXML
    private TabPane mainTabPane;

    @FXML
    private VBox onlyForMainVbox;

    @FXML
    private GridPane mainGridLayout;

    @FXML
    private GridPane loginInfoGrid;
    @FXML
    private ImageView progressBar;

    /**
     * Groups the two login radio buttons so that exactly one of Windows login or explicit
     * credentials is selected.
     */
    private ToggleGroup toggleGroup;
    private ObservableList<String> languageList;
    /**
     * Bundle passed to initialize, used for every localized label and alert text; clearForGC
     * releases it.
     */
    private ResourceBundle settingBundle;

    /**
     * Guards against opening a second proxy dialog while one is open; the dialog's close listener
     * clears it.
     */
    private boolean isProxyOpen = false;
    /**
     * Guards against opening a second additional-accounts dialog; its close listener clears it.
     */
    private boolean isAdditionalAccauntsOpen = false;

    /**
     * Written by the background connection-test task and read on the JavaFX thread once the task
     * succeeds.
     */
    private boolean isConnectedForTestConnect = false;
    /**
     * Snapshot of the selected Config taken by updateConfig before the form values are applied.
     * isUserConfigCorrect compares against it to detect edits, and the alert's cancel path
     * restores from it.
     */
    private Config copyConfig = null;

    /**
     * Language code of the dialog's bundle, reused so that child dialogs (proxy, additional
     * accounts, alerts) load messages in the same language.
     */
    private String locale;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Clears any temporary locale and always-on-top values held by TemporalSettingsTool before
        // the dialog shows.
        TemporalSettingsTool.setLocale(null);
        TemporalSettingsTool.setIsAlwaysOnTop(null);

        // Animated image shown while a connection test runs; it becomes visible only in connect.
        progressBar.setImage(new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/progressBar.gif")));

        scaleUI();

        // On Java 8 the combo box gets a fixed preferred height of 27 before scaling takes effect.
        if (WriterController.is8JavaVersion()) {
            languageComboBox.setPrefHeight(27d);
        }

        controller = WriterController.getInstance();
        // Stores only the language part of the bundle's locale (for example "ru") for building
        // child-dialog bundles.
        locale = resourceBundle.getLocale().getLanguage();
        // Stops the periodic sync timer while settings are open. cancel in main mode, or
        // updateTimer after a successful main save, starts it again.
        if (controller.getTimerSynchInfo() != null && controller.getTimerSynchInfo().getStatus().compareTo(Animation.Status.STOPPED) != 0) {
            controller.getTimerSynchInfo().stop();
        }
        this.settingBundle = resourceBundle;

        progressBar.setCache(true);

        // The group is created in code rather than in the FXML, so setEditableIsWindowsUser relies
        // on it being set here before any config is loaded.
        toggleGroup = new ToggleGroup();
        useWindowsUser.setToggleGroup(toggleGroup);
        useData.setToggleGroup(toggleGroup);

        languageList = FXCollections.observableArrayList();
        languageComboBox.setItems(languageList);
        languageComboBox.setVisibleRowCount(10);
        // The order of the two entries matters: index 0 is Russian and index 1 is English,
        // matching getNumByLocale and getLocaleByNum.
        languageList.add(resourceBundle.getString("russianMsg"));
        languageList.add(resourceBundle.getString("englishMsg"));
        // Preselects the stored language; an unknown or null locale falls back to index 0
        // (Russian).
        languageComboBox.getSelectionModel().select(getNumByLocale(controller.getReminderConfig().getLocale()));

        // On click the list is also shown through WindowHelper's popup for the Swing host frame.
        languageComboBox.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                WindowHelper.showMacPopupList(languageComboBox, languageList, ApplicationStarter.getJFrame());
            }
        });

        setRemoveEnable();

        // The proxy settings button is enabled only while the proxy checkbox is ticked;
        // updateFields applies the same rule when a config is loaded.
        useProxy.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                proxyButton.setDisable(!((CheckBox) actionEvent.getSource()).isSelected());
            }
        });
        // Same enable rule for the additional-accounts button and its checkbox.
        additionalUsersCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                additionalUsersButton.setDisable(!((CheckBox) actionEvent.getSource()).isSelected());
            }
        });

        // OK saves without forcing, so the window stays open when validation fails.
        okButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                saveConfig(false);
            }
        });

        cancelButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                cancel();
            }
        });

        removeUserRecord.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                removeUserRecord();
            }
        });

        selectBrowserButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                selectBrowser();
            }
        });
    }

    /**
     * Проинициализировать вкладку основных настроек.
     *
     * @param frame JDialog для закрытия.
     */
    public void initMainSetting(JDialog frame) {
        // Stops the web-socket client while the main settings are edited; cancel or a successful
        // save starts or restarts it.
        TezisWebSocketClient.getInstance().stop();
        needUpdateNotifications = false;
        itFrame = frame;
        // Closing the frame releases handlers and lists through clearForGC. On closing, the
        // language popup is hidden on the JavaFX thread so that it does not outlive the dialog.
        itFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                clearForGC();
                ((JDialog) e.getSource()).removeWindowListener(this);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        languageComboBox.hide();
                    }
                });
            }
        });

        // Collapses grid row 0, which holds the account list unused in main mode. Each of these
        // three lines reads the row's preferred height, so they must run before the row is zeroed
        // below.
        mainGridLayout.setMaxHeight(mainGridLayout.getPrefHeight() - mainGridLayout.getRowConstraints().get(0).getPrefHeight());
        mainGridLayout.setPrefHeight(mainGridLayout.getPrefHeight() - mainGridLayout.getRowConstraints().get(0).getPrefHeight());
        mainGridLayout.setMinHeight(mainGridLayout.getPrefHeight() - mainGridLayout.getRowConstraints().get(0).getPrefHeight());

        mainGridLayout.getRowConstraints().get(0).setMaxHeight(0);
        mainGridLayout.getRowConstraints().get(0).setPrefHeight(0);
        mainGridLayout.getRowConstraints().get(0).setMinHeight(0);

        // Fits the diagnostic text to the grid width minus a 55 pixel margin.
        diagMsgLabel.setWrappingWidth(mainGridLayout.getLayoutBounds().getWidth() - 55);

        userList.setVisible(false);
        removeUserRecord.setVisible(false);
        mainGridLayout.getChildren().remove(userList);

        // Edits a clone of the stored main config, so changes reach the controller only through
        // saveConfig. With no main config, a fresh one numbered 1 is created.
        selectedConfig = controller.getMainConfig() != null ? (Config) controller.getMainConfig().clone() : null;
        if (selectedConfig == null) {
            selectedConfig = new Config();
            selectedConfig.setNumberConfig(1);
        }

        updateFields(selectedConfig);
        // Accepts only text that parses as an int, or empty text; anything else reverts to the
        // previous value. For example, typing "12a" after "12" fails parseInt and puts "12" back,
        // and a value beyond int range is rejected the same way.
        timeSynchField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                try {
                    if (StringUtils.isNotEmpty(newValue)) {
                        Integer.parseInt(newValue);
                    }
                    timeSynchField.setText(newValue);
                } catch (Exception ex) {
                    timeSynchField.setText(oldValue);
                }
            }
        });

        // When the field loses focus it is normalized: empty text becomes "0", and "007" is parsed
        // and written back as "7".
        timeSynchField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                if (newValue == false) {
                    timeSynchField.setText(StringUtils.isNotEmpty(timeSynchField.getText()) ? String.valueOf(Integer.parseInt(timeSynchField.getText())) : "0");
                }
            }
        });

        // In main mode the raw URL text is mirrored into the config on every keystroke; the parsed
        // URL is set only in updateConfig.
        serverUrlField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                selectedConfig.setTextShowUrl(newValue);
            }
        });

        // On Windows the machine-wide (HKLM) autostart entry wins. Admins see its state and
        // everyone else sees the per-user entry. When the HKLM entry exists, the box is forced on
        // and only an admin may untick it.
        if (OSValidator.isWindows()) {
            boolean runWithWindows = RegistryHelper.isHKLMRunWithWindows();

            if (PermissionTools.isAdmin()) {
                runWithSystemCheckbox.setSelected(runWithWindows);
            } else {
                runWithSystemCheckbox.setSelected(RegistryHelper.isRunWithWindows());
            }

            if (runWithWindows) {
                runWithSystemCheckbox.setSelected(true);
                runWithSystemCheckbox.setDisable(!PermissionTools.isAdmin());
            }
        } else if (OSValidator.isMac()) {
            // On macOS and on Unix, autostart is shown as enabled when the platform's autostart
            // file exists.
            runWithSystemCheckbox.setSelected(new File(ReminderConstants.PATH_FOR_MAC_AUTOSTART).exists());
        }

        if (OSValidator.isUnix()) {
             runWithSystemCheckbox.setSelected(new File(ReminderConstants.PATH_FOR_LINUX_AUTOSTART).exists());
        }
    }

    /**
     * Sets up the additional-accounts mode for a controller loaded by openAdditionUsers: fills the
     * list from the stored configs except the main one, adds a blank entry for a new account and
     * selects the first entry.
     */
    public void initAdditionalAccountsSetting(JDialog frame) {
        needUpdateAdditionusersNotifications = false;
        itFrame = frame;
        itFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                clearForGC();
                ((JDialog) e.getSource()).removeWindowListener(this);
            }
        });
        // The list works on clones from updateDataList, so edits reach storage only through
        // saveConfig.
        userListData = FXCollections.observableArrayList();
        userList.setItems(userListData);

        updateDataList();

        // Enter switches to the highlighted account. If the current account already has a parsed
        // URL, its fields are committed first. If it has only typed URL text and no parsed URL,
        // selection snaps back and a "missing server URL" alert is shown. A blank entry is simply
        // left.
        userList.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode().equals(KeyCode.ENTER) && userList.getSelectionModel().getSelectedItem() != null && !userList.getSelectionModel().getSelectedItem().equals(selectedConfig)) {
                    if (selectedConfig.getUrl() != null) {
                        updateConfig(selectedConfig);

                        selectedConfig = userList.getSelectionModel().getSelectedItem();
                        updateFields(selectedConfig);
                        setRemoveEnable();
                    } else {
                        if (StringUtils.isNotEmpty(selectedConfig.getTextShowUrl())) {
                            userList.getSelectionModel().select(selectedConfig);
                            showDialog(userList.getScene().getWindow(), 2, 1, settingBundle.getString("missedServerUrl"), null);
                        } else {
                            selectedConfig = userList.getSelectionModel().getSelectedItem();
                            updateFields(selectedConfig);
                            setRemoveEnable();
                        }
                    }
                }
            }
        });

        // A mouse click commits the current fields, then moves to the clicked account when the
        // current one is blank or passes validation (alert type 1). Otherwise selection returns to
        // the current account, which keeps the user on the entry that needs fixing.
        userList.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (userList.getSelectionModel().getSelectedItem() != null && !userList.getSelectionModel().getSelectedItem().equals(selectedConfig)) {
                    updateConfig(selectedConfig);
                    if (StringUtils.isEmpty(selectedConfig.getTextShowUrl()) || isUserConfigCorrect(selectedConfig, 1)) {
                        selectedConfig = userList.getSelectionModel().getSelectedItem();
                        updateFields(selectedConfig);
                        userList.getSelectionModel().select(selectedConfig);
                        setRemoveEnable();
                    } else {
                        if (StringUtils.isNotEmpty(selectedConfig.getTextShowUrl())) {
                            userList.getSelectionModel().select(selectedConfig);
                        } else {
                            selectedConfig = userList.getSelectionModel().getSelectedItem();
                            updateFields(selectedConfig);
                            setRemoveEnable();
                        }
                    }
                }
            }
        });

        userList.setCellFactory(new Callback<ListView<Config>, ListCell<Config>>() {
            @Override
            public ListCell<Config> call(ListView<Config> configListView) {
                return new ListCell<Config>() {
                    @Override
                    protected void updateItem(Config config, boolean empty) {
                        super.updateItem(config, empty);
                        if (config != null) {
                            setText(StringUtils.isNotEmpty(config.getTextShowUrl()) ? config.getTextShowUrl() + " | " + config.getLogin() : settingBundle.getString("newConfigMsg"));
                        }
                        else{
                            setText("");
                        }
                    }
                };
            }
        });

        // The interface tab is blanked and removed, since those settings apply only to the main
        // account, and the first tab is renamed for additional accounts.
        interfaceTab.setText("");
        interfaceTab.setStyle("-fx-tab-border-color:transparent;-fx-border: 0px;-fx-background-color:transparent,transparent,transparent;-fx-control-inner-background:transparent;-fx-text-fill:transparent");
        mainTabPane.getTabs().remove(interfaceTab);

        mainTabPane.getTabs().get(0).setText(settingBundle.getString("settingsAddAcMsg"));

        onlyForMainVbox.setVisible(false);

        // Collapses grid row 5, which holds the main-only box removed below. As in main mode, the
        // row's preferred height is read before it is zeroed.
        mainGridLayout.setMaxHeight(mainGridLayout.getPrefHeight() - mainGridLayout.getRowConstraints().get(5).getPrefHeight());
        mainGridLayout.setPrefHeight(mainGridLayout.getPrefHeight() - mainGridLayout.getRowConstraints().get(5).getPrefHeight());
        mainGridLayout.setMinHeight(mainGridLayout.getPrefHeight() - mainGridLayout.getRowConstraints().get(5).getPrefHeight());

        mainGridLayout.getRowConstraints().get(5).setMaxHeight(0);
        mainGridLayout.getRowConstraints().get(5).setPrefHeight(0);
        mainGridLayout.getRowConstraints().get(5).setMinHeight(0);

        mainGridLayout.getChildren().remove(onlyForMainVbox);

        diagMsgLabel.setWrappingWidth(mainGridLayout.getLayoutBounds().getWidth() - 65);

        // Appends the blank entry used to create a new account. With two stored extra accounts
        // (numbers 2 and 3), the new one gets 2 + 2 = 4.
        Config config = new Config();
        config.setNumberConfig(userListData.size() + 2);
        userListData.add(config);

        selectedConfig = userListData.get(0);
        userList.getSelectionModel().select(selectedConfig);
        updateFields(selectedConfig);
        // Every login edit goes straight into the selected config and flags a notification update.
        // Resetting the items forces the cells to redraw their "url | login" labels, after which
        // the selection is restored.
        loginField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                selectedConfig.setLogin(newValue);
                needUpdateAdditionusersNotifications = true;
                userList.setItems(null);
                userList.setItems(userListData);
                userList.getSelectionModel().select(selectedConfig);
            }
        });

        serverUrlField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                // When URL text first appears in an entry, a new blank entry is appended unless
                // another entry is already blank, so there is always one place to add an account.
                if (StringUtils.isEmpty(oldValue)) {
                    boolean isNotNewUsers = true;
                    for (Config config : userListData) {
                        if (!config.equals(selectedConfig) && StringUtils.isEmpty(config.getTextShowUrl())) {
                            isNotNewUsers = false;
                            break;
                        }
                    }
                    if (isNotNewUsers) {
                        Config config = new Config();
                        config.setNumberConfig(userListData.size() + 2);
                        userListData.add(config);
                    }
                }
                // When the URL text is cleared, the selected entry becomes the blank one. Another
                // entry without a parsed URL is dropped, and the selected entry moves to the end
                // of the list, where the blank entry normally sits.
                if(StringUtils.isEmpty(newValue)){
                    Config newConfig = null;
                    for (Config config : userListData) {
                        if (!config.equals(selectedConfig) && config.getUrl() == null) {
                            newConfig = config;
                            break;
                        }
                    }
                    if (newConfig != null) {
                        userListData.remove(newConfig);
                        userListData.remove(selectedConfig);
                        userListData.add(selectedConfig);
                        userList.getSelectionModel().select(selectedConfig);
                    }
                }
                // The new text is applied, the remove button is re-evaluated, and the list is
                // refreshed so that the row label follows the typing.
                selectedConfig.setTextShowUrl(newValue);
                setRemoveEnable();
                userList.setItems(null);
                userList.setItems(userListData);
                userList.getSelectionModel().select(selectedConfig);
            }
        });

        setRemoveEnable();
    }

    /**
     * Сохранить все конфиги.
     *
     * @param isForsedSave если true, то всегда будет производиться сохранение и закрываться при false произвдит сохранение только корректных
     *                     данных, если данные не корректны - окно не закрывается с возвращением к введению корректных данных.
     *                     основной, то есть #1, конфиг.
     */
    public void saveConfig(boolean isForsedSave) {
        // The silent mode is captured before updateConfig overwrites the reminder config, so
        // validation can compare old and new.
        Boolean copySilentMod = controller.getReminderConfig().getSilentMod();
        updateConfig(selectedConfig);
        boolean isCorrect = true;

        // Config number 1 means main mode. The reminder settings are validated first, and the
        // account is validated only if they pass, so at most one alert is shown.
        if (selectedConfig.getNumberConfig() == 1) {
            isCorrect = isReminderConfigCorrect(controller.getReminderConfig(), copySilentMod);
            isCorrect = isCorrect && isUserConfigCorrect(selectedConfig, 0);

            if (isCorrect) {
                // On success, the main config is stored and card data refreshed, the sync timer is
                // rebuilt with the new period, and OS autostart is switched to match the checkbox.
                controller.saveMainConfig(selectedConfig);
                WriterController.getInstance().updateAlreadyLodadedUserCards();
                updateTimer();
                StartupFactory startupFactory = StartupFactory.createFactory();
                if (runWithSystemCheckbox.isSelected()) {
                    startupFactory.switchOnStartup();
                } else {
                    startupFactory.switchOffStartup();
                }
                try {
                    // With web sockets disabled, the client is stopped and the office actions
                    // server restarted. Otherwise the client is enabled and restarted. Any failure
                    // falls back to the disabled path.
                    boolean isWebSocketEnabled = WriterController.getInstance().isWebSocketEnabled();
                    if (!isWebSocketEnabled) {
                        TezisWebSocketClient.getInstance().stop();
                        OfficeActionsServer.getInstance().restart();
                    } else {
                        TezisWebSocketClient.getInstance().setEnabled(true);
                        TezisWebSocketClient.getInstance().restart(true);
                    }
                } catch (Exception ex) {
                    log.debug(ex.getMessage(), ex);
                    TezisWebSocketClient.getInstance().stop();
                    OfficeActionsServer.getInstance().restart();
                }
            }
        } else {
            // In additional mode a selected blank entry is dropped rather than validated. A filled
            // one must pass validation with alert type 0.
            if (StringUtils.isNotEmpty(selectedConfig.getTextShowUrl())) {
                isCorrect = isUserConfigCorrect(selectedConfig, 0);
            } else {
                userListData.remove(selectedConfig);
            }
            if (isCorrect) {
                // Iterates over a copy because entries without a parsed URL, such as the blank
                // entry, are removed from the live list before it is stored.
                List<Config> copyList = new ArrayList<>(userListData);
                for (Config config1 : copyList) {
                    if (config1.getUrl() == null) {
                        userListData.remove(config1);
                    }
                }
                controller.saveConfig(userListData);
            }
        }

        // The reminder config is stored on every call, even when validation failed and the window
        // stays open.
        controller.saveReminderConfig();

        // The window closes only on valid input or a forced save. The notification flags are
        // merged so that additional-account changes reach callers of isNeedUpdateNotifications.
        if (isCorrect || isForsedSave) {
            needUpdateNotifications = needUpdateAdditionusersNotifications || needUpdateNotifications;
            removeFrame();
            removeScene();
        }
    }

    /**
     * Removes the selected account and closes the gap in numbering: removing number 3 from 2, 3, 4
     * turns 4 into 3. Its connection status and message are dropped from the controller maps by
     * the old number, which the removed object still holds.
     */
    private void removeUserRecord() {
        userListData.remove(selectedConfig);
        for (Config config : userListData) {
            if (config.getNumberConfig() > selectedConfig.getNumberConfig()) {
                config.setNumberConfig(config.getNumberConfig() - 1);
            }
        }
        controller.getUrlStatusConnectMap().remove(String.valueOf(selectedConfig.getNumberConfig()));
        controller.getUrlStatusMsgMap().remove(String.valueOf(selectedConfig.getNumberConfig()));
        // The first remaining entry becomes selected; an empty list leaves no selection, and
        // updateFields then clears the form.
        if (userListData.isEmpty()) {
            selectedConfig = null;
        } else {
            selectedConfig = userListData.get(0);
            userList.getSelectionModel().select(selectedConfig);
        }
        updateFields(selectedConfig);

        setRemoveEnable();
        needUpdateAdditionusersNotifications = true;
    }

    /**
     * Закрыть без сохранения данных и очищением ресурсов для GC.
     */
    public void cancel() {
        if (selectedConfig.getNumberConfig() == 1) {
            needUpdateNotifications = needUpdateAdditionusersNotifications || needUpdateNotifications;
            if (controller.getTimerSynchInfo() != null && controller.getTimerSynchInfo().getStatus().compareTo(Animation.Status.STOPPED) == 0) {
                controller.getTimerSynchInfo().play();
            }
        } else {
            needUpdateAdditionusersNotifications = false;
        }
        removeFrame();
        removeScene();
        TezisWebSocketClient.getInstance().start();
    }

    /**
     * Произвести соединение с веб-сервером с конфигурационными данными текущего выдранного пользователя.
     *
     * @param event ActionEvent
     */
    @FXML
    private void connect(ActionEvent event) {
        // Tests a clone filled from the form, so a connection test never changes the selected
        // config. It also refreshes the copyConfig snapshot through updateConfig.
        Config copyConfig = (Config) selectedConfig.clone();
        updateConfig(copyConfig);

        // Alert type 1 omits the "return to enter data" suffix, and the test runs only when URL,
        // login and password pass.
        if (isUserConfigCorrect(copyConfig, 1)) {
            setIsNotConnectedMessage(false, null);

            controller.setConfig(copyConfig);
            progressBar.setFitWidth(progressBar.getScene().getWidth() - 65);
            progressBar.setVisible(true);
            connectButton.setDisable(true);
            // The connection runs off the JavaFX thread. The result list counts as connected only
            // when it has two elements and the second is true. The status is stored under the
            // config number and the connection is closed again.
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    List<Object> nameConnected = controller.connect(false);
                    isConnectedForTestConnect = nameConnected.size() == 2 && (boolean) nameConnected.get(1);
                    controller.getUrlStatusConnectMap().put(String.valueOf(selectedConfig.getNumberConfig()), isConnectedForTestConnect);
                    controller.disconnect();
                    return 0;
                }
            };
            new Thread(task).start();
            // Runs on the JavaFX thread after the task finishes: hides the progress image,
            // re-enables the button and shows success or the stored error message.
            task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent workerStateEvent) {
                    progressBar.setVisible(false);
                    connectButton.setDisable(false);
                    setIsNotConnectedMessage(!isConnectedForTestConnect, controller.getConfig());
                }
            });
        }
    }

    /**
     * The Swing file chooser runs on the event dispatch thread. The owner frame is disabled while
     * it is open and re-enabled after, and the chooser starts in the folder of the current browser
     * path.
     */
    private void selectBrowser() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                itFrame.setEnabled(false);
                JFileChooser fileChooser = new JFileChooser();
                if (StringUtils.isNotEmpty(browserUrlField.getText())) {
                    fileChooser.setCurrentDirectory(new File(browserUrlField.getText()).getParentFile());
                }
                fileChooser.setToolTipText(settingBundle.getString("selectFileExe"));
                fileChooser.setDialogTitle(settingBundle.getString("selectFileExe"));

                // Only Windows restricts the choice to .exe files; elsewhere any file may be
                // chosen.
                if (OSValidator.isWindows()) {
                    fileChooser.setFileFilter(new FileNameExtensionFilter("Executable files", "exe"));
                }

                int returnVal = fileChooser.showOpenDialog(itFrame);
                itFrame.setEnabled(true);
                itFrame.requestFocus();
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = fileChooser.getSelectedFile();
                    if (file != null) {
                        // The chosen path is written back through setTextToField, because this
                        // code runs on the Swing thread.
                        setTextToField(browserUrlField, file.getPath());
                    }
                }
            }
        });
    }

    /**
     * Открыть диалог выбора файла схемы с расширением aiff, wav or mp3.
     *
     * @param event ActionEvent
     */
    @FXML
    private void selectScheme(ActionEvent event) {
        // Same pattern as selectBrowser for the sound scheme file, limited to aiff, wav and mp3 on
        // every OS.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                itFrame.setEnabled(false);
                JFileChooser fileChooser = new JFileChooser();
                if (StringUtils.isNotEmpty(soundSchemeField.getText())) {
                    fileChooser.setCurrentDirectory(new File(soundSchemeField.getText()).getParentFile());
                }
                fileChooser.setToolTipText(settingBundle.getString("selectFileSound"));
                fileChooser.setDialogTitle(settingBundle.getString("selectFileSound"));
                fileChooser.setFileFilter(new FileNameExtensionFilter("Audio files", "aiff", "wav", "mp3"));
                int returnVal = fileChooser.showOpenDialog(itFrame);
                itFrame.setEnabled(true);
                itFrame.requestFocus();
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = fileChooser.getSelectedFile();
                    if (file != null) {
                        setTextToField(soundSchemeField, file.getPath());
                    }
                }
            }
        });
    }

    /**
     * Выставить параметры для авторизации: Имя пользователя, Пароль и Домен текущему пользователю системы.
     *
     * @param event ActionEvent
     */
    @FXML
    private void selectUseWindowsLogin(ActionEvent event) {
        // Fills in the OS user name and the USERDNSDOMAIN environment variable, clears the
        // password and locks the three fields.
        loginField.setText(System.getProperty("user.name"));
        passwordField.setText("");
        try {
            domainField.setText(System.getenv("USERDNSDOMAIN"));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        setEditableIsWindowsUser(true);
    }

    @FXML
    private void deselectUseWindowsLogin(ActionEvent event) {
        setEditableIsWindowsUser(false);
    }

    @FXML
    private void setRunWithWindows(ActionEvent event) {

    }

    /**
     * Открыть диалог настроек прокси сервера.
     *
     * @param event ActionEvent
     */
    @FXML
    private void openProxyConfig(ActionEvent event) {
        // Builds the proxy dialog as a Swing JDialog that hosts a JavaFX scene in a JFXPanel,
        // sized 432 by 399 before scaling.
        if (!isProxyOpen) {
            try {
                final ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.settings.proxy.messages", new Locale(locale), new UTF8Control());
                final FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telsaria/thesis/reminderfx/windows/settings/proxy/proxy.fxml"), bundle);
                Parent root = (Parent) loader.load();

                final int width = (int) ScalerHelper.scale(432d);
                final int height = (int) ScalerHelper.scale(399d);
                final Scene scene = new Scene(root, width, height);

                scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());

                final JDialog proxyFrame = new ClearJDialog(itFrame);
                JFXPanel optionFrameContentPanel = new JFXPanel();
                proxyFrame.setTitle(bundle.getString("windowHeader"));
                optionFrameContentPanel.setPreferredSize(new Dimension(width, height));
                optionFrameContentPanel.setMinimumSize(new Dimension(width, height));

                optionFrameContentPanel.setScene(scene);
                proxyFrame.getContentPane().add(optionFrameContentPanel);
                proxyFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                proxyFrame.setIconImage(ThemeHelper.appImage);
                proxyFrame.setResizable(false);

                // On close the guard flag is cleared and the settings frame is enabled and focused
                // again. The listener removes itself so the dialog can be collected.
                proxyFrame.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        isProxyOpen = false;
                        itFrame.setEnabled(true);
                        itFrame.requestFocus();
                        ((JDialog) e.getSource()).removeWindowListener(this);
                    }
                });

                // The settings frame stays disabled while the proxy dialog is open, which makes
                // the dialog effectively modal.
                itFrame.setEnabled(false);
                WindowHelper.moveDialogToCenter(proxyFrame);
                proxyFrame.pack();
                proxyFrame.setVisible(true);

                // The proxy controller edits the selected config object directly, so its changes
                // are kept or dropped with the rest of this dialog.
                final ProxyFormController fxmlController = loader.getController();
                fxmlController.setSelectedConfig(selectedConfig);
                fxmlController.init(proxyFrame);
                fxmlController.setScene(scene);
                // Escape cancels and Enter confirms the proxy form.
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent keyEvent) {
                        if (keyEvent.getCode() == KeyCode.ESCAPE) {
                            fxmlController.cancel(keyEvent);
                        } else if (keyEvent.getCode() == KeyCode.ENTER) {
                            fxmlController.doSuccessAction(keyEvent);
                        }
                    }
                });
                isProxyOpen = true;
            } catch (IOException ex) {
                log.error(ex.getMessage(), ex);
                itFrame.setEnabled(true);
            }
        }
    }

    /**
     * Открыть диалог настроек дополнительных учетных записей
     *
     * @param event ActionEvent
     */
    @FXML
    private void openAdditionUsers(ActionEvent event) {
        // Opens a second instance of this same dialog in additional-accounts mode, with its own
        // SettingsController, 500 by 550 before scaling.
        if (!isAdditionalAccauntsOpen) {
            try {
                final ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.settings.messages", new Locale(locale), new UTF8Control());
                final int widthSetting = (int) (OSValidator.isUnix() || OSValidator.isMac() ? ScalerHelper.scale(500d) : ScalerHelper.scale(500d));
                final FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telsaria/thesis/reminderfx/windows/settings/settings.fxml"), bundle);
                Parent root = loader.load();

                Scene scene = new Scene(root, widthSetting, ScalerHelper.scale(550d));

                scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());
                JDialog optionsFrame = new ClearJDialog(itFrame);
                JFXPanel optionFrameContentPanel = new JFXPanel();
                optionsFrame.setTitle(bundle.getString("windowHeaderAdditional"));
                optionFrameContentPanel.setPreferredSize(new Dimension(widthSetting, (int) ScalerHelper.scale(550d)));
                optionFrameContentPanel.setMinimumSize(new Dimension(widthSetting, (int) ScalerHelper.scale(550d)));
                optionFrameContentPanel.setScene(scene);
                optionsFrame.getContentPane().add(optionFrameContentPanel);
                optionsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                optionsFrame.setIconImage(ThemeHelper.appImage);
                optionsFrame.setResizable(false);

                // The child controller is given its frame before it is shown; the two instances
                // share only the static flags.
                SettingsController settingsController = loader.getController();
                settingsController.initAdditionalAccountsSetting(optionsFrame);
                settingsController.setScene(scene);

                // The child's close re-enables this frame, so the guard flag and focus return
                // here.
                optionsFrame.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        isAdditionalAccauntsOpen = false;
                        if (itFrame != null) {
                            itFrame.setEnabled(true);
                            itFrame.requestFocus();
                        }
                        ((JDialog) e.getSource()).removeWindowListener(this);
                    }
                });
                itFrame.setEnabled(false);
                WindowHelper.moveDialogToCenter(optionsFrame);
                optionsFrame.pack();
                optionsFrame.setVisible(true);

                // In the child dialog Escape cancels and Enter saves without forcing.
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent keyEvent) {
                        if (keyEvent.getCode() == KeyCode.ESCAPE) {
                            settingsController.cancel();
                        } else if (keyEvent.getCode() == KeyCode.ENTER) {
                            settingsController.saveConfig(false);
                        }
                    }
                });
                isAdditionalAccauntsOpen = true;
            } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
                itFrame.setEnabled(true);
            }
        }
    }

    /**
     * Обновить все поля настроек согласно данному конфигу.
     *
     * @param config конфиг находящийся в выделении в данный момент.
     */
    private void updateFields(Config config) {
        // Loads a config into the form; null clears the account fields. The application-wide
        // settings are loaded only when a config is present.
        boolean isHaveConfg = config != null;
        loginField.setText(isHaveConfg ? config.getLogin() : "");
        serverUrlField.setText(isHaveConfg ? (config.getUrl() != null ? config.getUrl().toString() : "") : "");
        passwordField.setText(isHaveConfg ? config.getPassword() : "");
        domainField.setText(isHaveConfg ? config.getDomain() : "");
        useProxy.setSelected(isHaveConfg && config.isProxyEnabled());
        setEditableIsWindowsUser(isHaveConfg && config.isUseWindowsLogin());
        // The error banner is shown only for a config with a parsed URL whose last test is not
        // recorded as successful in the status map.
        setIsNotConnectedMessage(isHaveConfg && config.getUrl() != null && !BooleanUtils.isTrue(controller.getUrlStatusConnectMap().get(String.valueOf(selectedConfig.getNumberConfig()))), selectedConfig);
        if (isHaveConfg) {
            onTopCheckbox.setSelected(controller.getReminderConfig().isAlwaysOnTop());
            browserUrlField.setText(controller.getReminderConfig().getBrowser());
            useSoundCheckBox.setSelected(controller.getReminderConfig().isUseSoundScheme());
            additionalUsersCheckBox.setSelected(BooleanUtils.isTrue(true));
            // The checkbox is inverted against the stored value: a stored silent mode of true
            // shows it unticked, and updateConfig inverts it back.
            silentModCheckBox.setSelected(!controller.getReminderConfig().getSilentMod());
            soundSchemeField.setText(controller.getReminderConfig().getPathToSoundScheme());
            timeSynchField.setText(controller.getReminderConfig().getPeriodisitySynch());
        }

        // Button enable states follow their checkboxes after loading, matching the handlers set in
        // initialize.
        proxyButton.setDisable(!useProxy.isSelected());
        additionalUsersButton.setDisable(!additionalUsersCheckBox.isSelected());
    }

    /**
     * Заполнить конфиг данными из измененных полей.
     */
    protected void updateConfig(Config selectedConfig) {
        if (selectedConfig != null) {
            copyConfig = (Config) selectedConfig.clone();
            String serverUrl = getUrlWithoutUnusedSymbols();
            serverUrlField.setText(serverUrl);
            // The parsed URL is set only when the text forms a valid URL. Otherwise the old value
            // stays, which is how blank or partly typed entries keep a null URL.
            try {
                selectedConfig.setUrl(serverUrlField.getText());
            } catch (MalformedURLException e) {
            }
            selectedConfig.setPassword(passwordField.getText());
            selectedConfig.setProxyEnabled(useProxy.isSelected());
            selectedConfig.setUseWindowsLogin(useWindowsUser.isSelected());
            // With Windows login selected, the login and domain fields are refilled from the
            // system before being copied, so stored values always match the current OS user.
            if (useWindowsUser.isSelected()) {
                loginField.setText(System.getProperty("user.name"));
                passwordField.setText("");
                try {
                    domainField.setText(System.getenv("USERDNSDOMAIN"));
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
                setEditableIsWindowsUser(true);
            }

            selectedConfig.setLogin(loginField.getText());
            selectedConfig.setDomain(domainField.getText());
            // Application-wide settings are written only for the main config. A combo index of -1
            // keeps the stored locale through getLocaleByNum.
            int localeNum = languageComboBox.getSelectionModel().getSelectedIndex();
            if (1 == selectedConfig.getNumberConfig()) {
                ReminderConfig reminderConfig = controller.getReminderConfig();
                reminderConfig.setAlwaysOnTop(onTopCheckbox.isSelected());
                reminderConfig.setLocale(getLocaleByNum(localeNum));

                // Failures from setting the browser or sound paths are only logged, so one bad
                // path does not stop the rest from being applied.
                try {
                    reminderConfig.setBrowser(browserUrlField.getText());
                } catch (RuntimeException ex) {
                    log.debug(ex.getMessage(), ex);
                }
                reminderConfig.setUseSoundScheme(useSoundCheckBox.isSelected());
                reminderConfig.setSilentMod(!silentModCheckBox.isSelected());
                try {
                    reminderConfig.setPathToSoundScheme(soundSchemeField.getText());
                } catch (RuntimeException ex) {
                    log.debug(ex.getMessage(), ex);
                }
                reminderConfig.setPeriodisitySynch(timeSynchField.getText());
            }
        }
    }

    private String getUrlWithoutUnusedSymbols() {
        String serverUrl = serverUrlField.getText().replaceAll("\\#\\!", "");
        if (serverUrl.length() == 0) {
            return serverUrl;
        }
        int i = serverUrl.length() - 1;
        while (i >= 0 && serverUrl.charAt(i)=='/'){
            i--;
        }
        serverUrl = serverUrl.substring(0,i+1);
        return serverUrl;
    }

    /**
     * Rebuilds the sync timer with one key frame whose duration is the period in minutes times 60
     * seconds ("5" gives 300 seconds). It reuses the previous frame's finish handler and then
     * loops forever.
     */
    private void updateTimer() {
        Timeline timerSynchInfo = controller.getTimerSynchInfo();
        if (timerSynchInfo != null) {
            if (timerSynchInfo.getStatus().compareTo(Animation.Status.STOPPED) != 0) {
                timerSynchInfo.stop();
            }
            // The period is parsed again here, so it relies on isReminderConfigCorrect having
            // accepted it first.
            KeyFrame kf = new KeyFrame(
                    Duration.seconds(60 * Integer.valueOf(controller.getReminderConfig().getPeriodisitySynch())),
                    timerSynchInfo.getKeyFrames().get(0).getOnFinished());

            timerSynchInfo.getKeyFrames().removeAll(timerSynchInfo.getKeyFrames());
            timerSynchInfo.getKeyFrames().add(kf);
            timerSynchInfo.setCycleCount(Timeline.INDEFINITE);
            controller.playTimerSynchInfo();
        }
    }

    /**
     * Loads clones of every stored config except the main one, so the list can be edited and
     * discarded freely.
     */
    private void updateDataList() {
        userListData.removeAll(userListData);
        userListData.clear();
        Config mainConfig = controller.getMainConfig();
        for (Config config : controller.getConfigs()) {
            if (!config.equals(mainConfig)) {
                userListData.add((Config) config.clone());
            }
        }
    }

    /**
     * Read by other code after the dialog closes to decide whether notifications must be reloaded.
     */
    public static boolean isNeedUpdateNotifications() {
        return needUpdateNotifications;
    }

    public static void setNeedUpdateNotifications(boolean needUpdateNotifications) {
        SettingsController.needUpdateNotifications = needUpdateNotifications;
    }

    /**
     * Возвращает имя языка локаличации по номеру.
     *
     * @param num номер языка локализации: 0 - русский; 1 - английский.
     * @return возвращает имя языка локаличации по номеру: "ru" - для num = 0; "en" - для num = 1.
     */
    private String getLocaleByNum(int num) {
        String locale;
        if (num == 0) {
            locale = "ru";
        } else if (num == 1) {
            locale = "en";
        } else {
            locale = controller.getReminderConfig().getLocale();
        }
        return locale;
    }

    /**
     * Возвращает номер ComboBox`a языка по имени локализации
     *
     * @param locale имя локализации "ru" или "en"
     * @return возвращает номер из ComboBox`a языков по имени: 0 - русский; 1 - английский.
     */
    private int getNumByLocale(String locale) {
        int num;
        if ("ru".equals(locale)) {
            num = 0;
        } else if ("en".equals(locale)) {
            num = 1;
        } else {
            num = 0;
        }
        return num;
    }

    /**
     * Switches the radio selection only when it differs, which avoids extra toggle events. The
     * auth scheme is set to NTLM for Windows login and Basic otherwise, and the credential fields
     * are locked while Windows login is used.
     */
    private void setEditableIsWindowsUser(boolean isWindowsUser) {
        if (isWindowsUser && !useWindowsUser.isSelected()) {
            toggleGroup.selectToggle(useWindowsUser);
        }
        if (!isWindowsUser && !useData.isSelected()) {
            toggleGroup.selectToggle(useData);
        }

        if (selectedConfig != null) {
            selectedConfig.setScheme(isWindowsUser ? "NTLM" : "Basic");
        }
        loginField.setEditable(!isWindowsUser);
        domainField.setEditable(!isWindowsUser);
        passwordField.setEditable(!isWindowsUser);
    }


    /**
     * Проинициализировать сообщение об не успешоном соединении с серверром.
     *
     * @param isNotConnected не соединен.
     * @param selectedConfig конфиг.
     */
    private void setIsNotConnectedMessage(boolean isNotConnected, Config selectedConfig) {
        // The error text comes from the status-message map keyed by the config number as a string;
        // a config without a parsed URL shows no message.
        final String msg = selectedConfig != null && selectedConfig.getUrl() != null ? WriterController.getInstance().getUrlStatusMsgMap().get(String.valueOf(selectedConfig.getNumberConfig())) : "";
        statusInfoLabel.setText(selectedConfig != null ? selectedConfig.getTimeLastConnect() : "");
        statusLabel.setText(settingBundle.getString("statusMsg"));
        // Shows the error when not connected, the localized success text when a URL exists and the
        // test did not fail, and nothing otherwise. The coral background appears only with a
        // non-empty error.
        diagMsgLabel.setText(isNotConnected ? msg : selectedConfig != null && selectedConfig.getUrl() != null ? settingBundle.getString("connectedSuccessMsg") : "");
        diagMsgLabel.getParent().setStyle(isNotConnected && StringUtils.isNotEmpty(msg) ? "-fx-background-color:lightCoral; " : "-fx-background-color:white; ");

    }

    /**
     * The sync period must parse as an int. On failure an alert focuses the period field and the
     * method returns false.
     */
    protected boolean isReminderConfigCorrect(ReminderConfig reminderConfig, Boolean oldSilentMode) {
        try {
            Integer.parseInt(reminderConfig.getPeriodisitySynch());
        } catch (Exception e) {
            showDialog(okButton.getScene().getWindow(), 2, 0, settingBundle.getString("badPeriodTime") + settingBundle.getString("returnToEnterData"), timeSynchField);
            return false;
        }

        if (!reminderConfig.equals(oldSilentMode)) {
            needUpdateNotifications = true;
        }

        return true;
    }

    /**
     * Checks in order the normalized URL field, the login and then the password; the first failure
     * shows an alert focused on that field and returns false. typeDialog 0 appends the "return to
     * enter data" hint and is used on save, while 1 is used when switching or testing.
     */
    protected boolean isUserConfigCorrect(Config config, int typeDialog) {
        String url = getUrlWithoutUnusedSymbols();
        if (!url.matches("^(http)(s?)\\:\\/\\/[0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*(:(0-9)*)*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\n\\'\\/\\\\\\+&%\\$#_]*)?$")) {
            showDialog(okButton.getScene().getWindow(), 2, typeDialog, settingBundle.getString("missedServerUrl") + (typeDialog == 0 ? (" " + settingBundle.getString("returnToEnterData")) : ""), serverUrlField);
            return false;
        }
        if (StringUtils.isEmpty(config.getLogin())) {
            showDialog(okButton.getScene().getWindow(), 2, typeDialog, settingBundle.getString("missedUserLogin") + (typeDialog == 0 ? (" " + settingBundle.getString("returnToEnterData")) : ""), loginField);
            return false;
        }
        // A password is required only when the config's Windows-login flag is false.
        if (BooleanUtils.isFalse(config.isUseWindowsLogin()) && StringUtils.isEmpty(config.getPassword())) {
            showDialog(okButton.getScene().getWindow(), 2, typeDialog, settingBundle.getString("missedPassword") + (typeDialog == 0 ? (" " + settingBundle.getString("returnToEnterData")) : ""), passwordField);
            return false;
        }
        // Any change against the updateConfig snapshot resets the request batch size to 100 and
        // flags a reload for the main or the additional accounts, depending on the config number.
        if (!selectedConfig.equalsByFields(copyConfig)) {
            WriterController.getInstance().setMaxCountCardInfosPerRequest(100);
            if (config.getNumberConfig() == 1) {
                needUpdateNotifications = true;
            } else {
                needUpdateAdditionusersNotifications = true;
            }
        }
        return true;
    }

    /**
     * Shows a JavaFX alert in a Swing JDialog, 320 by 100 before scaling, and disables the
     * settings frame until it closes. typeIcon and typeDialog are passed through to
     * AlertDialogController, and textField is focused again when the user confirms.
     */
    public void showDialog(final Window owner, final int typeIcon, final int typeDialog, final String msg, final TextField textField) {
        try {
            final ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.alterDialog.messages",new Locale(locale), new UTF8Control());
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telsaria/thesis/reminderfx/windows/alterDialog/alertDialog.fxml"), bundle);
            Parent root = loader.load();

            final int width = (int) ScalerHelper.scale(320d);
            final int height = (int) ScalerHelper.scale(100d);
            final Scene scene = new Scene(root, width, height);
            scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());

            final JDialog alertFrame = new ClearJDialog(itFrame);
            JFXPanel alertContentPanel = new JFXPanel();
            alertFrame.setTitle(bundle.getString("windowHeaderWarning"));
            alertContentPanel.setPreferredSize(new Dimension(width, height));
            alertContentPanel.setMinimumSize(new Dimension(width, height));
            alertContentPanel.setScene(scene);
            alertFrame.getContentPane().add(alertContentPanel);
            alertFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            alertFrame.setIconImage(ThemeHelper.appImage);
            alertFrame.setResizable(false);

            itFrame.setEnabled(false);

            WindowHelper.moveDialogToCenter(alertFrame);
            alertFrame.pack();
            alertFrame.setVisible(true);

            final AlertDialogController alertController = loader.getController();
            alertController.init(msg, typeIcon, typeDialog, alertFrame);
            alertFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    ((JDialog) e.getSource()).removeWindowListener(this);
                    // Runs after the alert closes. A close command of "Ok" returns the user to the
                    // faulty field. Any other command abandons the edit: the main dialog cancels
                    // outright.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            itFrame.setEnabled(true);
                            itFrame.requestFocus();
                            if ("Ok".equals(alertController.getCloseCommand())) {
                                if (textField != null) {
                                    textField.requestFocus();
                                }
                            } else {
                                if (selectedConfig.getNumberConfig() == 1) {
                                    cancel();
                                } else {
                                    // In additional mode an entry that had no URL text is dropped
                                    // and replaced by a placeholder numbered -1, so the forced
                                    // save runs in additional mode. A filled entry is restored
                                    // from the snapshot and moved to the end of the list.
                                    // saveConfig(true) then stores the list and closes.
                                    if (StringUtils.isEmpty(copyConfig.getTextShowUrl())) {
                                        userListData.remove(selectedConfig);
                                        selectedConfig = new Config();
                                        selectedConfig.setNumberConfig(-1);
                                    } else {
                                        selectedConfig = (Config) copyConfig.clone();
                                        userListData.remove(selectedConfig);
                                        userListData.add(selectedConfig);
                                    }
                                    updateFields(selectedConfig);
                                    saveConfig(true);
                                }
                            }
                        }
                    });
                }
            });

            alertController.setScene(scene);
            // Escape and Enter map to the alert's cancel and OK actions, which lead to the close
            // handling above.
            scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent keyEvent) {
                    if (keyEvent.getCode() == KeyCode.ESCAPE) {
                        alertController.cancelAction(keyEvent);
                    } else if (keyEvent.getCode() == KeyCode.ENTER) {
                        alertController.okAction(keyEvent);
                    }
                }
            });
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            itFrame.setEnabled(true);
        }
    }

    public Config getSelectedConfig() {
        return selectedConfig;
    }

    /**
     * Removal is disabled only for a selected entry with empty URL text, that is, the blank
     * new-account entry. It stays enabled when nothing is selected.
     */
    private void setRemoveEnable() {
        if (selectedConfig != null && !StringUtils.isNotEmpty(selectedConfig.getTextShowUrl())) {
            removeUserRecord.setDisable(true);
        } else {
            removeUserRecord.setDisable(false);
        }
    }

    /**
     * Runs on the JavaFX thread after the frame has closed. It detaches handlers, empties the
     * lists and sets fields to null so that this controller and its scene can be collected. No
     * method that uses selectedConfig works afterwards.
     */
    private void clearForGC() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (userList != null) {
                    if (userList.getOnKeyPressed() != null) {
                        userList.setOnKeyPressed(null);
                    }
                    if (userList.getOnMouseClicked() != null) {
                        userList.setOnMouseClicked(null);
                    }
                    userList.getItems().removeAll(userList.getItems());
                    userList.getItems().clear();
                    userList.setItems(FXCollections.<Config>observableArrayList());
                }

                if (userListData != null) {
                    userListData.removeAll(userListData);
                    userListData.clear();
                    userListData = null;
                }

                if (languageComboBox != null) {
                    languageComboBox.getItems().removeAll(languageComboBox.getItems());
                    languageComboBox.getItems().clear();
                    languageComboBox.setItems(FXCollections.<String>observableArrayList());
                    languageComboBox.setSelectionModel(null);
                }

                if (languageList != null) {
                    languageList.removeAll(languageList);
                    languageList.clear();
                    languageList = null;
                }
                removeMouseClickedHandler(okButton);
                removeMouseClickedHandler(cancelButton);
                removeMouseClickedHandler(removeUserRecord);
                removeMouseClickedHandler(selectBrowserButton);

                removeActionHandler(useWindowsUser);
                removeActionHandler(useData);
                removeActionHandler(proxyButton);
                removeActionHandler(connectButton);
                removeActionHandler(runWithSystemCheckbox);
                removeActionHandler(additionalUsersButton);
                removeActionHandler(selectBrowserButton);
                removeActionHandler(selectSoundShemeButton);
                removeActionHandler(useProxy);
                removeActionHandler(additionalUsersCheckBox);

                selectedConfig = null;
                settingBundle = null;
                copyConfig = null;
            }
        });
    }

    /**
     * Clears a mouse-click handler only when one is set; null nodes are skipped.
     */
    private void removeMouseClickedHandler(Node node) {
        if (node != null && node.getOnMouseClicked() != null) {
            node.setOnMouseClicked(null);
        }
    }

    /**
     * Clears an action handler only when one is set; null nodes are skipped.
     */
    private void removeActionHandler(ButtonBase node) {
        if (node != null && node.getOnAction() != null) {
            node.setOnAction(null);
        }
    }

    /**
     * Scales the three main containers by the display factor from ScalerHelper. initialize calls
     * it before the controls are filled.
     */
    public void scaleUI() {
        ScalerHelper.scalePane(mainPane);
        ScalerHelper.scalePane(mainGridLayout);
        ScalerHelper.scalePane(interfaceMainVBox);
    }

    /**
     * File choosers run on the Swing thread, so the text is set directly only when already on the
     * JavaFX thread and otherwise queued with runLater.
     */
    private void setTextToField(final TextField textField, final String value) {
        if(Toolkit.getToolkit().isFxUserThread()){
            textField.setText(value);
        }else {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    textField.setText(value);
                }
            });
        }
    }
}
