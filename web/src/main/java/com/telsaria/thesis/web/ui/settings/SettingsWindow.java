/*
 * Builds the user settings dialog on top of the base settings window. It loads stored per-user
 * settings into the fields, tracks edits in string fields through value-change listeners, and
 * writes everything back only when the dialog closes with "okBtn". init replaces the OK button's
 * action: it validates, saves the window mode, and then either runs the base window's original OK
 * action (when mode or theme changed) or calls close("okBtn"). The close override commits the
 * employee's photo and facsimile, checks the notification fields, saves the settings and replaces
 * or removes the wallpaper. Uploaded wallpaper and photo files are committed as soon as they
 * arrive, so a "close" action deletes the descriptors that are still new.
 */
package com.telsaria.thesis.web.ui.settings;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.TimeField;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.components.actions.BaseAction;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaFileUpload;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.app.PersistenceToolsService;
import com.telsaria.thesis.core.app.PhotoTools;
import com.telsaria.thesis.core.app.ThesisUserSettingService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.ManualConfig;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Manual;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.app.ThesisUserSettingsTools;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;
import com.telsaria.thesis.web.ui.common.avatar.AvatarTools;
import com.telsaria.thesis.web.ui.embeddedimage.EmbeddedImageFrame;
import com.telsaria.thesis.web.ui.facsimileimage.FacsimileImageFrame;
import com.telsaria.thesis.web.ui.templates.TemplateSettingItemFrame;
import com.telsaria.thesis.web.ui.tools.AssistantIntegrationTools;
import com.telsaria.thesis.web.ui.tools.FileStorageTools;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.vaadin.shared.ui.ContentMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Members such as modeOptions, msgSingle, msgTabbed, changePasswordBtn, messages and the
 * two-argument close are not declared here and come from the extended settings window.
 */
public class SettingsWindow extends com.telsaria.cuba.web.app.ui.core.settings.SettingsWindow {

    /**
     * Serves both as a message key for the caption and as the stored wallpaper id that means no
     * custom wallpaper is set.
     */
    protected static final String DEFAULT = "default";
    /**
     * The next four names are employee attribute names read and written through getValueEx and
     * setValueEx. The avatar and mobile avatar files are derived from the photo by photoTools when
     * the settings are committed.
     */
    protected static final String IMAGE_PROPERTY = "photo";
    protected static final String AVATAR_PROPERTY = "avatar";
    protected static final String MOBILE_AVATAR_PROPERTY = "mobileAvatar";
    protected static final String FACSIMILE_PROPERTY = "facsimile";

    protected static Log log = LogFactory.getLog(SettingsWindow.class);

    @Inject
    protected GroupBoxLayout wallpaperBox;
    @Inject
    protected FileUploadField uploadField;
    @Inject
    protected Label wallpaperName;
    @Inject
    protected Button removeWallpaper;
    @Inject
    protected Embedded wallpaperEmbedded;
    @Inject
    protected LookupField appThemeField;
    /**
     * Its text is stored as the part after the pipe in the notifyUsersAboutContractLiability
     * setting, and close refuses to finish while the field is invalid.
     */
    @Inject
    protected TextField<String> notificationDay;
    @Inject
    protected CheckBox notifyUserOnlyActionsCheck;
    @Inject
    protected CheckBox notifyUserOnceADayCheck;
    @Inject
    protected CheckBox obligationsCheck;
    @Inject
    protected Button changeEmail;
    @Inject
    protected Label studioLink;
    @Inject
    protected GroupBoxLayout photoBox;
    @Inject
    protected GroupBoxLayout facsimileBox;
    @Inject
    protected FacsimileImageFrame facsimileImageFrame;
    @Inject
    protected Button removeUserPhoto;
    @Inject
    protected Button clearCookies;
    @Inject
    protected Label userPhotoName;
    @Inject
    protected FileUploadField uploadUserPhotoField;
    @Inject
    protected Embedded photoEmbedded;
    @Inject
    protected OptionsGroup openEditorMode;
    @Inject
    protected Label signatureTypeLabel;
    @Inject
    protected BoxLayout signatureTypeBox;
    @Inject
    protected OptionsGroup<String, String> signatureTypeMode;
    /**
     * The chosen time is kept in notifyOverdueCardsBySchedulerValue as an "HH:mm" string, or as an
     * empty string when the field is cleared.
     */
    @Inject
    protected TimeField<Date> notifyOverdueCardsBySchedulerField;

    @Inject
    protected UserSession userSession;
    @Inject
    protected ThesisUserSettingsTools userSettingsTools;
    @Inject
    protected DataService dataService;
    @Inject
    protected UserSettingService userSettingService;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected AssistantIntegrationTools assistantIntegrationTools;
    @Inject
    protected ThesisUserSettingService thesisUserSettingService;
    @Inject
    protected LicensingService licensing;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected FileUploadingAPI fileUploadingAPI;
    @Inject
    protected Security security;
    @Inject
    protected FileStorageTools fileStorageTools;
    @Inject
    protected FileStorageService fileStorageService;
    @Inject
    protected PhotoTools photoTools;
    @Inject
    protected AvatarTools avatarTools;
    @Inject
    protected PersistenceToolsService persistenceToolsService;
    @Inject
    protected TsWebAuthConfig webAuthConfig;
    @Inject
    protected OrgStructureService orgStructureService;
    @Inject
    protected Configuration configuration;
    /**
     * initMobileLoginQRBox checks this for null before using it.
     */
    @Inject
    protected BoxLayout mobileLoginQRBox;
    @Inject
    protected Label manual;
    @Inject
    protected Label manualFull;
    @Inject
    protected Label adminManual;
    @Inject
    protected Label mobileAppManual;
    @Inject
    protected VBoxLayout manualsLayout;
    @Inject
    protected Label confluenceLinkText;
    @Inject
    protected ComponentsFactory componentsFactory;
    /**
     * Refreshed in initManualPane, which turns each loaded item into a download link inside
     * manualsLayout.
     */
    @Inject
    protected CollectionDatasource<Manual, UUID> manualsDs;
    @Inject
    protected CheckBox voiceControlEnabled;
    @Inject
    protected TextField<String> voiceCommandsDelay;
    @Inject
    protected TabSheet tabsheet;

    /**
     * Holds the photo shown in the dialog. After an upload it is a committed descriptor that is
     * not yet attached to the employee; commitEmployeeWithPhotoAndFacsimile compares it with the
     * employee's photo attribute to detect a change.
     */
    protected FileDescriptor photoFile;
    /**
     * Set from the stored wallpaper id in initWallpaperBox and replaced by each accepted upload.
     * createWallpaperFile restores the earlier value when storing fails.
     */
    protected FileDescriptor wallpaperFile;
    /**
     * Stays null when the user has no employee record. In that case the photo cannot be uploaded
     * or removed, and the employee commit on OK is skipped.
     */
    protected Employee currentEmployee;

    /**
     * Holds "true" or "false" for the obligations checkbox. close saves it with dayCountValue as
     * "check|day", so the defaults give "false|null" when neither field is touched.
     */
    protected String checkValue = "false";
    /**
     * Stays null until a stored value or a field edit sets it. A null value is saved as the text
     * "null", which init recognises and does not copy into notificationDay.
     */
    protected String dayCountValue = null;
    /**
     * Changes only through the signature type listener; close saves the signature type only when
     * this is non-empty.
     */
    protected String signatureTypeValue = null;

    protected GlobalConfig globalConfig;
    /**
     * Set by the remove-photo action only when a photo is present, and cleared again by a new
     * upload. It is used by commitEmployeeWithPhotoAndFacsimile to delete the photo and its
     * avatars.
     */
    protected boolean isPhotoRemoved = false;
    /**
     * Marks a pending wallpaper removal. The file is deleted and the DEFAULT id is saved only in
     * close with "okBtn".
     */
    protected boolean isWallpaperRemoved = false;

    /**
     * Mirrors the open-editor option and is saved as "newTab" or "thisTab" on OK.
     */
    protected boolean useNewTab;

    /**
     * Chooses the OK path: when true, the base window's original OK action runs instead of this
     * class's close("okBtn").
     */
    protected boolean isModeOrThemeChanged = false;
    /**
     * Set once an upload produced a new wallpaper descriptor. close then stores its id and deletes
     * the previously stored wallpaper.
     */
    protected boolean isWallpaperUploadSuccessful = false;
    /**
     * These two fields and the next one hold the raw setting strings that close writes back
     * unchanged unless a listener updated them.
     */
    protected String notifyUserOnlyActionsValue = "false";
    protected String notifyUserOnceADayValue = "false";
    protected String notifyOverdueCardsBySchedulerValue = "";

    @Inject
    private Button runSubstituteActivityReport;

    @Override
    public void init(Map<String, Object> params) {
        // The flag is put into params before super.init so the base window sees it during its own
        // initialisation.
        params.put("changeThemeEnabled", true);
        super.init(params);

        // The studio download link is shown only for edition 3 and only to administrators;
        // otherwise the label is hidden.
        if (licensing.getEdition() == 3
                && userSessionTools.isCurrentUserAdministrator()) {
            studioLink.setHtmlEnabled(true);
            studioLink.setValue(String.format(
                    getMessage("studio"),
                    "http://downloads.example/files/studio.zip"));
        } else {
            studioLink.setVisible(false);
        }

        // The labels are unwrapped to Vaadin labels so their content mode can be switched to HTML
        // for the generated anchor tags.
        com.vaadin.ui.Label reminderLinks = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(getComponent("reminderLinks"));
        com.vaadin.ui.Label reminderLinuxLinks = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(getComponent("reminderLinuxLinks"));
        // Every installer, manual, font and add-on below is looked up in the "static" folder under
        // the cuba.appDir property.
        String staticDirPath = AppContext.getProperty("cuba.appDir") + File.separator + "static";

        File reminderExe = new File(staticDirPath + File.separator + "thesis-assistant-setup.exe");
        File reminderMsi = new File(staticDirPath + File.separator + "thesis-assistant-installer.msi");
        File reminderDeb = new File(staticDirPath + File.separator + "thesis-assistant.deb");
        File reminderRpm = new File(staticDirPath + File.separator + "thesis-assistant.noarch.rpm");
        File reminderTar = new File(staticDirPath + File.separator + "thesis-assistant.tar.gz");
        File reminderDmg = new File(staticDirPath + File.separator + "thesis-assistant-mac.dmg");
        globalConfig = AppBeans.get(Configuration.class).getConfig(GlobalConfig.class);

        // Becomes true only in the branch that hides both installer link labels, and later also
        // hides the reminderNet label and the "download" component.
        boolean notDownload = false;
        if ((!reminderExe.exists() && (!reminderMsi.exists() && userSessionTools.isCurrentUserAdministrator()
               || !userSessionTools.isCurrentUserAdministrator())
                && !reminderDeb.exists() && !reminderRpm.exists() && !reminderTar.exists() && !reminderDmg.exists())) {
            reminderLinks.setVisible(false);
            reminderLinuxLinks.setVisible(false);
            notDownload = true;
        } else {
            // getHref returns an empty string for a file that does not exist, and formatListHref
            // drops empty entries, so the label lists only installers that are present.
            List<String> reminderLinksList = new ArrayList<>();
            reminderLinksList.add(getHref(reminderExe, "Windows"));
            // The MSI installer link is offered only to administrators.
            if (userSessionTools.isCurrentUserAdministrator())
                reminderLinksList.add(getHref(reminderMsi, "Windows (MSI)"));
            reminderLinksList.add(getHref(reminderDmg, "Mac OS"));

            String reminderLinksString = formatListHref(reminderLinksList);
            // An empty result means none of the listed files exist, so the label is hidden instead
            // of showing an empty value.
            if (!reminderLinksString.isEmpty()) {
                reminderLinks.setContentMode(ContentMode.HTML);
                reminderLinks.setValue(reminderLinksString);
            } else {
                reminderLinks.setVisible(false);
            }

            // Linux packages go into a separate label whose text is prefixed with "Linux: ", for
            // example "Linux: <deb link>, <rpm link>" when only those two files exist.
            List<String> linuxLinksList = new ArrayList<>();
            linuxLinksList.add(getHref(reminderDeb, "deb"));
            linuxLinksList.add(getHref(reminderRpm, "rpm"));
            linuxLinksList.add(getHref(reminderTar, "tar.gz"));

            String linuxLinks = formatListHref(linuxLinksList);
            if (!linuxLinks.isEmpty()) {
                reminderLinuxLinks.setContentMode(ContentMode.HTML);
                reminderLinuxLinks.setValue("Linux: "+linuxLinks);
            } else {
                reminderLinuxLinks.setVisible(false);
            }
        }

        // The reminderNet message is formatted with the taskman.netFrameworkURL property and
        // rendered as HTML.
        com.vaadin.ui.Label label = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(getComponent("reminderNet"));
        if (notDownload) {
            label.setVisible(false);
            getComponentNN("download").setVisible(false);
        } else {
            label.setContentMode(ContentMode.HTML);
            label.setValue(String.format(
                    getMessage("reminderNet"),
                    AppContext.getProperty("taskman.netFrameworkURL")));
        }

        // The plain manual label is always hidden here; only the full, admin and mobile manuals
        // and the static files below get links.
        label = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(getComponent("manual"));
        label.setContentMode(ContentMode.HTML);
        label.setVisible(false);

        label = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(getComponent("manualFull"));
        label.setContentMode(ContentMode.HTML);

        // fileName is reused for each static file in turn. Each link is the controller URL for
        // "/static/" with the part of the web app URL before its last slash cut out, plus the file
        // name. For example, a web app URL "X/app" makes the prefix "X" disappear, and a
        // controller URL "X/app/static/" becomes "/app/static/User_manual_full.pdf".
        String fileName = "User_manual_full.pdf";
        String manualFullPath = AppContext.getProperty("cuba.appDir")
                + File.separator + "static" + File.separator + fileName;
        File manualFull = new File(manualFullPath);

        if (!manualFull.exists()) {
            label.setVisible(false);
        } else {
            label.setValue(String.format(
                    getMessage("manualFull"),
                    ControllerUtils.getControllerURL("/static/")
                            .replace(StringUtils.substringBeforeLast(globalConfig.getWebAppUrl(), "/"), "")
                            + fileName
                    ));
        }

        label = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(getComponent("adminManual"));
        label.setContentMode(ContentMode.HTML);

        fileName = "Admin_manual_full.pdf";
        String adminManualPath = AppContext.getProperty("cuba.appDir")
                + File.separator + "static" + File.separator + fileName;
        File adminManual = new File(adminManualPath);

        // The admin manual link needs both the file and an administrator user.
        if (!adminManual.exists() || !userSessionTools.isCurrentUserAdministrator()) {
            label.setVisible(false);
        } else {
            label.setValue(String.format(
                    getMessage("adminManual"),
                    ControllerUtils.getControllerURL("/static/")
                            .replace(StringUtils.substringBeforeLast(globalConfig.getWebAppUrl(), "/"), "")
                            + fileName
            ));
        }

        label = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(getComponent("mobileAppManual"));
        label.setContentMode(ContentMode.HTML);

        fileName = "Mobile_app_manual.pdf";
        String mobileAppManualPath = AppContext.getProperty("cuba.appDir")
                + File.separator + "static" + File.separator + fileName;
        File mobileAppManual = new File(mobileAppManualPath);

        // The mobile app manual is shown only when the file exists and the licence enables the
        // native mobile app.
        if (!mobileAppManual.exists() || !licensing.getNativeMobAppEnabled()) {
            label.setVisible(false);
        } else {
            label.setValue(String.format(
                    getMessage("mobileAppManual"),
                    ControllerUtils.getControllerURL("/static/")
                            .replace(StringUtils.substringBeforeLast(globalConfig.getWebAppUrl(), "/"), "")
                            + fileName
            ));
        }

        label = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(getComponent("ZIPcodeFont"));
        label.setContentMode(ContentMode.HTML);

        fileName = "ZIPcode.ttf";
        String ZIPCodeFontPath = AppContext.getProperty("cuba.appDir")
                + File.separator + "static" + File.separator + fileName;
        File ZIPCodeFont = new File(ZIPCodeFontPath);

        if (!ZIPCodeFont.exists()) {
            label.setVisible(false);
        } else {
            label.setValue(String.format(
                    getMessage("ZIPcodeFont"),
                    ControllerUtils.getControllerURL("/static/")
                            .replace(StringUtils.substringBeforeLast(globalConfig.getWebAppUrl(), "/"), "")
                            + fileName));
        }

        label = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(getComponent("openofficeAddon"));
        label.setContentMode(ContentMode.HTML);

        fileName = "LibreOfficeAddon.zip";
        String openofficeAddonPath = AppContext.getProperty("cuba.appDir")
                + File.separator + "static" + File.separator + fileName;
        File openofficeAddon = new File(openofficeAddonPath);

        if (!openofficeAddon.exists()) {
            label.setVisible(false);
        } else {
            label.setValue(String.format(
                    getMessage("openofficeAddon"),
                    ControllerUtils.getControllerURL("/static/")
                            .replace(StringUtils.substringBeforeLast(globalConfig.getWebAppUrl(), "/"), "")
                            + fileName));
        }

        // The options are localized captions; the stored setting uses the fixed values "newTab"
        // and "thisTab", which are mapped back to captions here.
        openEditorMode.setOptionsList(Arrays.asList(getMessage("thisTab"), getMessage("newTab")));

        // Any stored value other than "newTab", including null, selects the current tab.
        String editorMode = userSettingService.loadSetting("openEditorMode");
        if ("newTab".equals(editorMode)) {
            openEditorMode.setValue(getMessage("newTab"));
            useNewTab = true;
        } else {
            openEditorMode.setValue(getMessage("thisTab"));
            useNewTab = false;
        }

        openEditorMode.addValueChangeListener(
                e -> useNewTab = !useNewTab
        );

        // In single-window mode, opening editors in a new tab is not offered: the option is forced
        // to this tab and locked.
        if (modeOptions.getValue().equals(msgSingle)) {
            openEditorMode.setValue(getMessage("thisTab"));
            useNewTab = false;
            openEditorMode.setEditable(false);
        }

        // Switching to tabbed mode unlocks the editor-mode option, and switching to single mode
        // forces it back to this tab and locks it. Either change also marks the mode as changed
        // for the OK path.
        modeOptions.addValueChangeListener(
                e -> {
                    isModeOrThemeChanged = true;
                    String mode = e.getValue();
                    if (mode.equals(msgTabbed)) {
                        openEditorMode.setEditable(true);
                    } else if (mode.equals(msgSingle)) {
                        openEditorMode.setValue(getMessage("thisTab"));
                        useNewTab = false;
                        openEditorMode.setEditable(false);
                    }
                }
        );

        initSignatureSupport();

        appThemeField.addValueChangeListener(
                e -> isModeOrThemeChanged = true
        );

        // The setting is stored as "check|day", for example "true|5", which ticks the checkbox and
        // puts 5 into notificationDay. Any part that is neither "true" nor "false" is treated as
        // the day count.
        String notifyUsersAboutContractLiability = userSettingService.loadSetting("notifyUsersAboutContractLiability");
        if (notifyUsersAboutContractLiability != null) {
            // split takes a regular expression, so the pipe is escaped to split on the literal
            // character.
            String[] list = notifyUsersAboutContractLiability.split("\\|");
            for (String s : list) {
                if (!"true".equals(s) && !"false".equals(s)) {
                    // The text "null" comes from saving a null dayCountValue. It is still copied
                    // into dayCountValue so the same text is saved back unchanged.
                    if (!s.equals("null"))
                        notificationDay.setValue(s);
                    dayCountValue = s;
                } else {
                    obligationsCheck.setValue(parseBoolean(s));
                    checkValue = s;
                }
            }
        }

        // parseBoolean accepts only "true" or "false", so the stored value must be one of those
        // words.
        String notifyUserOnlyAboutActions = userSettingService.loadSetting("notifyUserOnlyAboutActions");
        if (notifyUserOnlyAboutActions != null) {
            notifyUserOnlyActionsCheck.setValue(parseBoolean(notifyUserOnlyAboutActions));
            notifyUserOnlyActionsValue = notifyUserOnlyAboutActions;
        }

        notifyUserOnlyActionsCheck.addValueChangeListener(e ->
            notifyUserOnlyActionsValue = booleanToStr(e.getValue()));

        String notifyUserOnceADay = userSettingService.loadSetting("notifyUserOnceADay");

        if (notifyUserOnceADay != null) {
            notifyUserOnceADayCheck.setValue(parseBoolean(notifyUserOnceADay));
            notifyUserOnceADayValue = notifyUserOnceADay;
        }

        initVoiceControlSettings();

        notifyUserOnceADayCheck.addValueChangeListener(e ->
                notifyUserOnceADayValue = booleanToStr(e.getValue()));

        String notifyOverdueCardsByScheduler = userSettingService.loadSetting("notifyOverdueCardsByScheduler");
        // The format is captured by the listener below, so the field value is read and written as
        // "HH:mm", for example 09:30.
        final SimpleDateFormat df = new SimpleDateFormat("HH:mm");

        if (notifyUserOnceADay != null) {
            Date date = null;
            if (StringUtils.isNotBlank(notifyOverdueCardsByScheduler))
                try {
                    // A value that cannot be parsed is logged, and the field is then set to null
                    // while the raw stored string is kept for saving.
                    date = df.parse(notifyOverdueCardsByScheduler);
                } catch (ParseException e) {
                    log.error(e.getMessage());
                }
            notifyOverdueCardsBySchedulerField.setValue(date);
            notifyOverdueCardsBySchedulerValue = notifyOverdueCardsByScheduler;
        }

        notifyOverdueCardsBySchedulerField.addValueChangeListener(e ->
                notifyOverdueCardsBySchedulerValue = e.getValue() == null ? "" : df.format(e.getValue()));

        obligationsCheck.addValueChangeListener(e -> checkValue = booleanToStr(e.getValue()));

        notificationDay.addValueChangeListener(e -> dayCountValue = e.getValue());

        Button okBtn = (Button) getComponentNN("okBtn");
        Action action = okBtn.getAction();
        // The original OK action is kept in the action variable so it can still be run when the
        // mode or theme changed.
        okBtn.setAction(new DialogAction(DialogAction.Type.OK) {
            @Override
            public void actionPerform(Component component) {
                // Nothing is saved when any field fails validation.
                if (!validateAll()) {
                    return;
                }

                // ObjectUtils.equals is null-safe. Any value other than the tabbed caption,
                // including null, saves SINGLE mode.
                AppWorkArea.Mode m = ObjectUtils.equals(modeOptions.getValue(), msgTabbed) ?
                        AppWorkArea.Mode.TABBED :
                        AppWorkArea.Mode.SINGLE;

                userSettingsTools.saveAppWindowMode(m);

                // When there is no original action, or mode and theme are unchanged, the time zone
                // hook runs and close("okBtn") performs this class's saving.
                if (action != null && isModeOrThemeChanged) {
                    action.actionPerform(component);
                } else {
                    saveTimeZoneSettings();
                    close("okBtn");
                }
            }
        }.withCaption(getMessage("ok")));

        changePasswordBtn.setAction(new AbstractAction("changePassw") {
            @Override
            public void actionPerform(Component component) {
                Map<String, Object> params = new HashMap<>();
                params.put("showWelcomeLabel", false);
                params.put("user", userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
                openWindow("sec$User.changePassword", WindowManager.OpenType.DIALOG, params);
            }

            @Override
            public boolean isVisible() {
                // The password button is hidden while another user is substituted. It is also
                // hidden when external authentication is configured and the session attribute says
                // the user logged in that way; a missing attribute counts as not logged in
                // externally.
                return super.isVisible()
                        && userSession.getSubstitutedUser() == null
                        && (!webAuthConfig.getExternalAuthentication()
                        || BooleanUtils.isNotTrue(
                                (Boolean) userSession.getAttribute("LOGGED_IN_WITH_EXTERNAL_AUTHENTICATION")));
            }
        });

        changeEmail.setAction(new AbstractAction("changeEmail") {
            @Override
            public void actionPerform(Component component) {
                openEditor("sec$User.changeEmail",
                        userSessionSource.getUserSession().getCurrentOrSubstitutedUser(),
                        WindowManager.OpenType.DIALOG).addListener(actionId -> {
                    // After the email editor commits, the employee is reloaded so a later commit
                    // in close starts from the saved state.
                    if ("commit".endsWith(actionId)) {
                        currentEmployee = getCurrentEmployee();
                    }
                });
            }

            @Override
            public boolean isVisible() {
                return super.isVisible() && userSession.getSubstitutedUser() == null;
            }
        });

        runSubstituteActivityReport.setAction(new AbstractAction() {

            @Override
            public void actionPerform(Component component) {
                SettingsWindow.this.openWindow("runSubstituteActivityReportForm", WindowManager.OpenType.DIALOG);
            }
        });

        // The defaultTab is removed only when the user may create none of the four document types.
        if (!security.isEntityOpPermitted(Task.class, EntityOp.CREATE)
                && !security.isEntityOpPermitted(SimpleDoc.class, EntityOp.CREATE)
                && !security.isEntityOpPermitted(Contract.class, EntityOp.CREATE)
                && !security.isEntityOpPermitted(MeetingDoc.class, EntityOp.CREATE)) {
            TabSheet ts = (TabSheet) getComponentNN("tabsheet");
            ts.removeTab("defaultTab");
        }

        // The employee must be loaded before the wallpaper, photo and facsimile boxes are built,
        // because the photo and facsimile setup read it.
        currentEmployee = getCurrentEmployee();
        initWallpaperBox();
        initPhotoBox();
        initFacsimileBox();
        initWebSocketButton();
        initMobileLoginQRBox();
        initManualPane();
    }

    protected void initVoiceControlSettings() {
        // The property must be exactly "true"; any other value, or a missing value, removes both
        // voice control tabs and skips loading the fields.
        if (!"true".equals(AppContext.getProperty("thesis.voice-control.enabled"))) {
            tabsheet.removeTab("voiceControlSettingsTab");
            tabsheet.removeTab("complexVoiceCommandsSettingsTab");
            return;
        }

        // A blank stored setting falls back to the default value from the application property.
        voiceCommandsDelay.setValue(StringUtils.defaultIfBlank(
                userSettingService.loadSetting("voiceCommandsDelay"),
                AppContext.getProperty("thesis.voice-control.voiceCommandsDelayDefault")));

        voiceControlEnabled.setValue(parseBoolean(
                StringUtils.defaultIfBlank(
                userSettingService.loadSetting("voiceControlEnabled"),
                AppContext.getProperty("thesis.voice-control.voiceControlEnabledDefault"))));
    }

    /**
     * This overload takes a primitive boolean, so the Boolean is unboxed and a null value cannot
     * be passed.
     */
    protected String booleanToStr(Boolean value) {
        return BooleanUtils.toString(value, "true", "false");
    }

    /**
     * Only "true" and "false" are accepted; for other strings the library call throws an
     * IllegalArgumentException.
     */
    protected boolean parseBoolean(String booleanStr) {
        return BooleanUtils.toBoolean(booleanStr, "true", "false");
    }

    protected void initManualPane() {
        // The datasource is refreshed first so the checks below see the current list of uploaded
        // manuals.
        manualsDs.refresh();
        ManualConfig manualConfig = configuration.getConfig(ManualConfig.class);
        Boolean hideStandardManuals = manualConfig.getHideStandardManuals();
        // The Boolean from the config is unboxed here, so the built-in manual labels are hidden
        // only when the option is true.
        if (hideStandardManuals) {
            manual.setVisible(false);
            manualFull.setVisible(false);
            adminManual.setVisible(false);
            mobileAppManual.setVisible(false);
        }
        if (manualsDs.getItems().isEmpty()) {
            manualsLayout.setVisible(false);
        } else {
            for (Manual item : manualsDs.getItems()) {
                final FileDescriptor fileDescriptor = item.getFile();
                // Each manual becomes a link button whose action hands that manual's file
                // descriptor to ExportDisplay for download.
                final LinkButton component = (LinkButton) componentsFactory.createComponent(LinkButton.NAME);
                component.setWidth("600px");
                component.setCaption(item.getName());
                component.setStyleName("manuallink");
                component.setAction(new BaseAction("download") {
                    @Override
                    public void actionPerform(Component component) {
                        ExportDisplay exportDisplay = AppBeans.get(ExportDisplay.NAME);
                        exportDisplay.show(fileDescriptor);
                    }
                });
                manualsLayout.add(component);
            }
        }
        // Falls back to the default locale when the session has none, because the language check
        // below needs a locale.
        Locale locale = userSession.getLocale();
        if (locale == null) {
            locale = messages.getTools().getDefaultLocale();
        }
        // The external help link text is shown only for the Russian language; other locales hide
        // it.
        if ("ru".equals(locale.getLanguage())) {
            confluenceLinkText.setHtmlEnabled(true);
            confluenceLinkText.setValue(formatMessage("confluenceLinkText", manualConfig.getConfluenceLink()));
            confluenceLinkText.setVisible(true);
        } else {
            confluenceLinkText.setVisible(false);
        }
    }

    private void initMobileLoginQRBox() {
        if (mobileLoginQRBox != null)
            mobileLoginQRBox.setVisible(licensing.getNativeMobAppEnabled());
    }

    protected void initWebSocketButton() {
        if (Boolean.parseBoolean(AppContext.getProperty("thesis.assistant.useWebSocket")))
            clearCookies.setVisible(true);
    }

    protected void initSignatureSupport() {
        Map<String, String> signatureTypeOptionsMap = getSignatureTypeOptionsMap();
        // A choice is offered only when at least one extra signature integration is licensed; with
        // just the standard type the label and box are hidden.
        if (signatureTypeOptionsMap.size() > 1) {
            signatureTypeMode.setOptionsMap(signatureTypeOptionsMap);
            final String signatureType = userSettingsTools.loadSignatureType();
            // The stored type is selected only if it is still among the offered values, for
            // example when the matching licence is still active.
            if (signatureTypeOptionsMap.containsValue(signatureType)) {
                signatureTypeMode.setValue(signatureType);
            }
            signatureTypeMode.addValueChangeListener(e -> signatureTypeValue = e.getValue());
        } else {
            signatureTypeLabel.setVisible(false);
            signatureTypeBox.setVisible(false);
        }
    }

    protected Map<String, String> getSignatureTypeOptionsMap() {
        // LinkedHashMap keeps the standard type first. Keys are the localized captions shown to
        // the user, and values are the ids that are saved.
        Map<String, String> signatureTypeOptionsMap = new LinkedHashMap<>();
        signatureTypeOptionsMap.put(getMessage("standard"), "standard");

        LicensingService licensingService = AppBeans.get(LicensingService.class);
        if (licensingService.getCryptoProIntegrationEnabled()) {
            signatureTypeOptionsMap.put(getMessage("CryptoPro"), "CryptoPro");
        }
        if (licensingService.getKazakhstanDSIntegrationEnabled()) {
            signatureTypeOptionsMap.put(getMessage("KazakhDS"), "KazakhstanDS");
        }

        return signatureTypeOptionsMap;
    }

    protected void initWallpaperBox() {
        // A substituting user cannot change the substituted user's wallpaper, so the box is
        // hidden.
        if (userSession.getSubstitutedUser() != null) {
            wallpaperBox.setVisible(false);
            return;
        }
        removeWallpaper.setStyleName("link");
        // Removing only marks the wallpaper and shows the default. The stored file is deleted in
        // close when OK is pressed.
        removeWallpaper.setAction(new AbstractAction("removeWallpaper") {
            @Override
            public void actionPerform(Component component) {
                isWallpaperRemoved = true;
                wallpaperName.setValue(getMessage(DEFAULT));
                removeWallpaper.setVisible(false);
                updateWallpaperEmbedded(null);
            }

            @Override
            public String getCaption() {
                return "";
            }
        });

        // A stored id other than DEFAULT is loaded as a descriptor. If it no longer exists, the
        // caption falls back to the default and the default image is shown.
        String wallpaperId = userSettingsTools.loadAppWindowWallpaper();
        if (!DEFAULT.equals(wallpaperId)) {
            LoadContext<FileDescriptor> loadContext = new LoadContext<>(FileDescriptor.class);
            loadContext.setId(UuidProvider.fromString(wallpaperId));
            loadContext.setView("browse");
            wallpaperFile = dataService.load(loadContext);
            if (wallpaperFile != null) {
                wallpaperName.setValue(StringUtils.abbreviate(wallpaperFile.getName(), 30));
            } else {
                wallpaperName.setValue(getMessage(DEFAULT));
            }
        } else {
            wallpaperName.setValue(getMessage(wallpaperId));
            removeWallpaper.setVisible(false);
        }
        // A null wallpaperFile shows the default wallpaper image.
        updateWallpaperEmbedded(wallpaperFile);

        com.vaadin.ui.Component uploadVaadinComponent = WebComponentsHelper.unwrap(uploadField);
        // The accept filter is set only when the unwrapped widget is the platform's upload widget.
        if (uploadVaadinComponent instanceof CubaFileUpload) {
            ((CubaFileUpload) uploadVaadinComponent).setAccept(FileStorageTools.IMAGE_EXTENSIONS_STR);
        }
        uploadField.addFileUploadSucceedListener(event -> {
            if (uploadField.getFileId() == null) return;
            // checkImageExtensions deletes rejected uploads from temporary storage and shows a
            // notification.
            if (this.checkImageExtensions(uploadField.getFileId(), event.getFileName())) {

                FileDescriptor previousWallpaperFile = wallpaperFile;
                createWallpaperFile();
                // The same reference after createWallpaperFile means storing failed and the
                // earlier wallpaper was restored, so the dialog stays as it was.
                if (wallpaperFile == previousWallpaperFile) {
                    return;
                }
                isWallpaperUploadSuccessful = true;
                isWallpaperRemoved = false;
                wallpaperName.setValue(StringUtils.abbreviate(uploadField.getFileName(), 30));
                removeWallpaper.setVisible(true);
                updateWallpaperEmbedded(wallpaperFile);
            }
        });
    }

    protected void initPhotoBox() {
        if (userSession.getSubstitutedUser() != null) {
            photoBox.setVisible(false);
            return;
        }

        // The photo comes from the employee's photo attribute; with no employee the default avatar
        // is shown.
        photoFile = currentEmployee != null ? (FileDescriptor) currentEmployee.getValueEx(IMAGE_PROPERTY) : null;
        updatePhotoEmbedded(photoFile);

        initRemovePhotoAction();
        initUploadUserPhotoField();
    }

    protected void initFacsimileBox() {
        if (userSession.getSubstitutedUser() != null) {
            facsimileBox.setVisible(false);
            return;
        }
        // The frame is given its attribute name and window before init, and its size and item
        // afterwards.
        facsimileImageFrame.setImageProperty(FACSIMILE_PROPERTY);
        facsimileImageFrame.setWindow(this);
        facsimileImageFrame.init();
        facsimileImageFrame.setImageSize(278, 195);
        facsimileImageFrame.setItem(currentEmployee);
    }

    protected void updateWallpaperEmbedded(FileDescriptor file) {
        updateEmbedded(wallpaperEmbedded, file, getDefaultWallpaperUrl());
    }

    protected String getDefaultWallpaperUrl() {
        // The default wallpaper is a theme image addressed from the current location without query
        // parameters.
        return ControllerUtils.getLocationWithoutParams() + "VAADIN/themes/halo/icons/default-wallpaper.png";
    }

    protected void updatePhotoEmbedded(FileDescriptor file) {
        updateEmbedded(photoEmbedded, file, avatarTools.getDefaultAvatarBigUrl());
    }

    /**
     * Loads the file's bytes into the embedded image under the name "id.extension". When loading
     * fails, the user is notified and the method calls itself with a null file, which shows the
     * default image without recursing further.
     */
    protected void updateEmbedded(Embedded embedded, FileDescriptor file, String defaultImgUrl) {
        embedded.setStyleName("thesis-sizable-image");
        if (file == null) {
            embedded.setSource(defaultImgUrl);
        } else {
            try {
                byte[] picture = fileStorageService.loadFile(file);
                embedded.setSource(file.getId() + "." + file.getExtension(), new ByteArrayInputStream(picture));
                embedded.setVisible(true);
            } catch (Exception e) {
                showNotification(formatMessage("fileNotFound", file.getName()), null,
                        Frame.NotificationType.HUMANIZED);
                updateEmbedded(embedded, null, defaultImgUrl);
            }
        }
        embedded.setType(Embedded.Type.IMAGE);
    }

    /**
     * fileId is read after the descriptor has been built. A FileStorageException is logged,
     * and wallpaperFile goes back to its earlier value.
     */
    protected void createWallpaperFile() {
        FileDescriptor previousFile = wallpaperFile;
        try {
            wallpaperFile = fileStorageTools.getFileDescriptor(uploadField.getFileId(), uploadField.getFileName());
            final UUID fileId = uploadField.getFileId();
            // The uploaded temporary file is moved into permanent storage before its descriptor is
            // committed.
            fileUploadingAPI.putFileIntoStorage(fileId, wallpaperFile);

            if (wallpaperFile != null) {
                commitFile(wallpaperFile);
            }
        } catch (FileStorageException e) {
            log.debug(wallpaperFile.getName() + " error save");
            wallpaperFile = previousFile;
        }
    }

    /**
     * Stamps the creation time, commits the single descriptor through the window's data supplier
     * and returns the committed instance, which callers use instead of the one they passed.
     */
    protected FileDescriptor commitFile(FileDescriptor file) {
        file.setCreateDate(timeSource.currentTimestamp());
        CommitContext ctx = new CommitContext(Collections.singletonList(file));
        Set committed = getDsContext().getDataSupplier().commit(ctx);
        return (FileDescriptor) committed.iterator().next();
    }

    /**
     * Deletes the stored bytes and then the descriptor. Any exception is logged at debug level and
     * swallowed, so callers carry on as if removal succeeded.
     */
    protected void removeFile(FileDescriptor fileDescriptor) {
        FileStorageService fss = AppBeans.get(FileStorageService.NAME);
        try {
            fss.removeFile(fileDescriptor);
            final Set<Entity> toDelete = new HashSet<>();
            toDelete.add(fileDescriptor);
            final CommitContext ctx = new CommitContext(Collections.emptySet(), toDelete);
            getDsContext().getDataSupplier().commit(ctx);
        } catch (Exception e) {
            log.debug(fileDescriptor.getName() + " error remove");
        }
    }

    @Override
    public boolean close(String actionId) {
        if ("okBtn".equals(actionId)) {
            // The employee commit runs first. A non-blank message key stops the close, so no
            // settings are saved while the photo or facsimile failed.
            final String errorMessageKey = commitEmployeeWithPhotoAndFacsimile();
            if (StringUtils.isNotBlank(errorMessageKey)) {
                showNotification(getMessage(errorMessageKey), Frame.NotificationType.WARNING);
                return false;
            }

            if (!notificationDay.isValid()) {
                setFocusComponent("notificationDay");
                return false;
            }

            // A daily notification needs a time. Without one the close is refused and focus moves
            // to the time field.
            if (Boolean.valueOf(notifyUserOnceADayValue)
                    && StringUtils.isEmpty(notifyOverdueCardsBySchedulerValue)) {
                showNotification(getMessage("notifyUserOnceADayFailed"), Frame.NotificationType.TRAY);
                setFocusComponent("notifyOverdueCardsBySchedulerField");
                return false;
            }

            // The two values are joined with a pipe, matching the format that init splits.
            userSettingService.saveSetting("notifyUsersAboutContractLiability", checkValue + "|" + dayCountValue);
            userSettingService.saveSetting("notifyUserOnlyAboutActions", notifyUserOnlyActionsValue);
            userSettingService.saveSetting("notifyUserOnceADay", notifyUserOnceADayValue);
            userSettingService.saveSetting("notifyOverdueCardsByScheduler", notifyOverdueCardsBySchedulerValue);
            saveVoiceControlSettings();
            // The template settings frame applies its own changes as part of the same OK close.
            TemplateSettingItemFrame templateFrame = (TemplateSettingItemFrame) ThesisWindowsHelper.getFrameById(this, "templateSettingItemFrame");
            templateFrame.apply();

            if (useNewTab)
                userSettingService.saveSetting("openEditorMode", "newTab");
            else
                userSettingService.saveSetting("openEditorMode", "thisTab");

            if (StringUtils.isNotEmpty(signatureTypeValue)) {
                userSettingsTools.saveSignatureType(signatureTypeValue);
            }

            // A new wallpaper replaces the saved one. The old file is removed when its id
            // differs from the new file's id.
            if (isWallpaperUploadSuccessful) {
                String wallpaperId = userSettingsTools.loadAppWindowWallpaper();
                if (wallpaperFile != null) {
                    // The previously stored file is deleted only when a custom wallpaper was
                    // stored and it is not the newly uploaded one.
                    if (!DEFAULT.equals(wallpaperId) && !wallpaperFile.getId().toString().equals(wallpaperId)) {
                        LoadContext<FileDescriptor> loadContext = new LoadContext<>(FileDescriptor.class)
                                .setId(UuidProvider.fromString(wallpaperId))
                                .setView("browse");
                        FileDescriptor oldWallpaper = AppBeans.get(DataService.class).load(loadContext);
                        if (oldWallpaper != null) {
                            removeFile(oldWallpaper);
                        }
                    }
                    userSettingsTools.saveAppWindowWallpaper(wallpaperFile.getId().toString());
                }
            }
            // A removal deletes the current wallpaper file and resets the stored id to DEFAULT. A
            // later upload clears isWallpaperRemoved, so an upload after a removal keeps the new
            // file.
            if (isWallpaperRemoved && wallpaperFile != null) {
                removeFile(wallpaperFile);
                userSettingsTools.saveAppWindowWallpaper(DEFAULT);
                wallpaperName.setValue(getMessage(DEFAULT));
                removeWallpaper.setVisible(false);
            }

            // The main window's avatar is refreshed because the employee photo may have changed in
            // this close.
            DocflowApp.getInstance().getMainWindow().refreshUserAvatar();

            return super.close(actionId, true);
        } else {
            // Leaving with "close" deletes uploaded descriptors that are still new, together with
            // a new facsimile, so abandoned uploads do not stay in storage.
            if (actionId.equals("close")) {
                if (photoFile != null && PersistenceHelper.isNew(photoFile)) {
                    removeFile(photoFile);
                }
                if (wallpaperFile != null && PersistenceHelper.isNew(wallpaperFile)) {
                    removeFile(wallpaperFile);
                }
                if (facsimileImageFrame.isAvatarNew()) {
                    facsimileImageFrame.removeAvatar();
                }
            }
        }

        return super.close(actionId);
    }

    /**
     * Both voice settings are saved on every OK close. The delay text is saved as typed.
     */
    protected void saveVoiceControlSettings() {
        userSettingService.saveSetting("voiceControlEnabled",
                booleanToStr(voiceControlEnabled.getValue()));

        userSettingService.saveSetting("voiceCommandsDelay", voiceCommandsDelay.getValue());

        // notify voice command managers
        VoiceControlManager.getInstance().publish(VoiceControlManager.VoiceCommandsDelayChangedEvent.class,
                new VoiceControlManager.VoiceCommandsDelayChangedEvent());
    }

    /**
     * Returns an empty string when the file is not in the static folder. Otherwise it returns the
     * same relative static URL that init builds for the manuals.
     */
    protected String getLinkByFileName(String fileName) {
        String res = "";
        File reminderSetup = new File(AppContext.getProperty("cuba.appDir") + File.separator + "static"+ File.separator + fileName);
        GlobalConfig globalConfig = AppBeans.get(Configuration.class).getConfig(GlobalConfig.class);
        if (reminderSetup.exists())
            res = ControllerUtils.getControllerURL("/static/")
                    .replace(StringUtils.substringBeforeLast(globalConfig.getWebAppUrl(), "/"), "") + fileName;
        return res;
    }

    /**
     * Builds an anchor tag with the given caption, or an empty string when the file does not
     * exist.
     */
    protected String getHref(File file, String name) {
        String result = "";
        if (file.exists())
            result = String.format("<a href=\"%s\">%s</a>", getLinkByFileName(file.getName()), name);
        return result;
    }

    /**
     * Joins the non-empty entries with ", ", so ["a", "", "b"] gives "a, b" and a list of empty
     * strings gives an empty string.
     */
    protected String formatListHref(List<String> hrefs) {
        StringBuilder result = new StringBuilder();
        for (String href : hrefs) {
            if (result.toString().isEmpty() && !href.isEmpty())
                result.append(href);
            else if (!result.toString().isEmpty() && !href.isEmpty())
                result.append(", ").append(href);
        }
        return result.toString();
    }

    /**
     * Both time zone hooks are overridden to do nothing, so the OK path that calls
     * saveTimeZoneSettings saves no time zone.
     */
    protected void initTimeZoneFields() {
        // do nothing
    }

    protected void saveTimeZoneSettings() {
        // do nothing
    }

    protected void initUploadUserPhotoField() {
        ThesisConfig cfg = configuration.getConfig(ThesisConfig.class);
        int maxImageSizeMB = cfg.getMaxEmployeePhotoSizeMb();
        // The limit is configured in megabytes and converted to bytes; 5 MB gives 5 * 1024 * 1024
        // = 5242880.
        final long maxImageSize = maxImageSizeMB * 1024 * 1024;
        if (currentEmployee != null) {
            com.vaadin.ui.Component vaadinComponent = WebComponentsHelper.unwrap(uploadUserPhotoField);
            if (vaadinComponent instanceof CubaFileUpload) {
                ((CubaFileUpload) vaadinComponent).setAccept(FileStorageTools.IMAGE_EXTENSIONS_STR);
            }
            uploadUserPhotoField.addFileUploadSucceedListener(event -> {
                if (uploadUserPhotoField.getFileId() == null) return;
                if (checkImageExtensions(uploadUserPhotoField.getFileId(), event.getFileName())) {
                    // The upload is cropped first, and the size check below applies to the cropped
                    // file. A null id means cropping produced nothing, and the upload is ignored.
                    final UUID fileId = preSavePhoto(uploadUserPhotoField.getFileId(), uploadUserPhotoField.getFileName());
                    if (fileId != null) {
                        FileDescriptor uploadedFile = fileStorageTools.getFileDescriptor(fileId, uploadUserPhotoField.getFileName());
                        // check file size
                        if (uploadedFile.getSize() > maxImageSize) {
                            showNotification(
                                    messages.getMessage(EmbeddedImageFrame.class, "uploadMessage.caption"),
                                    messages.formatMessage(EmbeddedImageFrame.class, "uploadMessage.largeFile", maxImageSizeMB),
                                    Frame.NotificationType.HUMANIZED);
                            // A file that is too large is deleted from temporary storage. A failed
                            // delete is only logged, and the photo stays unchanged.
                            try {
                                fileUploadingAPI.deleteFile(fileId);
                            } catch (FileStorageException e) {
                                log.debug(uploadedFile.getName() + " error remove");
                            }
                            return;
                        }
                        // An earlier upload from this dialog is deleted when it is replaced, but
                        // the photo already saved on the employee is kept until OK commits the
                        // change.
                        if (photoFile != null && !photoFile.equals(currentEmployee.getValueEx(IMAGE_PROPERTY))) {
                            removeFile(photoFile);
                        }
                        // The descriptor is committed and the cropped bytes are saved under it.
                        // The photo becomes the employee's photo only when
                        // commitEmployeeWithPhotoAndFacsimile runs.
                        photoFile = commitFile(uploadedFile);
                        fileStorageTools.saveFile(fileId, photoFile);

                        userPhotoName.setValue(StringUtils.abbreviate(photoFile.getName(), 30));
                        updatePhotoEmbedded(photoFile);
                        removeUserPhoto.setVisible(true);
                        isPhotoRemoved = false;
                    }
                }
            });
        } else {
            uploadUserPhotoField.setEnabled(false);
        }
    }

    protected UUID preSavePhoto(UUID fileId, String fileName) {
        return photoTools.cropImage(fileId, fileName);
    }

    protected void initRemovePhotoAction() {
        if (currentEmployee != null) {
            if (currentEmployee.getPhoto() != null) {
                userPhotoName.setValue(StringUtils.abbreviate(currentEmployee.getPhoto().getName(), 30));
                removeUserPhoto.setVisible(true);
            } else {
                userPhotoName.setValue(getMessage("noPhoto"));
                removeUserPhoto.setVisible(false);
            }
            removeUserPhoto.setStyleName("link");
            removeUserPhoto.setDescription(messages.getMessage(EmbeddedImageFrame.class, "removeDescr"));
            removeUserPhoto.setAction(new AbstractAction("remove") {
                @Override
                public void actionPerform(Component component) {
                    // Removal is recorded only when there is a photo to remove; otherwise the
                    // action only resets the display.
                    if (photoFile != null) {
                        isPhotoRemoved = true;
                    }
                    removeUserPhoto.setVisible(false);
                    userPhotoName.setValue(getMessage("noPhoto"));
                    updatePhotoEmbedded(null);
                }

                @Override
                public String getCaption() {
                    return "";
                }

                @Override
                public boolean isVisible() {
                    // The action's visibility follows the button's visibility, which the upload
                    // and removal code switch on and off.
                    return removeUserPhoto.isVisible();
                }
            });
        } else {
            removeUserPhoto.setVisible(false);
            userPhotoName.setValue(getMessage("noPhoto"));
        }
    }

    protected Employee getCurrentEmployee() {
        // The "withPhoto" view is used so the photo attributes read in this window are loaded.
        return orgStructureService.getEmployeeByUser(userSession.getCurrentOrSubstitutedUser(), "withPhoto");
    }

    protected void resetPhotoProperties() {
        FileDescriptor oldImageProperty = currentEmployee.getValueEx(IMAGE_PROPERTY);
        // The saved photo is deleted unless it is the same file as photoFile. Both avatar files
        // are always deleted, and all three attributes are cleared for the caller to refill.
        if (oldImageProperty != null && (photoFile == null || !oldImageProperty.getId().equals(photoFile.getId()))) {
            removeFile(oldImageProperty);
        }
        FileDescriptor oldAvatarProperty = currentEmployee.getValueEx(AVATAR_PROPERTY);
        if (oldAvatarProperty != null) {
            removeFile(oldAvatarProperty);
        }
        FileDescriptor oldMobileAvatarProperty = currentEmployee.getValueEx(MOBILE_AVATAR_PROPERTY);
        if (oldMobileAvatarProperty != null) {
            removeFile(oldMobileAvatarProperty);
        }
        currentEmployee.setValueEx(IMAGE_PROPERTY, null);
        currentEmployee.setValueEx(AVATAR_PROPERTY, null);
        currentEmployee.setValueEx(MOBILE_AVATAR_PROPERTY, null);
    }

    /**
     * Returns null on success or when there is no employee, and otherwise a message for the
     * failing step, after cleaning up the files created in this call.
     */
    protected String commitEmployeeWithPhotoAndFacsimile() {
        if (currentEmployee == null) {
            return null;
        }

        FileDescriptor avatar = null;
        FileDescriptor mobileAvatar = null;
        // A change means a photo is present, not marked for removal, and different from the
        // employee's saved photo.
        boolean isPhotoChanged = photoFile != null && !isPhotoRemoved
                && !photoFile.equals(currentEmployee.getValueEx(IMAGE_PROPERTY));
        if (isPhotoChanged) {
            avatar = photoTools.createAvatar(photoFile);
            mobileAvatar = photoTools.createMobileAvatar(photoFile);
            // If either avatar could not be made, the new photo and any avatar that was made are
            // deleted, and photoFile goes back to the saved photo.
            if (avatar == null || mobileAvatar == null) {
                removeFile(photoFile);
                if (avatar != null) removeFile(avatar);
                if (mobileAvatar != null) removeFile(mobileAvatar);
                photoFile = currentEmployee.getValueEx(IMAGE_PROPERTY);
                return getMessage("avatarMsg");
            }
        }

        // The facsimile is committed before any stored photo file is removed. If that commit
        // fails, the avatars made here are dropped, the employee is not stored and its photo files
        // stay as they were.
        boolean commit = facsimileImageFrame.commit();
        if (!commit) {
            if (isPhotoChanged) {
                removeFile(avatar);
                removeFile(mobileAvatar);
            }
            return getMessage("facsimileMsg");
        }

        // With a removal, the photo file is deleted and the employee's photo attributes are
        // cleared. With a change, the old files are replaced by the newly committed avatars and
        // the new photo.
        if (photoFile != null) {
            if (isPhotoRemoved) {
                removeFile(photoFile);
                if (currentEmployee != null) {
                    resetPhotoProperties();
                }
            } else if (isPhotoChanged) {
                resetPhotoProperties();
                avatar = commitFile(avatar);
                mobileAvatar = commitFile(mobileAvatar);
                currentEmployee.setValueEx(IMAGE_PROPERTY, photoFile);
                currentEmployee.setValueEx(AVATAR_PROPERTY, avatar);
                currentEmployee.setValueEx(MOBILE_AVATAR_PROPERTY, mobileAvatar);
            }
        }

        // The stored employee returned by the service replaces the local instance, so later edits
        // start from the saved state.
        currentEmployee = persistenceToolsService.storeWithoutSecConstraints(currentEmployee);

        return null;
    }

    protected boolean checkImageExtensions(UUID fileId, String fileName) {
        // The extension is compared in lower case; a name without a dot gives an empty extension,
        // which is rejected unless the allowed set contains it.
        String ext = StringUtils.substringAfterLast(fileName, ".").toLowerCase();
        if (!FileStorageTools.IMAGE_EXTENSIONS.contains(ext)) {
            showNotification(messages.getMessage(EmbeddedImageFrame.class, "uploadMessage.caption"),
                    messages.formatMessage(EmbeddedImageFrame.class, "uploadMessage.description", fileName),
                    Frame.NotificationType.HUMANIZED);
            try {
                // A rejected upload is deleted from temporary storage. A failure to delete it is
                // rethrown unchecked.
                fileUploadingAPI.deleteFile(fileId);
            } catch (FileStorageException e) {
                throw new RuntimeException(e);
            }
            return false;
        }
        return true;
    }

    public void generateCalendarLink() {
        openWindow("calendarLinkFrame", WindowManager.OpenType.DIALOG);
    }

    public void clearBrowserAssistantRelation() {
        // The assistant's socket id is cleared, and the assistantID setting is saved as null for
        // the session's logged-in user rather than a substituted user.
        assistantIntegrationTools.clearAssistantWebSocketId(true);
        thesisUserSettingService.saveSetting(
                ClientType.WEB,
                "assistantID",
                null,
                userSessionSource.getUserSession().getUser()
        );
    }

    public void showMobileClientQRCode() {
        openWindow("mobileLoginQRCodeFrame", WindowManager.OpenType.DIALOG);
    }
}
