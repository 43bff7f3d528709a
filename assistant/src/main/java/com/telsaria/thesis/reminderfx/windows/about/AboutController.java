/*
 * Drives the About window. It shows the logo and version, links for web and mail, and either a
 * link to install a newer release or, when upgrading is not enabled, a text saying only an
 * administrator can do it. initialize fills the view after FXML injection, and init hands over the
 * hosting Swing dialog. installNewVersion asks for confirmation through a dialog built by
 * createJDialog, then installs into the folder of the running jar once that dialog closes with Ok.
 */
package com.telsaria.thesis.reminderfx.windows.about;

import com.telsaria.thesis.assistant.utils.ThemeHelper;
import com.telsaria.thesis.reminder.ui.common.components.ClearJDialog;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminderfx.ApplicationStarter;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;
import com.telsaria.thesis.reminderfx.utils.WindowHelper;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.telsaria.thesis.reminderfx.windows.alterDialog.AlertDialogController;
import com.telsaria.thesis.reminderfx.windows.common.BaseController;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;

import javax.swing.JDialog;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AboutController extends BaseController implements Initializable
{

    private static Logger log = LogManager.getLogger(AboutController.class);

    @FXML
    protected Button okButton;

    @FXML
    protected VBox mainVBox;

    @FXML
    protected Text versionTezis;

    @FXML
    protected ImageView telsariaLogoView;

    @FXML
    protected VBox aboutVbox;

    @FXML
    protected Hyperlink newVersionAvailableLink;

    /**
     * Kept so the deferred task in initialize can read messages after the method has returned.
     */
    protected ResourceBundle aboutBundle ;

    public void initialize(URL url, ResourceBundle bundle) {
        aboutBundle = bundle;
        Image img = new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/telsaria_logo.png"));
        telsariaLogoView.setImage(img);
        // Asked for later on the FX application thread rather than now, since during initialize
        // the loaded nodes are not yet in a scene.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                okButton.requestFocus();
            }
        });

        // The bundle's version entry is a format pattern, e.g. a pattern with one %s and version
        // 3.1 gives that text with 3.1 in its place.
        versionTezis.setText(String.format(bundle.getString("version"),WriterController.getInstance().getVersion()));
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                newVersionAvailableLink.setVisible(WriterController.getInstance().isNewVersionAvailable());
                // With a new version but upgrading not enabled, the link is taken out and a text
                // wrapped at 400 pixels is appended at the end of aboutVbox instead.
                if(WriterController.getInstance().isNewVersionAvailable()  &&  ! WriterController.getInstance().isUpgradeEnable()) {
                    Text onlyAdminUpgradeText = new Text();
                    onlyAdminUpgradeText.setFontSmoothingType(FontSmoothingType.LCD);
                    onlyAdminUpgradeText.setStrokeType(StrokeType.OUTSIDE);
                    onlyAdminUpgradeText.setStrokeWidth(0.0);
                    onlyAdminUpgradeText.getStyleClass().add("myText");
                    onlyAdminUpgradeText.setText(aboutBundle.getString("newVersionAvailableOnlyAdmin"));
                    onlyAdminUpgradeText.setWrappingWidth(400);
                    aboutVbox.getChildren().remove(newVersionAvailableLink);
                    aboutVbox.getChildren().add(onlyAdminUpgradeText);
                }
            }
        });

        ScalerHelper.scalePane(mainVBox);
    }

    /**
     * Stores the Swing dialog that hosts this view in the inherited itFrame field.
     */
    public void init(JDialog itFrame){
        this.itFrame=itFrame;
    }

    @FXML
    public void cancel(Event event){
        removeFrame();
        removeScene();
    }

    @FXML
    private void openUrl(ActionEvent event){
        // The hyperlink's shown text is used as the address, so the link text itself is the URL
        // that is opened.
        WriterController.getInstance().openUrl(((Hyperlink) event.getSource()).getText(), false);

    }

    @FXML
    private void openMail(ActionEvent event){
        // Likewise, the link text is taken as the mail address.
        WriterController.getInstance().openMail(((Hyperlink) event.getSource()).getText());
    }

    @FXML
    private void installNewVersion(ActionEvent event){
        try{

            // Type 1, typeDialog 0, a 300 by 100 size scaled through ScalerHelper, and
            // DISPOSE_ON_CLOSE; the question key differs for Windows and other systems.
            JDialog alertFrame = createJDialog(1,
                    ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages",
                            new Locale(WriterController.getInstance().getReminderConfig().getLocale()),new UTF8Control()).getString(OSValidator.isWindows()?"installQuestion":"installQuestionLinux"),
                    (int)ScalerHelper.scale(300),(int) ScalerHelper.scale(100),"windowHeaderInfo", 0, JDialog.DISPOSE_ON_CLOSE);

            // With DISPOSE_ON_CLOSE, windowClosed fires after the dialog is disposed, and the
            // answer is then read from AlertDialogController's static globalCloseCommand.
            alertFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    if ("Ok".equals(AlertDialogController.globalCloseCommand)) {
                        try {
                            // Turns the jar location URL into a folder path for this OS: drops
                            // the file name and decodes escapes, e.g. "/C:/My%20App/a.jar"
                            // becomes "C:\My App" on Windows.
                            WriterController.getInstance().installNewReminderVersion(new File(ApplicationStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI().resolve(".")).getPath());
                        } catch (IOException e1) {
                            log.error(e1.getMessage(),e1);
                        } catch (URISyntaxException e1) {
                            log.error(e1.getMessage(),e1);
                        }
                    } else if ("Cancel".equals(AlertDialogController.globalCloseCommand)) {
                        // Cancel resets the shared value to empty; any other value leads to no
                        // action.
                        AlertDialogController.globalCloseCommand="";
                    }
                    ((JDialog) e.getSource()).removeWindowListener(this);
                }
             });
        } catch (IOException e1) {
            // Raised when the alert FXML cannot be loaded, so no dialog is shown and nothing is
            // installed.
            log.error(e1.getMessage(),e1);
        }
    }

    /**
     * Builds and shows a Swing dialog that hosts an alert view. The FXML is loaded with the alert
     * messages bundle in the configured locale and put in a Scene of the given size with the OS
     * theme stylesheet. That scene goes in a JFXPanel inside a ClearJDialog titled by the bundle
     * entry for headerMsg. type, msg and typeDialog are passed unread to the alert controller,
     * which is set up only after the dialog is visible. Callers attach their listeners to the
     * returned dialog.
     */
    public JDialog createJDialog(final int type, String msg, int width, int heigth, String headerMsg, int typeDialog, int closeType) throws IOException {
        ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.windows.alterDialog.messages",
                new Locale(WriterController.getInstance().getReminderConfig().getLocale()),
                new UTF8Control());
        FXMLLoader loader = new FXMLLoader(AboutController.this.getClass().getResource("/com/telsaria/thesis/reminderfx/windows/alterDialog/alertDialog.fxml"), bundle);
        Parent root = (Parent) loader.load();
        final Scene scene = new Scene(root, width, heigth);
        scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());
        JDialog alertFrame = new ClearJDialog();
        final JFXPanel alertContentPanel = new JFXPanel();
        alertFrame.setTitle(bundle.getString(headerMsg));
        // Preferred and minimum size both fix the panel at width by heigth, so pack below sizes
        // the dialog around it.
        alertContentPanel.setPreferredSize(new Dimension(width, heigth));
        alertContentPanel.setMinimumSize(new Dimension(width, heigth));
        alertContentPanel.setScene(scene);
        alertFrame.getContentPane().add(alertContentPanel);
        alertFrame.setDefaultCloseOperation(closeType);
        alertFrame.setIconImage(ThemeHelper.appImage);
        alertFrame.setResizable(false);
        WindowHelper.moveDialogToCenter(alertFrame);

        alertFrame.pack();
        alertFrame.setVisible(true);
        final AlertDialogController alertController = loader.getController();
        alertController.init(msg, type, typeDialog, alertFrame);
        alertController.setScene(scene);
        // Enter activates Cancel when its button has focus and OK otherwise; Escape always
        // cancels.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(final KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    if (alertController.getDialogCancelButton().isFocused()) {
                        alertController.cancelAction(keyEvent);
                    } else {
                        alertController.okAction(keyEvent);
                    }

                } else if (keyEvent.getCode() == KeyCode.ESCAPE) {
                    alertController.cancelAction(keyEvent);
                }
            }
        });

        return alertFrame;
    }

}
