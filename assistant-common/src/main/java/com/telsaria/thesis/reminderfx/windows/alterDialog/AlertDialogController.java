/*
 * Drives a JavaFX alert or confirmation pane hosted in a Swing JDialog. initialize runs on FXML
 * load, sets a default warning image and clears both callbacks, so the callbacks must be set after
 * loading. init then binds the dialog, fills the text and icon, adapts the buttons to the dialog
 * type and grows the window to fit the wrapped text. The OK and cancel handlers, including the
 * window-close route, record the result in an instance field and a static field. They then run the
 * matching optional Command and close through the inherited removeFrame and removeScene.
 */
package com.telsaria.thesis.reminderfx.windows.alterDialog;

import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.windows.common.BaseController;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AlertDialogController  extends BaseController implements Initializable {
    private static Logger log = LogManager.getLogger(AlertDialogController.class);

    private final int WIDTH_DEFAULT = 300;
    private final int HEIGTH_DEFAULT = 120;
    public final static int ICON_INFO = 0;
    public final static int ICON_ERROR = 1;
    public final static int ICON_WARNING = 2;
    /**
     * DIALOG_TYPE shows both buttons relabelled yes and no and drops the icon; CONFIRM_TYPE keeps
     * the icon and only the OK button. Other values take neither branch in init.
     */
    public final static int DIALOG_TYPE = 0;
    public final static int CONFIRM_TYPE = 1;
    private @FXML
    ImageView dialogImage;
    private @FXML
    Text dialogText;
    private @FXML
    Button dialogOkButton;
    private @FXML Button dialogCancelButton;
    private @FXML BorderPane mainPane;
    private @FXML HBox buttons;
    private String closeCommand;
    /**
     * Static, so it is shared by every dialog instance: init resets it to an empty string and each
     * button handler overwrites it, so it holds the result of the most recent dialog.
     */
    public static String globalCloseCommand;
    private ResourceBundle thisBundle;

    private Command closeDialogCommand;
    private Command okCommand;

    public void initialize(URL url, ResourceBundle bundle) {
        thisBundle = bundle;
        dialogImage.setImage(new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/warning.png")));
        okCommand = null;
        closeDialogCommand = null;
    }

    /**
     * The window close button maps to okAction for CONFIRM_TYPE and to cancelAction for
     * DIALOG_TYPE, run on the JavaFX thread; the dialog then closes through removeFrame, as with
     * the buttons, after the result is set. The listener removes itself after the first close.
     */
    public void init(String msg, int typeIcon, final int typeDialogWindow, JDialog itFrame) {
        this.itFrame = itFrame;
        // Without DO_NOTHING_ON_CLOSE the JDialog would hide itself on close by Swing default,
        // before any result is recorded; here closing is routed through the listener below.
        this.itFrame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        this.itFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                Platform.runLater(() -> {
                    if (typeDialogWindow == CONFIRM_TYPE){
                        okAction(null);
                    } else {
                        cancelAction(null);
                    }
                });
                ((JDialog) e.getSource()).removeWindowListener(this);
            }
        });
        dialogText.setText(msg);
        // Measured before the wrapping width and the scaled font are applied, so this is the
        // single-line width in the initial font, used below to estimate the extra lines.
        double textWidth = dialogText.getLayoutBounds().getWidth();
        double wrappingWidth = itFrame.getWidth() - ScalerHelper.scale(72.0);
        dialogText.setFont(Font.font("System", ScalerHelper.scale(12.0)));
        dialogText.setSmooth(false);
        dialogText.setFontSmoothingType(FontSmoothingType.LCD);
        dialogImage.setImage(getImage(typeIcon));
        dialogImage.setCache(true);
        if (typeDialogWindow == CONFIRM_TYPE){
            dialogCancelButton.setVisible(false);
            buttons.getChildren().remove(dialogCancelButton);
        } else if (typeDialogWindow == DIALOG_TYPE){
            ((HBox) dialogImage.getParent()).getChildren().remove(dialogImage);
            ((VBox) dialogText.getParent()).setPadding(new Insets(0, 0, 0, ScalerHelper.scale(10.0)));
            // With the icon removed the text gets more room, so the wrapping width grows from the
            // frame width less 72 scaled units to less 40.
            wrappingWidth = itFrame.getWidth() - ScalerHelper.scale(40.0);
            dialogOkButton.setText(thisBundle.getString("yes"));
            dialogCancelButton.setText(thisBundle.getString("no"));
        }

        dialogText.setWrappingWidth(wrappingWidth);
        // Adds 20 pixels per whole extra line: for example a textWidth of 500 over a wrappingWidth
        // of 228 gives floor(2.19) = 2, so the height grows by 40. Text narrower than the wrapping
        // width adds nothing.
        itFrame.setPreferredSize(new Dimension(itFrame.getWidth(), itFrame.getHeight() +
                ((int)Math.floor(textWidth/wrappingWidth))*20));
        itFrame.setSize(new Dimension(itFrame.getWidth(), itFrame.getHeight() +
                ((int)Math.floor(textWidth/wrappingWidth))*20));
        // Empty until a handler runs, so an empty getCloseCommand result means no choice has been
        // made yet.
        closeCommand = "";
        globalCloseCommand = "";
        ScalerHelper.scalePane(mainPane);
    }

    private Image getImage(int type) {
        if (type == ICON_ERROR){
            return new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/error.png"));
        } else if (type == ICON_WARNING){
            return new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/warning.png"));
        } else if (type == ICON_INFO){
            return new Image(getClass().getResourceAsStream("/com/telsaria/thesis/reminderfx/resources/info.png"));
        }

        // Unknown icon types return null, and setImage(null) in init leaves the image view empty.
        return null;
    }

    @FXML
    public void okAction(Event event) {
        // The result is set before okCommand runs, so the callback can already read it; the frame
        // is removed only after the callback returns.
        closeCommand = "Ok";
        globalCloseCommand = "Ok";
        if (okCommand != null)
            okCommand.execute();

        removeFrame();
        removeScene();
    }

    @FXML
    public void cancelAction(Event event) {
        // Mirrors okAction with the Cancel result and closeDialogCommand.
        closeCommand = "Cancel";
        globalCloseCommand = "Cancel";
        if (closeDialogCommand != null)
            closeDialogCommand.execute();

        removeFrame();
        removeScene();
    }

    public String getCloseCommand() {
        return closeCommand;
    }

    /**
     * Converts a <code>Icon</code> to an <code>Image</code>.
     *
     * @return <code>Image</code> object representing the icon
     */
    private Image iconToImage(Icon icon) {
        if (icon instanceof ImageIcon) {
            java.awt.Image image = ((ImageIcon) icon).getImage();
            BufferedImage buffered = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
            buffered.getGraphics().drawImage(image, 0, 0, null);
            buffered.flush();
            return SwingFXUtils.toFXImage(buffered, null);
        } else {
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            // An icon that is not an ImageIcon is painted into an image matching the default
            // screen's configuration, with no component passed to paintIcon.
            BufferedImage bufferedImage = gc.createCompatibleImage(w, h);
            Graphics2D graphics = bufferedImage.createGraphics();
            icon.paintIcon(null, graphics, 0, 0);
            graphics.dispose();
            return SwingFXUtils.toFXImage(bufferedImage, null);
        }
    }

    public Button getDialogOkButton() {
        return dialogOkButton;
    }

    public Button getDialogCancelButton() {
        return dialogCancelButton;
    }

    public void setCloseDialogCommand(Command closeDialogCommand) {
        this.closeDialogCommand = closeDialogCommand;
    }

    public void setOkCommand(Command okCommand) {
        this.okCommand = okCommand;
    }
}
