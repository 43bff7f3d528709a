/*
 * Edits the proxy login, host, password and port of one Config in a dialog. setSelectedConfig must
 * be called before init, which fills the fields from that config and shows its URL. The success
 * action writes the fields back into the config and then closes the dialog and scene, while cancel
 * closes without writing. A listener keeps the port field to text that Integer.parseInt accepts,
 * or empty.
 */
package com.telsaria.thesis.reminderfx.windows.settings.proxy;

import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.windows.common.BaseController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.swing.JDialog;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ProxyFormController extends BaseController implements Initializable {
    private static Logger log = LogManager.getLogger(ProxyFormController.class);

    private Config selectedConfig;

    @FXML
    private TextField loginProxyField;
    @FXML
    private TextField proxyUrlField;
    @FXML
    private PasswordField passwordProxyField;
    @FXML
    private TextField portProxyField;

    @FXML
    private Label currentUrlLabel;

    @FXML
    private VBox mainVBox, mainVBoxInTab;

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        // Rejects any edit that does not parse as an int by restoring the old text: "80" changed
        // to "80a" goes back to "80". Empty text is allowed, and so is a leading minus followed by
        // digits.
        portProxyField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                try {
                    if (StringUtils.isNotEmpty(newValue))
                        Integer.parseInt(newValue);
                    portProxyField.setText(newValue);
                } catch (Exception ex) {
                    log.debug(ex.getMessage(), ex);
                    portProxyField.setText(oldValue);
                }
            }
        });

        ScalerHelper.scalePane(mainVBox);

        ScalerHelper.scalePane(mainVBoxInTab);
    }

    public void setSelectedConfig(Config selectedConfig) {
        this.selectedConfig = selectedConfig;
    }

    public void init(JDialog itFrame) {
        this.itFrame = itFrame;

        updateFields(selectedConfig);
        // Reads selectedConfig directly, so it must have been set before init is called.
        currentUrlLabel.setText(selectedConfig.getUrl() != null ? selectedConfig.getUrl().toString() : "");
    }

    @FXML
    public void doSuccessAction(Event event) {
        // The fields are written into the config before the frame and scene are removed.
        updateConfig();
        removeFrame();

        removeScene();
    }

    @FXML
    public void cancel(Event event) {
        removeFrame();

        removeScene();
    }

    private void updateFields(Config config) {
        boolean isHaveConfg = config != null;
        loginProxyField.setText(isHaveConfg ? config.getProxyLogin() : "");
        proxyUrlField.setText(isHaveConfg ? config.getProxyHost().toString() : "");
        passwordProxyField.setText(isHaveConfg ? config.getProxyPassword() : "");
        // A stored port of 0 is shown as "0", not as an empty field.
        portProxyField.setText(isHaveConfg ? config.getProxyPort() + "" : "");
    }

    private void updateConfig() {
        selectedConfig.setProxyLogin(loginProxyField.getText());
        selectedConfig.setProxyHost(proxyUrlField.getText());
        selectedConfig.setProxyPassword(passwordProxyField.getText());
        // An empty port is saved as 0; any other text has already passed the listener's parse
        // check, so parsing it here succeeds.
        selectedConfig.setProxyPort(StringUtils.isEmpty(portProxyField.getText()) ?
                0 : Integer.parseInt(portProxyField.getText()));
    }
}
