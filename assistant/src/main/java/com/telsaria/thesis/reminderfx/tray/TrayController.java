/*
 * Runs the tray and menu side of a reminder desktop app. It opens the settings, about and
 * exit-confirmation windows, rebuilds the server-link and card-creation menu entries, and shows a
 * short-lived new-card notification near the lower-right corner of the screen. Each window is
 * loaded from FXML with a locale bundle on the JavaFX thread and placed in a JFXPanel inside a
 * Swing dialog, and the main frame is disabled while a window is open. Flags on the one shared
 * instance stop the same window from opening twice. The notification dialog lives in a field that
 * a five-second timeline, mouse hover and the dialog's close listener all read and clear.
 */
package com.telsaria.thesis.reminderfx.tray;

import com.telsaria.thesis.assistant.utils.ThemeHelper;
import com.telsaria.thesis.reminder.ui.common.components.ClearJDialog;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminder.ws.generated.AllowCardType;
import com.telsaria.thesis.reminderfx.ApplicationStarter;
import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.listeners.WeeknessActionListener;
import com.telsaria.thesis.reminderfx.utils.ElementCreator;
import com.telsaria.thesis.reminderfx.utils.ReminderConstants;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;
import com.telsaria.thesis.reminderfx.utils.WindowHelper;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.telsaria.thesis.reminderfx.windows.about.AboutController;
import com.telsaria.thesis.reminderfx.windows.alterDialog.AlertDialogController;
import com.telsaria.thesis.reminderfx.windows.quickNotification.QuickNotificationController;
import com.telsaria.thesis.reminderfx.windows.settings.SettingsController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TrayController {

	private static Logger log = LogManager.getLogger(TrayController.class); 
	/**
	 * Unscaled size of the about window. Every use passes it through ScalerHelper.scale first.
	 */
	public static final int ABOUT_WIDTH = 445;
	public static final int ABOUT_HEIGTH = 340;
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static TrayController instance;
	/**
	 * True from showOptions until updateMenus runs after the settings dialog closes, or until
	 * building the dialog fails. The about dialog's close listener also reads it, so the main
	 * frame stays disabled while settings are still open.
	 */
	private boolean isOptionsOpen = false;
	/**
	 * True from showAbout until the about dialog's close listener runs or building fails. The
	 * settings close listener reads it to decide whether to re-enable the main frame.
	 */
	private boolean isAboutOpen = false;
	private boolean isCloseDialogOpen = false;
	/**
	 * The notification dialog currently on screen, or null. showPopupNotification builds a new one
	 * only while this is null. The timeline, the close listener and a failed build each set it
	 * back to null.
	 */
	private JDialog quickFrame = null;
	/**
	 * Single five-second keyframe that hides and disposes the notification. It is played after the
	 * notification fades in, stopped while the mouse is over it, and played again when the mouse
	 * leaves. Because stop rewinds a Timeline, each hover restarts the full five seconds.
	 */
	private Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(5), new EventHandler<ActionEvent>() {

        @Override
        public void handle(ActionEvent t) {
            // Checked here on the JavaFX thread and again inside the Swing task, because the close
            // listener may clear the field in between.
            if (TrayController.this.quickFrame != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (TrayController.this.quickFrame == null) {
                            return;
                        }
                        // The dialog is hidden and disposed before the field is cleared, so the
                        // next showPopupNotification call can build a fresh one.
                        TrayController.this.quickFrame.setVisible(false);
                        TrayController.this.quickFrame.removeAll();
                        TrayController.this.quickFrame.dispose();
                        TrayController.this.quickFrame.getRootPane().removeAll();
                        TrayController.this.quickFrame = null;
                    }
                });
           
            }
        }
    }));
	
	/**
	 * Returns the shared controller. The private constructor makes this the only way to get one.
	 */
	public static TrayController getInstance(){
		if(instance == null){
			instance = new TrayController();
		}
		return instance;
	}
	
	private TrayController(){
		
	}
	
	public void closeApp() {
		// The flag blocks a second exit dialog. It is reset in that dialog's window-closed
		// listener, or when building the dialog fails.
		if (!isCloseDialogOpen) {
			isCloseDialogOpen = true;
			// Type -1 and the localized exit question go to AlertDialogController.init. If the
			// dialog closes with "Ok", its close listener saves state and ends the process.
			showDialog(-1,
					ResourceBundle.getBundle(
							"com.telsaria.thesis.reminderfx.resources.messages",
							new Locale(WriterController.getInstance()
									.getReminderConfig().getLocale()),
							new UTF8Control()).getString("exitSubmitMsg"));
		}
	}
	
	public void showOptions(){
		// The flag is set here, before the dialog is built inside runLater, so a second quick
		// call does not pass this check.
		if (!isOptionsOpen){
			isOptionsOpen = true;
			Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The main frame is disabled while settings are open. The close listener
						// re-enables it only when the about dialog is not also open.
						if(ApplicationStarter.getJFrame() != null){
							ApplicationStarter.getJFrame().setEnabled(false);
						}
						// The main config is refreshed and made the active one before the settings
						// form is loaded, so the form reads current values.
						WriterController.getInstance().updateMainConfig();
						WriterController.getInstance().setConfig(WriterController.getInstance().getMainConfig());
						ResourceBundle bundle = ResourceBundle.getBundle(
		                        "com.telsaria.thesis.reminderfx.windows.settings.messages",
		                        new Locale(WriterController.getInstance()
		                                        .getReminderConfig().getLocale()),
		                        new UTF8Control());
			            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telsaria/thesis/reminderfx/windows/settings/settings.fxml"), bundle);
			            Parent root = loader.load();
			            int widthSetting;
						// Unscaled width is 500 on Unix and Mac and 450 elsewhere. Height is 591
						// on every platform. The same scaled numbers size both the scene and the
						// JFXPanel.
						if (OSValidator.isUnix() || OSValidator.isMac()) {
			                widthSetting = (int) ScalerHelper.scale(500);
			            } else {
			            	widthSetting = (int) ScalerHelper.scale(450);
			            }
			            int heightSetting = (int) ScalerHelper.scale(591);
			            final Scene scene = new Scene(root, widthSetting, heightSetting);
			            scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());
			            JFrame parentFrame = ApplicationStarter.getJFrame();
			            // With no main frame, an empty frame is made to own the dialog. The close
			            // listener disposes that frame later.
			            if(parentFrame == null){
			                parentFrame = ElementCreator.createEmptyParentFrame(bundle
			                        .getString("windowHeader"));
			            }
			            final JDialog optionsFrame = new ClearJDialog(parentFrame);
			            optionsFrame.setLocationRelativeTo(null);
			            JFXPanel optionFrameContentPanel = new JFXPanel();
			            optionsFrame.setTitle(bundle.getString("windowHeader"));
			            // Preferred and minimum size both match the scene, so pack() fits the
			            // dialog around the scene.
			            optionFrameContentPanel.setPreferredSize(new java.awt.Dimension(widthSetting, heightSetting));
			            optionFrameContentPanel.setMinimumSize(new java.awt.Dimension(widthSetting, heightSetting));
			            optionFrameContentPanel.setScene(scene);
			            optionsFrame.getContentPane().add(optionFrameContentPanel);
			            optionsFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			            optionsFrame.setIconImage(ThemeHelper.appImage);
			            optionsFrame.addWindowListener(new WindowAdapter() {
			                @Override
			                public void windowClosed(WindowEvent e) {
			                	if (ApplicationStarter.getJFrame() != null){
				            		ApplicationStarter.getJFrame().setEnabled(!isAboutOpen);
				            		ApplicationStarter.getJFrame().requestFocus();
				            	}
			                    Platform.runLater(new Runnable() {
									
									@Override
									public void run() {
										updateMenus();
									}
								});
			                    ((JDialog) e.getSource()).removeWindowListener(this);
			                    // Off Mac, an owner that is not the main frame must be the empty
			                    // frame made above, so it is disposed along with the dialog.
			                    if (!OSValidator.isMac()
			                    		&& (!((JDialog) e.getSource()).getParent().equals(ApplicationStarter.getJFrame()))) {
			                        ((JFrame) ((JDialog) e.getSource()).getParent()).dispose();
			                    }
			                }
			            });
			            WindowHelper.moveDialogToCenter(optionsFrame);
			            optionsFrame.pack();
			            optionsFrame.setVisible(true);
			            // The controller is fetched only after the dialog is visible. It receives
			            // the dialog so it can close it from its own buttons.
			            final SettingsController settingsController = (SettingsController) loader.getController();
			            settingsController.initMainSetting(optionsFrame);
						settingsController.setScene(scene);
						// Escape cancels the settings. Enter saves them through saveConfig(false).
						scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
								
							@Override
							public void handle(KeyEvent keyEvent) {
								if(keyEvent.getCode() == KeyCode.ESCAPE){
									settingsController.cancel();
								}else if(keyEvent.getCode() == KeyCode.ENTER){
									settingsController.saveConfig(false);
								}
							}
						});
						// Already set before the task was queued. If anything above throws, the
						// catch clears it so the dialog can be opened again.
						isOptionsOpen = true;
			            optionsFrame.setResizable(false);
						
					} catch (Exception e) {
						isOptionsOpen = false;
						if(ApplicationStarter.getJFrame() != null){
							ApplicationStarter.getJFrame().setEnabled(!isAboutOpen);
						}
						log.error(e.getMessage(), e);
					}
				}
			});
		}
	}
	
	/**
	 * Same flow as showOptions, except the config is only switched to the main one and not
	 * refreshed. The flag is also cleared directly in the close listener rather than through
	 * updateMenus.
	 */
	public void showAbout(){
		if (!isAboutOpen){
			isAboutOpen = true;
			Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
					try {
						if(ApplicationStarter.getJFrame() != null){
							ApplicationStarter.getJFrame().setEnabled(false);
						}
						WriterController.getInstance().setConfig(WriterController.getInstance().getMainConfig());
						ResourceBundle bundle = ResourceBundle.getBundle(
		                        "com.telsaria.thesis.reminderfx.windows.about.messages",
		                        new Locale(WriterController.getInstance()
		                                        .getReminderConfig().getLocale()),
		                        new UTF8Control());
			            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telsaria/thesis/reminderfx/windows/about/about.fxml"), bundle);
			            Parent root = loader.load();
			            // Scene and panel both use the scaled ABOUT_WIDTH by ABOUT_HEIGTH, so
			            // pack() produces a fixed-size dialog.
			            final Scene scene = new Scene(root, ScalerHelper.scale(ABOUT_WIDTH), ScalerHelper.scale(ABOUT_HEIGTH));
			            scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());
			            JFrame parentFrame = ApplicationStarter.getJFrame();
			            if(parentFrame == null){
			                parentFrame = ElementCreator.createEmptyParentFrame(bundle
			                        .getString("windowHeader"));
			            }
			            final JDialog aboutFrame = new ClearJDialog(parentFrame);
			            JFXPanel aboutContentPanel = new JFXPanel();
			            aboutFrame.setTitle(bundle.getString("windowHeader"));
			            aboutContentPanel.setPreferredSize(new java.awt.Dimension((int)ScalerHelper.scale(ABOUT_WIDTH), (int)ScalerHelper.scale(ABOUT_HEIGTH)));
			            aboutContentPanel.setMinimumSize(new java.awt.Dimension((int)ScalerHelper.scale(ABOUT_WIDTH), (int)ScalerHelper.scale(ABOUT_HEIGTH)));
			            aboutContentPanel.setScene(scene);
			            aboutFrame.getContentPane().add(aboutContentPanel);
			            aboutFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			            aboutFrame.setIconImage(ThemeHelper.appImage);
			            aboutFrame.setResizable(false);
			            aboutFrame.addWindowListener(new WindowAdapter() {
			                @Override
			                public void windowClosed(WindowEvent e) {
			                	if (ApplicationStarter.getJFrame() != null){
				            		// Keeps the main frame disabled if the settings dialog is
				            		// still open.
				            		ApplicationStarter.getJFrame().setEnabled(!isOptionsOpen);
				            		ApplicationStarter.getJFrame().requestFocus();
				            	}
			                    isAboutOpen = false;
			                    ((JDialog) e.getSource()).removeWindowListener(this);
			                    // Off Mac, disposes the empty owner frame when the dialog was not
			                    // owned by the main frame.
			                    if (!OSValidator.isMac()
			                    		&& (!((JDialog) e.getSource()).getParent().equals(ApplicationStarter.getJFrame()))) {
			                        ((JFrame) ((JDialog) e.getSource()).getParent()).dispose();
			                    }
			                }
			            });
			            WindowHelper.moveDialogToCenter(aboutFrame);
			            aboutFrame.pack();
			            aboutFrame.setVisible(true);
			            final AboutController aboutController = (AboutController) loader.getController();
			            aboutController.init(aboutFrame);
						aboutController.setScene(scene);
						scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
								
							@Override
							public void handle(KeyEvent keyEvent) {
								if (keyEvent.getCode() == KeyCode.ESCAPE){
									aboutController.cancel(keyEvent);
								}
							}
						});
			            isAboutOpen = true;
						
					} catch (Exception e) {
						// Clears the flag and restores the main frame, unless settings are open,
						// so the about window can be tried again.
						isAboutOpen = false;
						if(ApplicationStarter.getJFrame() != null){
							ApplicationStarter.getJFrame().setEnabled(!isOptionsOpen);
						}
						log.error(e.getMessage(), e);
					}
				}
			});
		}
	}

	/**
	 * Builds one listener per URL. The base listener's actionPerformed runs first, then the URL is
	 * opened on the JavaFX thread with false as the second argument.
	 */
	public ActionListener generateOpenTezisListener(final String url){
		WeeknessActionListener openTezisListener = new WeeknessActionListener() {
			
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent e) {
				super.actionPerformed(e);
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						WriterController.getInstance().openUrl(url, false);
					}
				});
			}
		};
		return openTezisListener;
	}
	
	/**
	 * Runs on the JavaFX thread after the settings dialog closes. It clears the settings flag,
	 * applies sync-timer changes, and rebuilds the main window when the locale changed.
	 */
	private void updateMenus(){
		  WriterController controller = WriterController.getInstance();
		  isOptionsOpen = false;
		  // Backdates the last timer run by one full sync period plus one second. For example, a
		  // period of "15" gives now minus (15*60*1000 + 1000) = now minus 901000 ms. The period
		  // string must parse as a long, or a NumberFormatException is thrown here.
		  controller.setLastTimeRunningTimer(Calendar.getInstance().getTimeInMillis() - Long.parseLong(WriterController.getInstance().getReminderConfig().getPeriodisitySynch()) * 60 * 1000 - 1000);
  		  // The timer is restarted only when settings asked for a notification update and the
  		  // locale is unchanged. When the locale changed, the window reload below runs instead.
  		  if (SettingsController.isNeedUpdateNotifications() 
  				  && ApplicationStarter.oldLocale.equals(WriterController.getInstance().getReminderConfig().getLocale())) {
  			controller.setConfig(WriterController.getInstance().getMainConfig());
			if (controller.getTimerSynchInfo().getStatus().compareTo(Animation.Status.STOPPED) != 0) {
				controller.getTimerSynchInfo().stop();
			}
			// Restarts the sync timer at the period in seconds minus 0.2. A period of "15" gives
			// 15*60 - 0.2 = 899.8 seconds.
			controller.playFromTimerSynchInfo(Duration.seconds(Double.parseDouble(WriterController.getInstance().getReminderConfig().getPeriodisitySynch()) * 60 - 0.2));
          }
  		  // A changed locale reloads the main notification window on the Swing thread so its texts
  		  // use the new bundle.
  		  if (!ApplicationStarter.oldLocale.equals(controller.getReminderConfig().getLocale())) {
  			  SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							Preferences userPrefs= Preferences.userNodeForPackage(ApplicationStarter.class);
			                // The current position is saved first so the reload below reads it
			                // back from the same preferences node.
			                WindowHelper.saveMainWindowPosition(ApplicationStarter.getJFrame(), userPrefs);
			                try {
			                    // Saved bounds default to (0, 0), a scaled 500 by 300 size, and an
			                    // iconified state when nothing was stored.
			                    ApplicationStarter.loadNotificationWindow( getClass().getResource("/com/telsaria/thesis/reminderfx/windows/newNotifications/ReminderFx.fxml"),
			                    		WindowHelper.getThemeByOS(), 
			                    		userPrefs.getInt("reminderApp.x", 0), 
			                    		userPrefs.getInt("reminderApp.y", 0), 
			                    		userPrefs.getInt("reminderApp.width", (int)ScalerHelper.scale(500)), 
			                    		userPrefs.getInt("reminderApp.height", (int)ScalerHelper.scale(300)),
			                    				userPrefs.getInt("reminderApp.extendedState", JFrame.ICONIFIED));
			                    // oldLocale is updated only after a successful load. After an
			                    // IOException the locale still differs, so the next updateMenus
			                    // call tries the reload again.
			                    ApplicationStarter.oldLocale = WriterController.getInstance().getReminderConfig().getLocale();
			                } catch (IOException e1) {
			                    log.error(e1.getMessage(), e1);
			                }
						}
					});
  		  }
	}
	
	/**
	 * Each submenu sits in a JPopupMenu and must be followed, somewhere below it, by a JSeparator.
	 * First the submenu and every component between it and that separator are cleared. Then the
	 * entries go either into the submenu, when there are more than the configured count, or
	 * directly into the popup after the hidden submenu.
	 */
	public void updateTrayMenu(JMenu popupOpenTezis, JMenu popupCreateCard, List<AllowCardType> allowCardTypes, ResourceBundle bundle) {
		if (popupOpenTezis != null) {
			List<String> openTezisInfo = WriterController.getInstance().getUrls();
			popupOpenTezis.removeAll();
			JPopupMenu popup = (JPopupMenu)popupOpenTezis.getParent();
			// Removes each component just below the submenu until the separator is reached. If no
			// separator follows, getComponent throws ArrayIndexOutOfBoundsException.
			while(!(popup.getComponent(popup.getComponentIndex(popupOpenTezis) + 1) instanceof JSeparator)) {
				popup.remove(popup.getComponent(popup.getComponentIndex(popupOpenTezis) + 1));
			}
			// More URLs than COUNT_SERVERS_FOR_CREATE_PUPUP_MENU: one item per URL goes inside the
			// visible submenu.
			if (openTezisInfo.size() > ReminderConstants.COUNT_SERVERS_FOR_CREATE_PUPUP_MENU) {
				popupOpenTezis.setVisible(true);
				for (String key: openTezisInfo) {
					JMenuItem openTezisItem = new JMenuItem(key);
					openTezisItem.addActionListener(generateOpenTezisListener(key));
					popupOpenTezis.add(openTezisItem);
				}
				// The flat items have just been removed, so the component after the submenu is the
				// separator. It is shown here.
				popup.getComponent(popup.getComponentIndex(popupOpenTezis) + 1).setVisible(true);
			} else {
				int i = 0;
				// A single URL gets one flat item with the localized openTezisMsg label instead of
				// the address.
				if (openTezisInfo.size() == 1) {
					JMenuItem openTezisItem = new JMenuItem(bundle.getString("openTezisMsg"));
					openTezisItem.addActionListener(generateOpenTezisListener(openTezisInfo.get(0)));
					popup.add(openTezisItem, popup.getComponentIndex(popupOpenTezis) + 1);
					// Index +1 now holds the item just inserted, so this makes that item visible.
					// The separator's visibility is left unchanged.
					popup.getComponent(popup.getComponentIndex(popupOpenTezis) + 1).setVisible(true);
				} else {
					// Each URL is inserted directly after the previous one, with i as the offset
					// from the submenu.
					for (String key : openTezisInfo) {
						JMenuItem openTezisItem = new JMenuItem(key);
						openTezisItem.addActionListener(generateOpenTezisListener(key));
						popup.add(openTezisItem, popup.getComponentIndex(popupOpenTezis)
								+ ++i);
					}
					// After the loop, ++i points at the separator, which is shown only if at least
					// one item was added. With no URLs, i becomes 1 and the separator is hidden.
					// With two, the items sit at +1 and +2 and i becomes 3, so the separator at +3
					// is shown.
					popup.getComponent(
							popup.getComponentIndex(popupOpenTezis) + ++i)
							.setVisible(i != 1);
				}
				// In flat mode the submenu itself is hidden. Only the inserted items appear.
				popupOpenTezis.setVisible(false);
			}
		}
		// Same layout rules as the URL entries, for card types. Their limit is
		// COUNT_CARD_TYPES_FOR_CREATE_PUPUP_MENU, and there is no special case for a single entry.
		if (popupCreateCard != null) {
			popupCreateCard.removeAll();
			JPopupMenu popup = (JPopupMenu)popupCreateCard.getParent();
			while(!(popup.getComponent(popup.getComponentIndex(popupCreateCard) + 1) instanceof JSeparator)) {
				popup.remove(popup.getComponent(popup.getComponentIndex(popupCreateCard) + 1));
			}
			if (allowCardTypes.size() > ReminderConstants.COUNT_CARD_TYPES_FOR_CREATE_PUPUP_MENU) {
				popupCreateCard.setVisible(true);
				for (AllowCardType cardType : allowCardTypes) {
					JMenuItem createCardItem = new JMenuItem(
							cardType.getDescription());
					// Each item creates a card of the type's name. The description is used only as
					// the label.
					createCardItem.addActionListener(generateCreateListener(cardType.getName()));
					popupCreateCard.add(createCardItem);
				}
				popup.getComponent(popup.getComponentIndex(popupCreateCard) + 1).setVisible(true);
			} else {
				int i = 0;
				for (AllowCardType cardType: allowCardTypes) {					
					// Flat items are labelled with the localized "create" word, a space, and the
					// type description.
					JMenuItem createCardItem = new JMenuItem(bundle
							.getString("create")
							+ " "
							+ cardType.getDescription());
					createCardItem.addActionListener(generateCreateListener(cardType.getName()));
					popup.add(createCardItem, popup.getComponentIndex(popupCreateCard) + ++i);
				}
				// As with the URLs, the separator after the last inserted item is shown only when
				// at least one type was added. An empty list gives i = 1, which hides it.
				popup.getComponent(popup.getComponentIndex(popupCreateCard) + ++i).setVisible(i != 1);
				popupCreateCard.setVisible(false);
			}
		}
	}
	
	/**
	 * Same clearing and placement rules as updateTrayMenu, applied to the main window's menu. Each
	 * item also gets a white background and a plain Sans font at scaled size 14.
	 */
	public void updateSwingMainMenu(JMenu popupOpenTezis, JMenu popupCreateCard, List<AllowCardType> allowCardTypes, ResourceBundle bundle) {
		Font sansMenu = new Font("Sans", Font.PLAIN,(int)ScalerHelper.scale(14));
		if (popupOpenTezis != null) {
			List<String> openTezisInfo = WriterController.getInstance().getUrls();
			popupOpenTezis.removeAll();
			JPopupMenu popup = (JPopupMenu)popupOpenTezis.getParent();
			// Requires a JSeparator after the submenu in the same popup, just as updateTrayMenu
			// does.
			while(!(popup.getComponent(popup.getComponentIndex(popupOpenTezis) + 1) instanceof JSeparator)) {
				popup.remove(popup.getComponent(popup.getComponentIndex(popupOpenTezis) + 1));
			}
			if (openTezisInfo.size() > ReminderConstants.COUNT_SERVERS_FOR_CREATE_PUPUP_MENU) {
				popupOpenTezis.setVisible(true);
				for (String key: openTezisInfo) {
					JMenuItem openTezisItem = new JMenuItem(key);
					openTezisItem.setBackground(Color.WHITE);
					openTezisItem.setFont(sansMenu);
					openTezisItem.addActionListener(generateOpenTezisListener(key));
					popupOpenTezis.add(openTezisItem);
				}
				popup.getComponent(popup.getComponentIndex(popupOpenTezis) + 1).setVisible(true);
			} else {
				int i = 0;
				if (openTezisInfo.size() == 1) {
					JMenuItem openTezisItem = new JMenuItem(bundle.getString("openTezisMsg"));
					openTezisItem.setBackground(Color.WHITE);
					openTezisItem.setFont(sansMenu);
					openTezisItem.addActionListener(generateOpenTezisListener(openTezisInfo.get(0)));
					popup.add(openTezisItem, popup.getComponentIndex(popupOpenTezis) + 1);
					popup.getComponent(popup.getComponentIndex(popupOpenTezis) + 1).setVisible(true);
				} else {
					for (String key : openTezisInfo) {
						JMenuItem openTezisItem = new JMenuItem(key);
						openTezisItem.setBackground(Color.WHITE);
						openTezisItem.setFont(sansMenu);
						openTezisItem.addActionListener(generateOpenTezisListener(key));
						popup.add(openTezisItem, popup.getComponentIndex(popupOpenTezis)
								+ ++i);
					}
					// ++i lands on the separator, which stays hidden when no URL was inserted.
					popup.getComponent(
							popup.getComponentIndex(popupOpenTezis) + ++i)
							.setVisible(i != 1);
				}
				popupOpenTezis.setVisible(false);
			}
		}
		if (popupCreateCard != null) {
			popupCreateCard.removeAll();
			JPopupMenu popup = (JPopupMenu)popupCreateCard.getParent();
			while(!(popup.getComponent(popup.getComponentIndex(popupCreateCard) + 1) instanceof JSeparator)) {
				popup.remove(popup.getComponent(popup.getComponentIndex(popupCreateCard) + 1));
			}
			if (allowCardTypes.size() > ReminderConstants.COUNT_CARD_TYPES_FOR_CREATE_PUPUP_MENU) {
				popupCreateCard.setVisible(true);
				for (AllowCardType cardType : allowCardTypes) {
					JMenuItem createCardItem = new JMenuItem(
							cardType.getDescription());
					createCardItem.setBackground(Color.WHITE);
					createCardItem.setFont(sansMenu);
					createCardItem.addActionListener(generateCreateListener(cardType.getName()));
					popupCreateCard.add(createCardItem);
				}
				popup.getComponent(popup.getComponentIndex(popupCreateCard) + 1).setVisible(true);
			} else {
				int i = 0;
				for (AllowCardType cardType: allowCardTypes) {					
					JMenuItem createCardItem = new JMenuItem(bundle
							.getString("create")
							+ " "
							+ cardType.getDescription());
					createCardItem.setBackground(Color.WHITE);
					createCardItem.setFont(sansMenu);
					createCardItem.addActionListener(generateCreateListener(cardType.getName()));
					popup.add(createCardItem, popup.getComponentIndex(popupCreateCard) + ++i);
				}
				// The separator stays hidden when the card-type list is empty.
				popup.getComponent(popup.getComponentIndex(popupCreateCard) + ++i).setVisible(i != 1);
				popupCreateCard.setVisible(false);
			}
		}
	}
	
	/**
	 * On the JavaFX thread, the main config is made active and a card of the given type name is
	 * created. The call passes "create", two empty strings and an empty map.
	 */
	private ActionListener generateCreateListener(final String cardName) {
		WeeknessActionListener openTezisListener = new WeeknessActionListener() {
			
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent e) {
				super.actionPerformed(e);
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						WriterController.getInstance().setConfig(WriterController.getInstance().getMainConfig());
						WriterController.getInstance().createCardFromEmail(cardName, "create", "", "", new HashMap<String, Object>());
					}
				});
			}
		};
		return openTezisListener;
	}
	
	/**
	 * Builds a scaled 300 by 120 warning dialog on the JavaFX thread and hands it the message and
	 * type. The close listener either ends the process, if the command is "Ok", or re-enables the
	 * main frame.
	 */
	public void showDialog(final int type, final String msg) {
		Platform.runLater(new Runnable() {

					@Override
					public void run() {
						try {
							ResourceBundle bundle = ResourceBundle.getBundle(
									"com.telsaria.thesis.reminderfx.windows.alterDialog.messages",
									new Locale(WriterController.getInstance()
											.getReminderConfig().getLocale()),
									new UTF8Control());
							FXMLLoader loader = new FXMLLoader(
									getClass().getResource("/com/telsaria/thesis/reminderfx/windows/alterDialog/alertDialog.fxml"),
									bundle);
							Parent root = loader.load();
							final Scene scene = new Scene(root, ScalerHelper.scale(
									300), ScalerHelper.scale(120));
							scene.getStylesheets().add(
									WindowHelper.getThemeByOS().toExternalForm());
							JFrame parentFrame = ApplicationStarter.getJFrame();
							if (parentFrame == null) {
								parentFrame = ElementCreator
										.createEmptyParentFrame(bundle
												.getString("windowHeader"));
							}
							final JDialog alertFrame = new ClearJDialog(parentFrame);
							JFXPanel alertContentPanel = new JFXPanel();
							// The dialog title uses windowHeaderWarning. windowHeader is used only
							// for an empty owner frame.
							alertFrame.setTitle(bundle
									.getString("windowHeaderWarning"));
							alertContentPanel.setPreferredSize(new java.awt.Dimension(
									(int) ScalerHelper.scale(300),
									(int) ScalerHelper.scale(120)));
							alertContentPanel.setMinimumSize(new java.awt.Dimension(
									(int) ScalerHelper.scale(300),
									(int) ScalerHelper.scale(120)));
							alertContentPanel.setScene(scene);
							alertFrame.getContentPane().add(alertContentPanel);
							alertFrame
									.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
							alertFrame.setIconImage(ThemeHelper.appImage);
							alertFrame.setResizable(false);
							WindowHelper.moveDialogToCenter(alertFrame);
							alertFrame.pack();
							alertFrame.setVisible(true);
							// The main frame is disabled only after the dialog is visible. A
							// failure before this point leaves it enabled, and the catch
							// re-enables it as well.
							if (ApplicationStarter.getJFrame() != null) {
								ApplicationStarter.getJFrame().setEnabled(false);
							}
							final AlertDialogController alertController = (AlertDialogController) loader
									.getController();
							// The third argument passed to init is always 0 here.
							alertController.init(msg, type,
									0, alertFrame);
							alertController.setScene(scene);
							scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

								@Override
								public void handle(KeyEvent keyEvent) {
									// Escape cancels, whichever button has focus.
									if (keyEvent.getCode() == KeyCode.ESCAPE) {
										alertController.cancelAction(keyEvent);
									} else if (keyEvent.getCode() == KeyCode.ENTER) {
										alertController.okAction(keyEvent);
									}
								}
							});
							alertFrame.addWindowListener(new WindowAdapter() {

								@Override
								public void windowClosed(WindowEvent e) {
									// The constant comes first in the comparison, so a null close
									// command counts as a cancel rather than throwing.
									if ("Ok".equals(alertController.getCloseCommand())) {
										if (ApplicationStarter.getJFrame() != null) {
											// With a main frame, its position is saved to the
											// package preferences after the iconified-state flag
											// is set. With no main frame, only an iconified
											// extended state is stored.
											WindowHelper.setIsSaveIconifiedState(true);
											WindowHelper
													.saveMainWindowPosition(
															ApplicationStarter
																	.getJFrame(),
															Preferences
																	.userNodeForPackage(ApplicationStarter.class));
										} else {
											Preferences.userNodeForPackage(
													ApplicationStarter.class).putInt(
													"reminderApp.extendedState",
													JFrame.ICONIFIED);
										}
										// Cards are written out only when there is something to
										// save: task cards are marked old and saved, and loaded
										// user cards are saved separately.
										if (!WriterController.getInstance()
												.getAllTasks().isEmpty()) {
											WriterController.getInstance()
													.updateCardsStatusToOld();
											WriterController.getInstance()
													.saveToXml();
										}
										if (!WriterController.getInstance()
												.getAlreadyLoadedCards().isEmpty()) {
											WriterController.getInstance()
													.saveUserCardsToXml();
										}
										// System.exit ends the JVM, so on the "Ok" path nothing
										// after this line in the listener runs.
										System.exit(0);
									} else {
										if (ApplicationStarter.getJFrame() != null) {
											ApplicationStarter.getJFrame().setEnabled(
													true);
											ApplicationStarter.getJFrame()
													.requestFocus();
										}
									}
									((JDialog) e.getSource())
											.removeWindowListener(this);
									// Off Mac, disposes the empty owner frame when the dialog was
									// not owned by the main frame.
									if (!OSValidator.isMac()
											&& (!((JDialog) e.getSource()).getParent()
													.equals(ApplicationStarter
															.getJFrame()))) {
										((JFrame) ((JDialog) e.getSource())
												.getParent()).dispose();
									}
									// Reached only when the command was not "Ok". This lets
									// closeApp open the exit dialog again.
									isCloseDialogOpen = false;
								}
							});

						} catch (Exception e) {
							log.error(e.getMessage(), e);
							// After a failure the exit flag is reset, so closeApp can show the
							// dialog again.
							isCloseDialogOpen = false;
							if (ApplicationStarter.getJFrame() != null) {
								ApplicationStarter.getJFrame().setEnabled(true);
							}
						}

					}
				});
	}
	
	/**
	 * A background task waits 50 ms, then, holding WriterController.LOCKER, builds a notification
	 * only if none is showing and some new card has not yet been quick-notified. The content is
	 * filled on the JavaFX thread. After 250 ms it fades in above the taskbar, the timeline hides
	 * it five seconds later, and a sound may play.
	 */
	public void showPopupNotification() {
	        Task<Integer> task = new Task<Integer>() {
	            @Override
	            protected Integer call() throws Exception {
	            	Thread.sleep(50);
	            	synchronized (WriterController.LOCKER) {
		                if(quickFrame == null && WriterController.getInstance().getNewTasks().size() > 0){
		                	boolean isShowNotification = false;
		                	// The loop works on a new list built from the current one, so changes
		                	// to the live list do not affect it.
		                	List<Card> newTasks = new ArrayList<> (WriterController.getInstance().getNewTasks());
		            		 for(Card card: newTasks){
		            			 if(card.isNew() && !card.isQuickNotified()){
		            				 isShowNotification = true;
		            				 break;
		            			 }
		            		 }
		                	if(isShowNotification){
					            // The dialog is assigned inside the lock, so a concurrent call
					            // sees a non-null field and builds no second one while this one is
					            // being filled.
					            quickFrame = new ClearJDialog();
					            final JFXPanel popupNotificationPanel = new JFXPanel();
					            Platform.runLater(new Runnable() {
	
					                @Override
					                public void run() {
					                    try{
					                        ResourceBundle bundle = ResourceBundle.getBundle(
					                                "com.telsaria.thesis.reminderfx.windows.quickNotification.messages",
					                                new Locale(WriterController.getInstance()
					                                                .getReminderConfig().getLocale()),
					                                new UTF8Control());
					                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telsaria/thesis/reminderfx/windows/quickNotification/quickNotification.fxml"), bundle);
					                        Parent root = loader.load();
					                        final Scene scene = new Scene(root, ScalerHelper.scale(200), ScalerHelper.scale(200));
					                        scene.getStylesheets().add(WindowHelper.getThemeByOS().toExternalForm());
					                        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
	
					                        popupNotificationPanel.setScene(scene);
					                        quickFrame.getContentPane().add(popupNotificationPanel);
					                        // The dialog is undecorated and always on top, with no
					                        // icon, so it floats above other windows.
					                        quickFrame.setIconImage(null);
					                        quickFrame.setAlwaysOnTop(true);
					                        quickFrame.setUndecorated(true);
					                        if(!OSValidator.isUnix()){
					                        	// Alpha 0 makes the AWT background fully
					                        	// transparent, matching the transparent scene fill.
					                        	// This is skipped on Unix.
					                        	quickFrame.setBackground(new java.awt.Color(0,255,0,0));
					                        }
					                        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
					                        final int width   = gd.getDisplayMode().getWidth();
					                        final int height  = gd.getDisplayMode().getHeight();
					                        quickFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					                        // The bottom screen inset is the space a taskbar takes
					                        // on that edge. It is kept so the notification sits
					                        // just above it.
					                        Insets scnMax = Toolkit.getDefaultToolkit().getScreenInsets(quickFrame.getGraphicsConfiguration());
					                        final int taskBarSizeBottom = scnMax.bottom;
					                        // Starting position, before the height is known. For
					                        // example, on a 1920 by 1080 screen with a 40-pixel
					                        // bottom inset and unscaled 210 and 2, this gives x =
					                        // 1710 and y = 1038.
					                        quickFrame.setLocation((int)(width - ScalerHelper.scale(210)), (int)(height - taskBarSizeBottom - ScalerHelper.scale(2)));
					                        quickFrame.pack();
					                        // Kept hidden until the fade-in task has moved it up
					                        // by its packed height.
					                        quickFrame.setVisible(false);
					                        QuickNotificationController quickNotificationController = (QuickNotificationController) loader.getController();
		
					                        List<Card> newTasks = new ArrayList<> ();
		
					                        // Rebuilt from the live list at this point, so only
					                        // cards that are still new and not yet quick-notified
					                        // reach the controller.
					                        for(Card card: WriterController.getInstance().getNewTasks()){
												if(card.isNew() && !card.isQuickNotified()){
												 	newTasks.add(card);
												}
											}
		
					                        quickNotificationController.init(quickFrame, newTasks);
	
					                        // All pending new tasks are dropped once handed over,
					                        // so the next call finds none and shows nothing for
					                        // them.
					                        WriterController.getInstance().setNewTasks(new ArrayList<Card>());
	
					                        Task<Integer> task = new Task<Integer>(){
					                            @Override
					                            protected Integer call() throws Exception {
					                                Thread.sleep(250);
					                                final int heightFrame = quickFrame.getHeight();
					                                // With translucency support, the dialog starts at
					                                // opacity 0 and moves up by its own height. With the
					                                // example above and a height of 150, y becomes 888.
					                                // Opacity then rises by 0.01 every 5 ms over 100
					                                // steps, about half a second, ending at 0.99.
					                                // Without translucency support, the dialog is shown
					                                // at its starting position.
					                                if(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)){
					                                	quickFrame.setOpacity(0);
					                                	popupNotificationPanel.setSize((int)ScalerHelper.scale(200), heightFrame);
						                                popupNotificationPanel.setMinimumSize(new java.awt.Dimension((int)ScalerHelper.scale(200),heightFrame));
						                                quickFrame.setLocation((int)(width - ScalerHelper.scale(210)), (int)(height - taskBarSizeBottom - ScalerHelper.scale(2) - heightFrame));
						                                quickFrame.setVisible(true);
						                                for (int i = 0; i < 100; i++) {
						                                    quickFrame.setOpacity(i*0.01f);
						                                    try { 
						                                        Thread.sleep(5);
						                                    } catch (InterruptedException e) {
						                                        log.debug(e.getMessage(), e);
						                                    }
						                                }
					                                } else{
					                                	quickFrame.setVisible(true);
					                                }
					                                
					                                // The five-second countdown starts only after the
					                                // fade-in has finished.
					                                timeline.play();
					                                return 201;
					                            }
					                        };
	
					                        new Thread(task).start();
	
					                        // Sound is checked 250 ms later on its own thread, and
					                        // only when the sound scheme setting is on.
					                        Task<Integer> taskSound = new Task<Integer>() {
					                            @Override
					                            protected Integer call() throws Exception {
					                                Thread.sleep(250);
					                                if(WriterController.getInstance().getReminderConfig().isUseSoundScheme()){
					                                    Platform.runLater(new Runnable() {
	
					                                        @Override
					                                        public void run() {
					                                            try{
					                                                // The configured file is used only if the path is
					                                                // non-empty and the file exists. Otherwise the
					                                                // default path is used.
					                                                String pathToSoundScheme = !StringUtils.isEmpty(WriterController.getInstance().getReminderConfig().getPathToSoundScheme()) 
					                                                		&& new File(WriterController.getInstance().getReminderConfig().getPathToSoundScheme()).exists() ?
					                                                   WriterController.getInstance().getReminderConfig().getPathToSoundScheme() : WriterController.getInstance().getDefaultPathToSoundScheme();
					                                                MediaPlayer mediaPlayer = new MediaPlayer(new Media("file:///" + pathToSoundScheme.replaceAll("\\\\", "/").replaceAll(" ", "%20")));
					                                               
					                                                mediaPlayer.setStartTime(Duration.ZERO);
					                                                // Playback is limited to the first 5000 ms of the
					                                                // file.
					                                                mediaPlayer.setStopTime(new Duration(5000));
					                                                mediaPlayer.play();
					                                            }catch (Exception e){
					                                                log.debug(e.getMessage(), e);
					                                            }
					                                        }
					                                    });
					                                }
					                                return 201;
					                            }
					                        };
	
					                        new Thread(taskSound).start();
	
					                    }catch (IOException e){
					                        log.error(e.getMessage(), e);
					                        // Clearing the field after a load failure lets a later
					                        // call build a new notification.
					                        quickFrame = null;
					                    }
					                }
					            });
	
					            // Hovering stops the timeline, which rewinds it. Leaving plays it
					            // again from the start, so the notification stays five more
					            // seconds.
					            popupNotificationPanel.addMouseListener(new MouseAdapter() {
					                @Override
					                public void mouseEntered(MouseEvent e) {
					                    timeline.stop();
					                }
	
					                @Override
					                public void mouseExited(MouseEvent e) {
					                    timeline.play();
					                }
					            });
	
					            // Closing stops the timer, clears the field at once, and disposes
					            // the dialog later on the Swing thread.
					            quickFrame.addWindowListener(new WindowAdapter() {
									@Override
									public void windowClosed(WindowEvent e) {
										timeline.stop();
										final JDialog frame = (JDialog) e.getSource();
				                        frame.removeWindowListener(this);
				                        SwingUtilities.invokeLater(new Runnable() {
	
				                            @Override
				                            public void run() {
				                                frame.removeAll();
				                                frame.dispose();
				                                frame.getRootPane().removeAll();
				                            }
				                        });
				                        quickFrame = null;
		                                // Removes only the first listener in the panel's list. The
		                                // hover adapter added above is the only one this code
		                                // adds.
		                                if (popupNotificationPanel.getMouseListeners().length > 0) {
		                                	popupNotificationPanel.removeMouseListener(popupNotificationPanel.getMouseListeners()[0]);
				                        }
									}
								});
		                	}	
		                }
	            	}
	                
	                // Returns 0 whether or not a notification was shown.
	                return 0;
	            }
	        };
	        // The 50 ms wait and the lock both run on this new thread, so the caller is not
	        // blocked.
	        new Thread(task).start();
	}
	
}
