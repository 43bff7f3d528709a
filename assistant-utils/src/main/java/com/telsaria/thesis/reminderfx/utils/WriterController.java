/*
 * Singleton controller between the JavaFX reminder screens and ReminderWSClient. It switches the
 * client between the stored server configs, logs in and out, and turns server notifications into
 * Card objects. It merges those cards with locally saved cards and with the per-user "new" flags
 * in alreadyLoadedCards. It also persists configs and cards to XML, and on Windows to the
 * registry. The main refresh path is loadAllCards: for each config it calls setConfig, connect,
 * loadInfo (which calls loadUserCardInfo) and disconnect, then rebuilds allTasks. Because connect,
 * loadInfo and the status maps all read the client's current config, setConfig must come first,
 * and config switching by loadAllCards, updateAvailableAllowCardTypes and
 * refreshNewVersionFromServer is serialized on LOCKER.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.assistant.utils.JavaVersionHelper;
import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminder.forNewReminder.ConfigWorker;
import com.telsaria.thesis.reminder.forNewReminder.RegistryHelper;
import com.telsaria.thesis.reminder.forNewReminder.ReminderConfig;
import com.telsaria.thesis.reminder.forNewReminder.ServerInfo;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;
import com.telsaria.thesis.reminder.ws.common.LogWriter;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminder.ws.generated.AllowCardType;
import com.telsaria.thesis.reminder.ws.generated.NotificationType;
import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.data.Cards;
import com.telsaria.thesis.reminderfx.data.UserCards;
import com.telsaria.thesis.reminderfx.data.UserCardsXmlList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.util.Duration;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class WriterController {
	/**
	 * Monitor held by loadAllCards, updateAvailableAllowCardTypes and refreshNewVersionFromServer,
	 * so one of them cannot switch the client's current config while another is mid-sequence.
	 */
	public static final Object LOCKER = new Object();
	public static final Object REFRESH_LOCKER = new Object();
	public static final Object TIMER_LOCKER = new Object();
	private static Logger log = LogManager.getLogger(WriterController.class);
	private String DEFAULT_SOUND_FILE = "notificationSound.aiff";
	/**
	 * Created lazily by getInstance; it stays null if the constructor throws, so a later
	 * getInstance call tries to construct again.
	 */
	private static WriterController instance;
	private List<Card> allTasks;
	private List<Card> newTasks;
	private boolean isConnected = false;
	private Timeline timerSynchInfo;
	/**
	 * Keyed by the config number as a string ("1" for the main config); true means the last login
	 * for that config succeeded. Written only by connect(true) and the failure branch of
	 * loadAllCards; read by isAllDisconnected.
	 */
	private Map<String, Boolean> urlStatusConnectMap = new HashMap<>();
	/**
	 * Same keys as urlStatusConnectMap; each value is "<formatted time>: <localized status>" from
	 * the latest attempt for that config.
	 */
	private Map<String, String> urlStatusMsgMap = new HashMap<>();
	private ResourceBundle bundle;
	/**
	 * One entry per server login plus URL, each holding a map from card id to its "new" flag. It
	 * is read from XML in the constructor and written back by saveUserCardsToXml.
	 */
	protected List<UserCards> alreadyLoadedCards;
	/**
	 * Card types the user may create; filled by updateAvailableAllowCardTypes with only the
	 * entries whose isAllowCreate is true.
	 */
	protected List<AllowCardType> allowCardTypesForCreated = new ArrayList<>();
	protected List<AllowCardType> allowCardTypesForUpdated = new ArrayList<>();

	/**
	 * Epoch milliseconds of the last sync-timer run. The constructor starts it one full sync
	 * period in the past.
	 */
	private long lastTimeRunningTimer;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy mm:ss");

	private String version;
	private boolean isMainConfigLastConnectSuccessful = false;

	
	/**
	 * Result of the last refreshNewVersionFromServer call, or whatever setNewVersionAvailable
	 * stored.
	 */
	private boolean isNewVersionAvailable = false;
	
	private int maxCountCardInfosPerRequest = 100;

	/**
	 * Cached pool used by executeWithMaxWaitTime, so slow browser or mail launches run off the
	 * caller's thread.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	private ReminderWSClient reminderWSClient;
	/**
	 * Construction is guarded by the monitor of ReminderWSClient.class, so two first callers
	 * cannot both build an instance. Any failure inside the constructor surfaces here as a
	 * NullPointerException.
	 */
	public static WriterController getInstance() {
		synchronized (ReminderWSClient.class) {
			if (instance == null) {
				instance = new WriterController();
			}
		}
		return instance;
	}

	/**
	 * Derives an install folder from the URL of this class file. Unix trace:
	 * "jar:file:/opt/app/lib/x.jar!/com/.../WriterController.class" becomes
	 * "/opt/app/lib/x.jar!/..." after the prefixes are stripped, then "/opt/app/lib/x.jar" after
	 * the cut at "!/". The last separator is at index 12, and 12 - 4 = 8 gives "/opt/app". The
	 * result is therefore the parent of a three-letter folder such as lib.
	 */
	public static String getParentJarFolder() {
		// Get the location of the class within the filesystem.
		String name =
				WriterController.class.getName().replace('.', '/');
		String s =
				WriterController.class.getResource("/"+name+".class").toString();

		// Strip the URL scheme prefixes and collapse doubled slashes.
		s = s.replace('/', File.separatorChar);
		s = s.replace("jar:", "");
		s = s.replace("file:", "");
		// Runs until no "//" pair is left, so a run of three or more slashes also collapses to
		// one.
		while (s.contains("//"))
		{
			s = s.replace("//", "/");
		}
		// Cut off the path inside the jar.
		if (s.contains("!/"))
			s = s.substring(0, s.indexOf("!/"));
		// Handles the Windows form, where the earlier separator replacement already rewrote "!/"
		// as "!\".
		if (s.contains("!\\"))
			s = s.substring(0, s.indexOf("!\\"));

		// Drop the file name and the four characters before its separator.
		return s.substring(0, s.lastIndexOf(File.separatorChar) - 4);
	}
	
	/**
	 * Places the default sound file in the folder computed by getParentJarFolder.
	 */
	public String getDefaultPathToSoundScheme() {
		return getParentJarFolder() + File.separator + DEFAULT_SOUND_FILE;
	}	

	/**
	 * The stale properties file is deleted before the web-service client is initialised. Any
	 * exception, including a non-numeric sync period, is logged and rethrown as a
	 * NullPointerException, so construction either completes fully or leaves no instance.
	 */
	private WriterController() {
        try {
			removeOldConfigFiles();
            reminderWSClient = ReminderWSClient.getInstance();
            reminderWSClient.init();

			allTasks = new ArrayList<>();
			newTasks = new ArrayList<>();
			this.urlStatusConnectMap = new HashMap<>();
			this.urlStatusMsgMap = new HashMap<>();
			bundle = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages", new Locale("ru"), new UTF8Control());
			// When the XML holds no user-card entries, one empty entry is seeded for each config,
			// so that loadInfo finds a match for every server.
			alreadyLoadedCards = XmlHelper.readUserCardsFromXml();
			if (alreadyLoadedCards.isEmpty()) {
			    updateAlreadyLodadedUserCards();
			}
			// The period is in minutes. A value of "5" sets the field to now minus 300000 ms, so
			// the first timer check sees a full period as already elapsed.
			lastTimeRunningTimer = Calendar.getInstance().getTimeInMillis() - Long.parseLong(getReminderConfig().getPeriodisitySynch()) * 60*1000;
			version = getAssistantVersionFromFile();

		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			throw new NullPointerException("Reminder ws client is null");
        }
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Takes the code-source path up to its last '/' and turns %20 back into spaces; no other
	 * escapes are decoded. It then reads ../VERSION from there. For /opt/app/lib/x.jar that is
	 * /opt/app/VERSION. It returns "?" when the file is missing or cannot be read.
	 */
	protected String getAssistantVersionFromFile() {
		String runningFolder = WriterController.class.getProtectionDomain().getCodeSource().getLocation().getPath()
				.substring(0, WriterController.class.getProtectionDomain().getCodeSource().getLocation().getPath().lastIndexOf("/"))
				.replace("%20", " ");
		if (new File(runningFolder + "/../VERSION").exists()) {
			try (FileInputStream versionStream = new FileInputStream(new File(runningFolder + "/../VERSION"))) {
				return IOUtils.toString(versionStream).trim();
			} catch (IOException e) {
				log.debug(e.getMessage(),e);
				return "?";
			}
		}
		return "?";
	}

	/**
	 * Returns the first 36 characters of the trimmed name if they form an 8-4-4-4-12 group of word
	 * characters, e.g. "0a1b2c3d-0000-1111-2222-333344445555.xml" gives the 36-character prefix.
	 * Shorter or non-matching names give "".
	 */
	public static String getId(String fileName) {
		String result;
		if (fileName.trim().length() >= 36) {
			result = fileName.trim().substring(0, 36);
		} else {
			result = "";
		}
		if (result.matches("^\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}$")) {
			return result;
		}
		return "";
	}

	/**
	 * Plain flag exposed through the accessors below; nothing in this class reads it.
	 */
	private boolean saveLock = false;

	public boolean isSaveLock() {
		return saveLock;
	}

	public void setSaveLock(boolean saveLock) {
		this.saveLock = saveLock;
	}

	/**
	 * Logs in with the client's current config and reports [alias string, Boolean connected]. The
	 * status message is stored for that config number on success and on failure. The connect map
	 * is updated only when isNeedUpdateStatus is true. The success text is localized with the
	 * reminder config's locale.
	 */
	public synchronized List<Object> connect(boolean isNeedUpdateStatus) {
		String timeLastConnect = FormatterHelper.formatDate(Calendar.getInstance().getTime());
		String status;
		try {
		    reminderWSClient.login();
			isConnected = true;
			if (isMainConfig()) {
				isMainConfigLastConnectSuccessful = true;
			}
			ResourceBundle localizeErrorsRb = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages", new Locale(WriterController.getInstance().getReminderConfig().getLocale()), new UTF8Control());
			status = localizeErrorsRb.getString("connectedSuccessMsg");
			// The last-connect time is recorded on the config only after a successful login.
			getConfig().setTimeLastConnect(timeLastConnect);
		} catch (Exception ex) {
			isConnected = false;
			if (isMainConfig()) {
				isMainConfigLastConnectSuccessful = false;
			}
			// Prefers the cause's message, since login failures typically arrive wrapped, and
			// falls back to the exception's own message.
			status = FormatterHelper.localizeErrorMsg(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
			log.debug(ex.getMessage(), ex);
		}
		urlStatusMsgMap.put(String.valueOf(reminderWSClient.getConfig().getNumberConfig()), timeLastConnect + ": " + status);
		List<Object> connectedNames = new ArrayList<>();
		connectedNames.add(FormatterHelper.formatUserAllias(reminderWSClient.getConfig().getLogin(), reminderWSClient.getConfig().getUrlString()));
		connectedNames.add(isConnected);
		if (isNeedUpdateStatus) {
			urlStatusConnectMap.put(String.valueOf(reminderWSClient.getConfig().getNumberConfig()), isConnected);
		}
		return connectedNames;
	}

	/**
	 * Config number 1 is treated as the main config throughout this class.
	 */
	protected boolean isMainConfig() {
		return 1 == getConfig().getNumberConfig();
	}

	/**
	 * The login@url label is captured before logout; the local connected flag is cleared whatever
	 * the logout call does.
	 */
	public List<String> disconnect() {
		List<String> connectedNames = new ArrayList<>();
		connectedNames.add(reminderWSClient.getConfig().getLogin() + "@" + reminderWSClient.getConfig().getUrlString());
	    reminderWSClient.logout();

		setConnected(false);
		return connectedNames;
	}

    /**
     * Fetches notifications for the current config and maps each one to a Card. A failed fetch
     * (IOException) is logged and yields an empty list. Only status codes "10" and "20" mark a
     * card as overdue.
     */
    public List<Card> loadUserCardInfo() {
        List<Card> records = new ArrayList<>();
        List<Card> overdueTasks = new ArrayList<>();
        List<NotificationType> list = new ArrayList<>();
        try {
            list = reminderWSClient.getInfo();
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        }
        for (NotificationType notification : list) {
            Card record = new Card();
            record.setId(notification.getId());
            record.setOverdue(false);
            if (notification.getUser() != null) {
                record.setUserName(notification.getUser().getName());
                record.setUserId(notification.getUser().getId());
                record.setUserLogin(notification.getUser().getLogin());
            }
            if (notification.getCard() != null) {
                record.setCardId(notification.getCard().getId());
                record.setUrl(!notification.getCard().getUrl().contains(getConfig().getCanonicalUrlString())
                        ? getConfig().getCanonicalUrlString() + "/" + notification.getCard().getUrl().substring(notification.getCard().getUrl().lastIndexOf("/") + 1)
                        : notification.getCard().getUrl());
                record.setTheme(notification.getCard().getDescription());
                record.setFinishDatePlan(notification.getCard().getFinishDatePlan() == null ? null
                        :
                        FormatterHelper.formatDate(notification.getCard().getFinishDatePlan().toGregorianCalendar().getTime()));
                record.setCommentMsg(notification.getCard().getComment());
                // Removes the literal " null " and "(null)" fragments the server leaves in its
                // texts, e.g. "Open null (null)" becomes "Open ".
                record.setStateMsg(notification.getCard().getState().replace(" null ", " ").replace("(null)", ""));
            }
            record.setDescription(notification.getDescription().replace(" null ", " ").replace("(null)", ""));
            record.setStatusNum(notification.getStatus());
            record.setComingDate(
                    notification.getDate() == null ? null
                            : FormatterHelper.formatDate(notification.getDate().toGregorianCalendar().getTime()));
            record.setActivity(notification.getActivity());
            if ("10".equals(record.getStatusNum()) || "20".equals(record.getStatusNum())) {
                record.setOverdue(true);
                overdueTasks.add(record);
            }
            records.add(record);
        }
        return records;
    }

	public void openUrl(String url) {
		openUrl(url, true);
	}

	public void openUrl(String url, final boolean useAnon) {
		if (url.contains("-portal")) {
			url = url.substring(0, url.indexOf("-portal"));
		}
		if (StringUtils.isNotEmpty(url)) {
			if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("www")) {
				if ((OSValidator.isUnix() || OSValidator.isMac()) && url.startsWith("www")) {
					url = "http://" + url;
				}
			} else {
				url = "http://" + url;
			}

			final String finalUrl = url;
			executeWithMaxWaitTime(new Runnable() {
				@Override
				public void run() {
					reminderWSClient.openUrl(finalUrl, useAnon);
				}
			}, 2, TimeUnit.SECONDS);
		}
	}

	/**
	 * Starts the task on the pool and blocks the caller until the task releases the semaphore or
	 * the timeout passes, whichever comes first. After a timeout the task keeps running in the
	 * background. If the task throws, the release is skipped and the caller waits the full time.
	 * An interrupt simply ends the wait.
	 */
	public void executeWithMaxWaitTime(final Runnable runnable, int maxWaitTime, TimeUnit timeUnit) {
		final Semaphore waitABit = new Semaphore(0);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				runnable.run();
				waitABit.release();
			}
		});		try {
			waitABit.tryAcquire(maxWaitTime, timeUnit);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * The address is passed as a "mailto:" URI with the same 2-second cap as openUrl.
	 */
	public void openMail(final String url) {
		if (StringUtils.isNotEmpty(url)) {
			executeWithMaxWaitTime(new Runnable() {
				@Override
				public void run() {
					reminderWSClient.openMail("mailto:" + url);
				}
			}, 2, TimeUnit.SECONDS);
		}
	}

	public List<String> getNameWithUrl() {
		List<String> resList = new ArrayList<>();
		for (Config config : getConfigs()) {
			resList.add(FormatterHelper.formatUserAllias(config.getLogin(), config.getUrlString()));
		}
		return resList;
	}

	/**
	 * Distinct URL strings of all configs, in config order; configs without a URL are skipped.
	 */
	public List<String> getUrls() {
		List<String> resList = new ArrayList<>();
		for (Config config : getConfigs()) {
			if (config.getUrl() != null) {
				if (!resList.contains(config.getUrl().toString())) {
					resList.add(config.getUrl() != null ? config.getUrl().toString() : "");
				}
			}
		}
		return resList;
	}

	public List<Card> getAllTasks() {
		return allTasks;
	}

	/**
	 * The previous list is emptied before it is replaced, so any other holder of that list
	 * reference also sees it empty.
	 */
	public void setAllTasks(List<Card> allTasks) {
		if (this.allTasks != null) {
			this.allTasks.removeAll(this.allTasks);
			this.allTasks.clear();
			this.allTasks = null;
		}
		this.allTasks = allTasks;
	}

	public List<Card> getNewTasks() {
		return newTasks;
	}

	public void setNewTasks(List<Card> newTasks) {
		this.newTasks = newTasks;
	}

	/**
	 * Writes the current cards to XML, leaving out cards whose isNew is null. getListOnlyCards
	 * first removes any trailing UI node. Write failures are only logged.
	 */
	public void saveToXml() {
		List<Card> allTasks = getListOnlyCards();
		Cards cards = new Cards(allTasks);
		for (Card card : allTasks) {
			if (card.isNew() == null) {
				cards.getRecordList().remove(card);
			}
		}
		try {
			XmlHelper.saveToXml(cards);
		} catch (JAXBException | FileNotFoundException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	public void saveUserCardsToXml() {
		UserCardsXmlList userCardsList = new UserCardsXmlList(alreadyLoadedCards);
		try {
			XmlHelper.saveUserCardsToXml(userCardsList);
		} catch (JAXBException | FileNotFoundException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	public synchronized boolean isConnected() {
		return isConnected;
	}

	public synchronized void setConnected(boolean connected) {
		isConnected = connected;
	}

	public Timeline getTimerSynchInfo() {
		return timerSynchInfo;
	}

	public void playTimerSynchInfo() {
		playFromTimerSynchInfo(null);
	}

	/**
	 * A null duration resumes from the current position; nothing happens when no timeline is set.
	 */
	public void playFromTimerSynchInfo(Duration duration) {
		if (timerSynchInfo != null) {
			if (duration == null) {
				timerSynchInfo.play();
			} else {
				timerSynchInfo.playFrom(duration);
			}
		}
	}

	/**
	 * The old timeline is stopped and its key frames are dropped before the new one is stored, so
	 * it cannot fire again.
	 */
	public void setTimerSynchInfo(Timeline timerSynchInfo) {
		if (this.timerSynchInfo != null) {
			this.timerSynchInfo.stop();
			this.timerSynchInfo.getKeyFrames().removeAll(this.timerSynchInfo.getKeyFrames());
			this.timerSynchInfo.getKeyFrames().clear();
			this.timerSynchInfo = null;
		}
		this.timerSynchInfo = timerSynchInfo;
	}

	public Config getConfig() {
		return reminderWSClient.getConfig();
	}
	
	public ReminderConfig getReminderConfig() {
		return reminderWSClient.getReminderConfig();
	}

	public List<Config> getConfigs() {
		return reminderWSClient.getConfigs();
	}

	/**
	 * A null config is ignored. Otherwise the client is re-initialised so that later login and
	 * requests go to the new endpoint. URL errors are only logged and leave the config set.
	 */
	public void setConfig(Config config) {
		if (config != null) {
			reminderWSClient.setConfig(config);
            try {
                reminderWSClient.init();
            } catch (URISyntaxException | MalformedURLException e) {
                log.error(e.getMessage(), e);
            }
		}
	}
	

	public Map<String, Boolean> getUrlStatusConnectMap() {
		return urlStatusConnectMap;
	}

	public void setUrlStatusConnectMap(Map<String, Boolean> urlStatusConnectMap) {
		this.urlStatusConnectMap = urlStatusConnectMap;
	}

	/**
	 * Rebuilds the config list with the main config first. On Windows the registry entries of the
	 * other old configs are removed (config number 2 maps to entry "1"). The list is then saved to
	 * XML, read back and written to the registry again. An empty result clears the current config.
	 */
	public void saveConfig(List<Config> updatedConfigs) {
		updatedConfigs.add(0, getMainConfig());
		// Taken out of the client's list so the registry loop below only removes entries for the
		// non-main configs.
		reminderWSClient.getConfigs().remove(getMainConfig());

		if (OSValidator.isWindows()) {
			for (Config config : reminderWSClient.getConfigs()) {
				RegistryHelper.removeByNum(String.valueOf(config.getNumberConfig() - 1));
			}
		}

        reminderWSClient.setConfigs(updatedConfigs);
		try {
			ConfigWorker.saveToXml(reminderWSClient.getConfigs());
            reminderWSClient.setConfigs(ConfigWorker.readFromXml());

			if (OSValidator.isWindows()) {
				RegistryHelper.writeAllConfigsToRegistry(reminderWSClient.getConfigs());
			}
		} catch (JAXBException | FileNotFoundException ex) {
			log.error(ex.getMessage(), ex);
		}

		if (reminderWSClient.getConfigs().isEmpty()) {
            reminderWSClient.setConfig(null);
		}
	}

    public void saveReminderConfig() {
        try {
            ConfigWorker.saveReminderConfigToXml(reminderWSClient.getReminderConfig());
            if (OSValidator.isWindows()) {
                RegistryHelper.writeReminderConfigToRegistry(reminderWSClient.getReminderConfig());
            }
        } catch (JAXBException | FileNotFoundException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

	/**
	 * Moves the given config to index 0, replacing the equal entry, then persists it, reloads it
	 * and makes it current. The client's current config is the passed object, not the copy read
	 * back from XML.
	 */
	public void saveMainConfig(Config updatedMainConfig) {
        reminderWSClient.getConfigs().remove(updatedMainConfig);
        reminderWSClient.getConfigs().add(0, updatedMainConfig);
		try {
			ConfigWorker.saveToXml(reminderWSClient.getConfigs());
            reminderWSClient.setConfigs(ConfigWorker.readFromXml());

			if (OSValidator.isWindows()) {
				RegistryHelper.writeAllConfigsToRegistry(reminderWSClient.getConfigs());
			}
		} catch (JAXBException | FileNotFoundException ex) {
			log.error(ex.getMessage(), ex);
		}

		if (reminderWSClient.getConfigs().isEmpty()) {
            reminderWSClient.setConfig(null);
		}
		setConfig(updatedMainConfig);

	}

	public void updateMainConfig() {
        reminderWSClient.updateMainConfig();
	}

	public boolean isAlwaysOnTop() {
		return reminderWSClient.getReminderConfig().isAlwaysOnTop();
	}

	public Map<String, String> getUrlStatusMsgMap() {
		return urlStatusMsgMap;
	}

	public void setUrlStatusMsgMap(Map<String, String> urlStatusMsgMap) {
		this.urlStatusMsgMap = urlStatusMsgMap;
	}

	public void createCardFromEmail(String entityName, String actionId, String subject, String body, Map<String, Object> map) {
        reminderWSClient.createCardFromEmail(entityName, actionId, subject, body, map);
    }
	
	/**
	 * Returns the config numbered 1, or null when there is none.
	 */
	public Config getMainConfig() {
		for (Config config : getConfigs()) {
			if (1 == config.getNumberConfig()) {
				return config;
			}
		}
		return null;
	}

	public List<AllowCardType> getAllowCardTypesForCreated() {
		return allowCardTypesForCreated;
	}

	public List<AllowCardType> getAllowCardTypesForUpdated() {
		return allowCardTypesForUpdated;
	}

	/**
	 * Fresh lists are assigned rather than clearing the old ones, so lists already returned by the
	 * getters keep their contents.
	 */
	public void clearCardTypesAwaylableOperations() {
		allowCardTypesForCreated = new ArrayList<>();
		allowCardTypesForUpdated = new ArrayList<>();
	}

	/**
	 * Switches the client to the main config and fetches its card types. Update permissions are
	 * collected from the full list before creation-forbidden types are removed. A RuntimeException
	 * clears both lists and returns false. Having no config clears them and returns true. The
	 * client stays on the main config afterwards.
	 */
	public boolean updateAvailableAllowCardTypes() {
		synchronized (LOCKER) {
			setConfig(getMainConfig());
			if (getConfig() != null) {
                try {
					allowCardTypesForCreated = reminderWSClient.getAllowCardTypesRequest();
					allowCardTypesForUpdated = new ArrayList<>();
                    List<AllowCardType> notPermittedCardTypes = new ArrayList<>();
                    for (AllowCardType allowCardType : allowCardTypesForCreated) {
						if (!allowCardType.isAllowCreate()) {
							notPermittedCardTypes.add(allowCardType);
                        }						
						if (allowCardType.isAllowUpdate()) {
							allowCardTypesForUpdated.add(allowCardType);
						}						
                        
                    }
                    allowCardTypesForCreated.removeAll(notPermittedCardTypes);

				} catch (RuntimeException ex) {
					log.debug(ex.getMessage(), ex);
					clearCardTypesAwaylableOperations();
					return false;
				}
			} else {
				clearCardTypesAwaylableOperations();
			}
			return true;
		}
	}

    /**
     * True when no config is marked connected, which includes an empty status map.
     */
    public boolean isAllDisconnected() {
        boolean isConnected = false;
        for (Boolean value : urlStatusConnectMap.values()) {
            if (value) {
                isConnected = true;
                break;
            }
        }
        return !isConnected;
    }

	public synchronized void removeCardInfo(final String cardInfoId) {
		reminderWSClient.removeCardInfoRequest(cardInfoId);
	}

	public synchronized int getMaxFileSize() {
        return reminderWSClient.getMaxFileSize();
    }

    public boolean refreshNewVersionFromServer() {
		synchronized (LOCKER) {
			setConfig(getMainConfig());
			try {
				String serverReminderVersion = reminderWSClient.getReminderVersion();
				String[] serverReminderVersionParts = serverReminderVersion.split("\\.");
				String[] currentReminderVersionParts = version.split("\\.");
				for (int i = 0; i < 4; i++) {
					if (Integer.parseInt(serverReminderVersionParts[i]) > Integer.parseInt(currentReminderVersionParts[i])) {
						isNewVersionAvailable = true;
						break;
					} else if (Integer.parseInt(serverReminderVersionParts[i]) < Integer.parseInt(currentReminderVersionParts[i])) {
						isNewVersionAvailable = false;
						break;
					}
				}
			} catch (Exception ex) {
				log.debug(ex.getMessage(), ex);
				isNewVersionAvailable = false;
			}
			return isNewVersionAvailable;
		}
	}

	/**
	 * Windows downloads the setup executable from the current server into the client's file path
	 * and shows a download window. Unix and Mac delegate to their own updaters. Other systems do
	 * nothing.
	 */
	public void installNewReminderVersion(String directory) throws IOException {
		if (OSValidator.isWindows()) {
			String url = reminderWSClient.getConfig().getUrlString() + "/dispatch/static/reminder-setup.exe";
			String updaterPath = ReminderWSClient.getFilePath() + "reminder-setup.exe";
			UpdateAssistantHelper.showDownloadWindow(url, updaterPath, directory);
		} else if (OSValidator.isUnix()) {
			UpdateAssistantHelper.updateLinuxVersion(reminderWSClient.getConfig().getUrlString());
		} else if (OSValidator.isMac()) {
			UpdateAssistantHelper.updateMacVersion(reminderWSClient.getConfig().getUrlString());
		}
	}

	/**
	 * Refreshes allTasks under LOCKER. The local baseline is the current task list, or the XML
	 * copy when that list is empty. If connecting is requested and windows are open, each config
	 * with a URL is connected, loaded and disconnected in turn. Loaded cards not removed from
	 * notification are collected without duplicates, and new ones also go to newTasks. Per-config
	 * failures only update the status maps. If every config is disconnected, the local baseline is
	 * used instead.
	 */
	public void loadAllCards(boolean isTryConnectToTezis, int maxCountPerRequest, boolean isNotOpenedWindows) {
		synchronized (LOCKER) {
			int countLoadedCards = 0;
			for (ServerInfo serverInfo : getServerInfos()) {
				countLoadedCards += serverInfo.getCountLoadedNotifications();
			}
			Cards cards = new Cards(new ArrayList<Card>());
			List<Card> listForNewCards = new ArrayList<>();
			setNewTasks(new ArrayList<Card>());
            List<Card> allCards = getListOnlyCards();
            List<Card> localCardList = allCards.isEmpty() ? XmlHelper.readFromXml() : new ArrayList<>(allCards);

			if (isTryConnectToTezis && !isNotOpenedWindows) {
				// Snapshot of the main config's last outcome, so a change caused by this pass can
				// be detected after the loop.
				boolean isConnected = isMainConfigLastConnectSuccessful;
                for (Config config : getConfigs()) {
					if (config.getUrl() != null) {
						try {
							config.setCountMaxLoadedPerRequest(maxCountPerRequest);
							setConfig(config);
                            // Cleared first so the isConnected check below reflects only this
                            // config's login.
                            setConnected(false);
							connect(true);
							if (!getReminderConfig().getSilentMod() && isConnected()) {
                                List<Card> recordsList = loadInfo(localCardList);
								for (Card record : recordsList) {
									if (!record.isRemovedFromNotification()) {
										if (!listForNewCards.contains(record)) {
											listForNewCards.add(record);
											if (record.isNew()) {
												getNewTasks().add(record);
											}
										}
									}
									if (!cards.getRecordList().contains(record)) {
										cards.getRecordList().add(record);
									}
								}
							}
						} catch (Exception e) {
							log.debug(e.getMessage(), e);
							String timeLastConnect = FormatterHelper.formatDate(Calendar.getInstance().getTime());
							String status = FormatterHelper.localizeErrorMsg(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
							urlStatusMsgMap.put(String.valueOf(reminderWSClient.getConfig().getNumberConfig()), timeLastConnect + ": " + status);
							urlStatusConnectMap.put(String.valueOf(reminderWSClient.getConfig().getNumberConfig()), false);
							if (isMainConfig()) {
								isMainConfigLastConnectSuccessful = false;
								clearCardTypesAwaylableOperations();
							}
						} finally {
							// Runs even after a failure, so the client is logged out before the
							// next config is selected.
							disconnect();
						}
					}
				}
				// True only when the main config's outcome flipped during this pass (false to true
				// or true to false). In that case the allowed card types are fetched again.
				if (!isConnected && isMainConfigLastConnectSuccessful || !isMainConfigLastConnectSuccessful && isConnected) {
					updateAvailableAllowCardTypes();
				}
			}
			
			// With nothing loaded on any server, or in silent mode, the old task list is emptied
			// and replaced, so only this pass's cards remain.
			if (countLoadedCards == 0 || getReminderConfig().getSilentMod()) {
				setAllTasks(FXCollections.<Card>observableArrayList());
			}
            if (isAllDisconnected()) {
                cards.setRecordList(localCardList);
                for (Card record : localCardList) {
                    if (!record.isRemovedFromNotification()) {
                        listForNewCards.add(record);
                        if (record.isNew()) {
                            getNewTasks().add(record);
                        }
                    }
                }
            }

			for (Card card : allTasks) {
				if (card.isOverdue() == null) {
					cards.getRecordList().remove(card);
				}
			}

			// The collected cards are appended after the remaining current tasks, and the combined
			// list becomes allTasks.
			List copyAllTasks = createCopyAllTasks();
			copyAllTasks.addAll(listForNewCards);
			listForNewCards.removeAll(listForNewCards);
			listForNewCards.clear();
			allTasks = copyAllTasks;

        }
	}

	public boolean isMainConfigLastConnectSuccessful() {
		return isMainConfigLastConnectSuccessful;
	}

	/**
	 * Loads server cards for the current config, if connected, and copies the
	 * removed/new/quick-notified flags and a non-empty coming date from equal local cards. Then,
	 * for the UserCards entry whose login and URL match the config, stored flags override the
	 * "new" value, and every loaded card's flag is written back. Example: local card A is new, but
	 * the stored flag for A is false, so A ends up not new.
	 */
	public List<Card> loadInfo(List<Card> localCardList) {
		List<Card> loadedCardList = new ArrayList<>();
		if (isConnected()) {
			loadedCardList = loadUserCardInfo();
		}
		UserCards currentUserCards = null;

		for (UserCards userCard : alreadyLoadedCards) {

            if (StringUtils.isNotEmpty(userCard.getServerLogin()) && userCard.getServerLogin().equals(getConfig().getServerLogin()) && userCard.getUrl() != null && userCard.getUrl().equals(getConfig().getUrl())) {
                currentUserCards = userCard;
                break;
            }
		}

		for (Card rec : localCardList) {
			if (loadedCardList.contains(rec)) {
				loadedCardList.get(loadedCardList.indexOf(rec)).setRemovedFromNotification(rec.isRemovedFromNotification());
				loadedCardList.get(loadedCardList.indexOf(rec)).setNew(rec.isNew());
				loadedCardList.get(loadedCardList.indexOf(rec)).setQuickNotified(rec.isQuickNotified());
				if (StringUtils.isNotEmpty(rec.getComingDate())) {
					loadedCardList.get(loadedCardList.indexOf(rec)).setComingDate(rec.getComingDate());
				}
			}
		}

		if (currentUserCards != null) {
			for (Card card : loadedCardList) {
				if (currentUserCards.getAlreadyLoadedCardsStatus().containsKey(card.getId())) {
					card.setNew(currentUserCards.getAlreadyLoadedCardsStatus().get(card.getId()));
				}
			}

			for (Card card : loadedCardList) {
				currentUserCards.getAlreadyLoadedCardsStatus().put(card.getId(), card.isNew());
			}
		}

		return loadedCardList;
	}

	/**
	 * Rebuilds alreadyLoadedCards so there is one entry per config, matched on server login and
	 * URL. Existing entries keep their status maps, entries for configs that no longer exist are
	 * dropped, and missing ones are added with empty maps. Kept entries come before new ones.
	 */
	public void updateAlreadyLodadedUserCards() {
        boolean isHaveConf = false;

		List<UserCards> userCards = new ArrayList<>();
		List<UserCards> oldUserCards = new ArrayList<>();
		if (getAlreadyLoadedCards().isEmpty()) {
			for (Config config : getConfigs()) {
                if (!isHaveConf) {
					UserCards newUserCards = new UserCards();
					newUserCards.setServerLogin(config.getServerLogin());
					newUserCards.setUrl(config.getUrl());
					newUserCards.setAlreadyLoadedCardsStatus(new HashMap<String, Boolean>());
					userCards.add(newUserCards);
				}

			}
		} else {
			for (Config config : getConfigs()) {
				isHaveConf = false;

				for (UserCards userCard : getAlreadyLoadedCards()) {

                    if (StringUtils.isNotEmpty(userCard.getServerLogin()) && userCard.getServerLogin().equals(config.getServerLogin()) && userCard.getUrl() != null && userCard.getUrl().equals(config.getUrl())) {
						isHaveConf = true;
						oldUserCards.add(userCard);
						break;
					}
				}
                if (!isHaveConf) {
					UserCards newUserCards = new UserCards();
					newUserCards.setServerLogin(config.getServerLogin());
					newUserCards.setUrl(config.getUrl());
					newUserCards.setAlreadyLoadedCardsStatus(new HashMap<String, Boolean>());

					userCards.add(newUserCards);
				}
			}
		}

		getAlreadyLoadedCards().clear();
		getAlreadyLoadedCards().addAll(oldUserCards);
		getAlreadyLoadedCards().addAll(userCards);
	}

    public Config getConfigByNum(int num) {
        for (Config config : getConfigs()) {
            if (config.getNumberConfig() == num) {
                return config;
            }
        }
        return null;
    }

    public boolean selectMainConfigBy(String url, String userLogin) {
        boolean result = false;
        int indexOU = url.indexOf("/o?u=");
        String serverUrl = indexOU > 0 ? url.substring(0, indexOU) :url;
        serverUrl = removeLastSlashes(serverUrl);
        for (Config config : getConfigs()) {
            if (config.getUrlString().contains(serverUrl) && isOwner(config, userLogin)) {
                setConfig(config);
                result = true;
                break;
            }
        }
        return result;
    }

    private String removeLastSlashes(String serverUrl) {
        int i = serverUrl.length() - 1;
        while (serverUrl.charAt(i) == '/') {
            i--;
        }
        serverUrl = serverUrl.substring(0, i + 1);
        return serverUrl;
    }

    protected boolean isOwner(Config config, String userLogin) {
        boolean result;
        if (StringUtils.isEmpty(config.getDomain())) {
            result = config.getLogin().equalsIgnoreCase(userLogin);
            if (!result) {
                String login = null, domain = null;
                if (config.getLogin().contains("@")) {
                    login = config.getLogin().split("@")[0];
                    domain = config.getLogin().split("@")[1];
                } else if (config.getLogin().contains("\\")) {
                    domain = config.getLogin().split("\\\\")[0];
                    login = config.getLogin().split("\\\\")[1];
                }
                if (login != null) {
                    result = isDomainOwner(domain, login, userLogin);
                }

            }
        } else {
            result = isDomainOwner(config.getDomain(), config.getLogin(), userLogin);
        }
        return result;
    }

    /**
     * Accepts "DOMAIN\login" ignoring case, then "login@DOMAIN" with exact case, then only the
     * login part of userLogin ignoring case. Example: owner CORP/ivan matches "corp\Ivan" at the
     * first check and "ivan@other" at the last, since that check ignores the domain.
     */
    private boolean isDomainOwner(String ownerDomain, String ownerLogin, String userLogin) {
        String name = ownerDomain + "\\" + ownerLogin;
        boolean result = name.equalsIgnoreCase(userLogin);
        if (!result) {
            name = ownerLogin + "@" + ownerDomain;
            result = name.equals(userLogin);
            if (!result) {
                if (userLogin.contains("@")) {
                    result = ownerLogin.equalsIgnoreCase(userLogin.split("@")[0]);
                } else if (userLogin.contains("\\")) {
                    result = ownerLogin.equalsIgnoreCase(userLogin.split("\\\\")[1]);
                } else {
                    result = ownerLogin.equalsIgnoreCase(userLogin);
                }
            }
        }
        return result;
    }

    public List<ServerInfo> getServerInfos() {
        return reminderWSClient.getServerInfoList();
    }

    public ServerInfo getServerInfoByUrl(String url) {
        return reminderWSClient.getServerInfoByUrl(url);
    }

	/**
	 * Mutates and returns the live task list, not a copy. If its last element is a JavaFX Node,
	 * that one element is removed first. The cast to Object lets the instanceof check compile
	 * against a Card-typed list.
	 */
	public List<Card> getListOnlyCards() {
		List<Card> allTasks = getAllTasks();
		if (!allTasks.isEmpty()) {
			if ((Object) allTasks.get(allTasks.size() - 1) instanceof Node) {
				allTasks.remove(allTasks.size() - 1);
			}
		}

		return allTasks;
	}

	public List<UserCards> getAlreadyLoadedCards() {
		return alreadyLoadedCards;
	}

    public boolean isNewVersionAvailable() {
        return isNewVersionAvailable;
    }

	public void setNewVersionAvailable(boolean isNewVersionAvailable) {
		this.isNewVersionAvailable = isNewVersionAvailable;
	}

    public int getMaxCountCardInfosPerRequest() {
        return maxCountCardInfosPerRequest;
    }

    public void setMaxCountCardInfosPerRequest(int maxCountCardInfosPerRequest) {
        this.maxCountCardInfosPerRequest = maxCountCardInfosPerRequest;
    }

    public long getLastTimeRunningTimer() {
		return lastTimeRunningTimer;
	}

	public void setLastTimeRunningTimer(long lastTimeRunningTimer) {
		this.lastTimeRunningTimer = lastTimeRunningTimer;
	}

    public static String getJavaVersion() {
        return JavaVersionHelper.getJavaVersion();
    }

    public static boolean is8JavaVersion() {
        return JavaVersionHelper.is8JavaVersion();
    }

    public static boolean isJavaVersion8AndLess8_40() {
        return JavaVersionHelper.isJavaVersion8AndLess8_40();
    }

    /**
     * Shallow copy into a new observable list, taken after any trailing node has been removed.
     */
    public List createCopyAllTasks() {
		ObservableList copy = FXCollections.observableArrayList();
		for (Card record : getListOnlyCards()) {
			copy.add(record);
		}
		return copy;
	}

    /**
     * Marks every current card as not new, and sets its flag to false in the first UserCards entry
     * that already holds its id.
     */
    public void updateCardsStatusToOld() {
        List<Card> allTasks = WriterController.getInstance().getListOnlyCards();
        for (Card card : allTasks) {
            card.setNew(false);
            for (UserCards userCards : WriterController.getInstance().getAlreadyLoadedCards()) {
                if (userCards.getAlreadyLoadedCardsStatus().containsKey(card.getId())) {
                    userCards.getAlreadyLoadedCardsStatus().put(card.getId(), false);
                    break;
                }
            }
        }
    }

	/**
	 * Deletes the stale properties file from the log directory if it exists; a failed delete is
	 * not reported.
	 */
	private void removeOldConfigFiles() {
		File file = new File(LogWriter.getFilePath() + "/" + "reminder-properties.xml");
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Outside Windows upgrades are always allowed. On Windows an all-users install requires admin
	 * rights, a current-user install is always allowed, and any other mode returns false.
	 */
	public boolean isUpgradeEnable() {
		if (!OSValidator.isWindows()) {
			return true;
		}
		String installMode = WriterController.getInstance().getReminderConfig().getInstallMode();
		return (ReminderConfig.ALL_USERS.equals(installMode) && PermissionTools.isAdmin()) || (ReminderConfig.CURRENT_USER.equals(installMode));
	}

    public synchronized boolean isWebSocketEnabled() {
        return reminderWSClient.getWebSocketEnabled();
    }

    public synchronized String getWebSockeType() {
        return reminderWSClient.getWebSocketType();
    }

    public synchronized Long getWebSockeKeepAliveTimeout() {
        return reminderWSClient.getWebSocketKeepAliveTimeout();
    }
}
