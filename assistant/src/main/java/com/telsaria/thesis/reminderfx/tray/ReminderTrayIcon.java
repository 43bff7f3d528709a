/*
 * Keeps one lazily created tray-status object that picks the system tray image from the connection
 * map and the new-task list held by WriterController. The constructor loads three plain status
 * images and three copies with a notification badge painted over them, scaling all six to the tray
 * width on Unix. updateIcon chooses all-connected, partly connected or disconnected and, while new
 * tasks exist, starts a Swing Timer that swaps between the plain and badged image; setSimpleStatus
 * stops that blinking and shows the plain image. Image changes are ignored until setTrayIcon has
 * supplied a TrayIcon.
 */
package com.telsaria.thesis.reminderfx.tray;

import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminderfx.utils.WriterController;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.peer.TrayIconPeer;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Class for tray icon status
 */
public class ReminderTrayIcon {

    private static Logger log = LogManager.getLogger(ReminderTrayIcon.class);

    private Image imageConnect = null;
    private Image imageConnectNotAll = null;
    private Image imageDisconnect = null;
    private Image imageConnectNotAllWithNotification = null;
    private Image imageDisconnectWithNotification = null;
    private Image imageConnectWithNotification = null;
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ReminderTrayIcon reminderTrayIcon = null;
    private TrayIcon trayIcon;
    /**
     * Mac icons are read from a mac subfolder; other systems use the base folder.
     */
    private static final String ICONS_FOLDER = "/com/telsaria/thesis/reminderfx/resources/iconInTray/" + (OSValidator.isMac() ? "mac/" : "");
    private Timer timer;
    /**
     * Plain status image chosen by the latest updateIcon; the blink action alternates between this
     * reference and imageWithNotification.
     */
    private Image image = null;
    private Image imageWithNotification = null;

    /**
     * getInstance method
     *
     * @return instance
     */
    public static ReminderTrayIcon getInstance() {
        if (reminderTrayIcon == null) {
            reminderTrayIcon = new ReminderTrayIcon();
        }
        return reminderTrayIcon;
    }

    /**
     * Badge image that the constructor paints over the three notification variants.
     */
    private Image imageHaveNotification = null;

    /**
     * Constructor with reminder icon images initialization
     */
    private ReminderTrayIcon() {
        // Icon files come in 16 and 32 pixel variants: 32 is used on systems that are neither
        // Windows nor Mac, 16 otherwise.
        String size = (!OSValidator.isWindows() && !OSValidator.isMac()) ? "32" : "16";
        try {
            imageConnectNotAll = ImageIO.read(getClass().getResource(ICONS_FOLDER + "connectedNotAll_" + size + ".png"));
            imageHaveNotification = ImageIO.read(getClass().getResource(ICONS_FOLDER + "haveNotification_" + size + ".png"));
            imageConnect = ImageIO.read(getClass().getResource(ICONS_FOLDER + "connectedAll_" + size + ".png"));
            imageDisconnect = ImageIO.read(getClass().getResource(ICONS_FOLDER + "disconnectedAll_" + size + ".png"));
            // The badged images are read again from the same files, so painting the badge onto
            // them below leaves the plain images untouched.
            imageConnectNotAllWithNotification = ImageIO.read(getClass().getResource(ICONS_FOLDER + "connectedNotAll_" + size + ".png"));
            imageConnectWithNotification = ImageIO.read(getClass().getResource(ICONS_FOLDER + "connectedAll_" + size + ".png"));
            imageDisconnectWithNotification = ImageIO.read(getClass().getResource(ICONS_FOLDER + "disconnectedAll_" + size + ".png"));

            // Draws the badge at the top-left corner directly onto each badged copy.
            imageConnectNotAllWithNotification.getGraphics().drawImage(imageHaveNotification, 0, 0, null);
            imageConnectWithNotification.getGraphics().drawImage(imageHaveNotification, 0, 0, null);
            imageDisconnectWithNotification.getGraphics().drawImage(imageHaveNotification, 0, 0, null);

            // for linux
            if (OSValidator.isUnix() && SystemTray.isSupported()) {
                // On Unix each image is scaled to one pixel narrower than the tray slot, with
                // height -1 keeping the aspect ratio; a 24 pixel slot gives 23 pixel wide icons.
                int trayIconWidth = SystemTray.getSystemTray().getTrayIconSize().width;

                imageConnectNotAll = imageConnectNotAll.getScaledInstance(trayIconWidth - 1, -1, Image.SCALE_SMOOTH);
                imageConnect = imageConnect.getScaledInstance(trayIconWidth - 1, -1, Image.SCALE_SMOOTH);
                imageDisconnect = imageDisconnect.getScaledInstance(trayIconWidth - 1, -1, Image.SCALE_SMOOTH);

                imageConnectNotAllWithNotification = imageConnectNotAllWithNotification.getScaledInstance(trayIconWidth - 1, -1, Image.SCALE_SMOOTH);
                imageConnectWithNotification = imageConnectWithNotification.getScaledInstance(trayIconWidth - 1, -1, Image.SCALE_SMOOTH);
                imageDisconnectWithNotification = imageDisconnectWithNotification.getScaledInstance(trayIconWidth - 1, -1, Image.SCALE_SMOOTH);
            }
            imageConnectNotAll.flush();
            imageConnect.flush();
            imageDisconnect.flush();
            imageConnectNotAllWithNotification.flush();
            imageConnectWithNotification.flush();
            imageDisconnectWithNotification.flush();
        } catch (IOException ex) {
            // A read error is only logged, leaving every image not yet read as null.
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Set tray icon
     *
     * @param trayIcon - tray icon
     */
    public void setTrayIcon(TrayIcon trayIcon) {
        this.trayIcon = trayIcon;
    }

    /**
     * Update tray icon status
     */
    public void updateIcon() {
        WriterController controller = WriterController.getInstance();
        boolean isConnected = false;
        boolean isAllConnected = true;
        // A running blink timer is stopped first, so a repeated call does not leave an older timer
        // toggling the image.
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }
        // One true value sets isConnected and one false value clears isAllConnected; for {a:true,
        // b:false} the result is partly connected, and an empty map counts as all connected.
        for (String key : controller.getUrlStatusConnectMap().keySet()) {
            if (controller.getUrlStatusConnectMap().get(key)) {
                isConnected = true;
            } else {
                isAllConnected = false;
            }
        }
        if (isAllConnected) {
            image = imageConnect;
            imageWithNotification = imageConnectWithNotification;
        } else if (isConnected) {
            image = imageConnectNotAll;
            imageWithNotification = imageConnectNotAllWithNotification;
        } else {
            image = imageDisconnect;
            imageWithNotification = imageDisconnectWithNotification;
        }
        // The first image is shown at once; with new tasks it is the badged one, and the timer
        // then toggles every 650 ms.
        setTrayIconImage(controller.getNewTasks().isEmpty() ? image : imageWithNotification);
        if (!controller.getNewTasks().isEmpty()) {
            timer = new Timer(650, createBlinkAction());
            timer.start();
        } else {
            setTrayIconImage(image);
        }
    }

    /**
     * Set tray icon image
     *
     * @param image - image to set
     */
    protected void setTrayIconImage(final Image image) {
        // Without a TrayIcon the request is ignored.
        if (trayIcon == null) {
            return;
        }
        // The change is posted to the Swing event thread, so it takes effect after this call
        // returns.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                trayIcon.setImage(image);
                // On Unix the tray canvas is also repainted by hand through repaintTrayIcon.
                if (OSValidator.isUnix()) {
                    repaintTrayIcon();
                }
            }
        });
    }

    /**
     * Set icon with status
     *
     * @param controller - current instance of WriterController
     */
    public void setSimpleStatus(WriterController controller) {
        // Returns before touching the timer when no TrayIcon is set.
        if (trayIcon == null) {
            return;
        }
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }
        boolean isConnected = false;
        boolean isAllConnected = true;
        // Same connection rule as updateIcon, but only the plain image is shown and no blinking is
        // restarted.
        for (String key : controller.getUrlStatusConnectMap().keySet()) {
            if (controller.getUrlStatusConnectMap().get(key)) {
                isConnected = true;
            } else {
                isAllConnected = false;
            }
        }
        if (isAllConnected) {
            setTrayIconImage(imageConnect);
        } else if (isConnected) {
            setTrayIconImage(imageConnectNotAll);
        } else {
            setTrayIconImage(imageDisconnect);
        }
    }

    /**
     * Get image icons
     *
     * @return image Disconnect
     */
    public Image getImageDisconnect() {
        return imageDisconnect;
    }

    /**
     * Builds the Timer's action, which runs on the Swing event thread at every tick.
     */
    private Action createBlinkAction() {
        return new AbstractAction("Icon load action") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Compares references: while the tray shows the plain status image it switches to
                // the badged one, otherwise back to the plain one.
                Image img = trayIcon.getImage();
                if (img == image) {
                    setTrayIconImage(imageWithNotification);
                } else {
                    setTrayIconImage(image);
                }
            }
        };
    }

    private void repaintTrayIcon() {
        try {
            // Reads the TrayIcon's private peer field by reflection, then the canvas field of the
            // peer's class, and paints that canvas with its own Graphics.
            Field peer = TrayIcon.class.getDeclaredField("peer");
            peer.setAccessible(true);
            TrayIconPeer trayIconPeer = (TrayIconPeer) peer.get(trayIcon);

            Field canvas = trayIconPeer.getClass().getDeclaredField("canvas");
            canvas.setAccessible(true);
            Canvas trayIconCanvas = (Canvas) canvas.get(trayIconPeer);

            Graphics g = trayIconCanvas.getGraphics();
            try {
                trayIconCanvas.paint(g);
            } finally {
                // getGraphics returns null when the canvas is not displayable, so dispose runs
                // only on an obtained context.
                if (g != null) {
                    g.dispose();
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // When either field does not exist or cannot be read, the repaint is skipped and only
            // a debug message is logged.
            log.debug(e.getMessage(), e);
        }
    }
}
