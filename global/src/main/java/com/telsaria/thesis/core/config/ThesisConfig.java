/*
 * Maps application-property keys to typed getters for client and core settings, each getter
 * returning its annotation default when the key is absent. Primitive getters therefore never
 * return null, while getters with no default annotation return null until a value is configured.
 * Getters marked with @Factory turn the stored text into a List through the named type factory,
 * and the other multi-value settings stay raw comma-separated strings that callers must split.
 * Setters exist only for some settings and change only the value their paired getter reads.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;
import com.telsaria.cuba.core.config.defaults.DefaultString;
import com.telsaria.cuba.core.config.type.CommaSeparatedStringListTypeFactory;
import com.telsaria.cuba.core.config.type.Factory;
import com.telsaria.cuba.core.config.type.IntegerListTypeFactory;
import com.telsaria.cuba.core.config.type.StringListTypeFactory;

import java.util.List;

/**
 * Read from application properties; only the getters that have a setter can be changed in code.
 */
@Source(type = SourceType.APP)
public interface ThesisConfig extends Config {

    @Default("120")
    String getBarcodeShortcutPrefix();
    void setBarcodeShortcutPrefix(String barcodeShortcutPrefix);

    /**
     * Holds a fully qualified class name as plain text, and nothing here checks that the class
     * exists.
     */
    @Property("thesis.web.appWindow")
    @Default("com.telsaria.thesis.web.DocflowAppWindow")
    String getAppWindowClassName();

    /**
     * The period is measured in seconds, with a default of 15.
     */
    @Property("thesis.web.refreshTimerPeriodSec")
    @DefaultInt(15)
    int getRefreshTimerPeriodSec();

    /**
     * Defaults to true, so this check is on unless it is turned off in properties.
     */
    @Property("thesis.checkNotCompletedSubTasks")
    @DefaultBoolean(true)
    boolean getCheckNotCompletedSubTasks();

    /**
     * A single comma-separated string of entity names, not a list, so callers must split it
     * themselves.
     */
    @Property("thesis.docCreatorRequiredTypes")
    @Default("df$SimpleDoc,df$Contract")
    String getDocCreatorRequiredTypes();

    /**
     * Has the same default entity names as getDocCreatorRequiredTypes but is read under its own
     * key, so changing one leaves the other as it is.
     */
    @Property("thesis.resolutionCopyRequiredDocTypes")
    @Default("df$SimpleDoc,df$Contract")
    String getResolutionCopyRequiredDocTypes();

    /**
     * The entries are separated by a comma and a space, so callers must trim each item after
     * splitting.
     */
    @Property("thesis.screenHistoryExcludedParams")
    @Default("justCreated, taskGroupCreated, initialTemplate, isSelfAssignedTask, isSubCard, isDependentTask")
    String getScreenHistoryExcludedParams();

    /**
     * The recognition flags in this group all default to false, so each recognition feature stays
     * off until its own key is set.
     */
    @DefaultBoolean(false)
    @Property("thesis.scan.useRecognition")
    boolean getUseRecognition();

    @DefaultBoolean(false)
    @Property("thesis.scan.enableRecognitionAction")
    boolean getEnableRecognitionAction();

    @DefaultBoolean(false)
    @Property("thesis.scan.useRecognitionInFts")
    boolean getUseRecognitionServiceInFts();

    @DefaultBoolean(false)
    @Property("thesis.scan.useRecognitionByDefault")
    boolean getUseRecognitionServiceOnScanByDefault();

    /**
     * Has no default, so this returns null when no provider is configured.
     */
    @Property("thesis.scan.recognitionProvider")
    String getRecognitionServiceProvider();

    /**
     * Off by default; the timeout below is a separate key with its own default.
     */
    @DefaultBoolean(false)
    @Property("thesis.asyncDatasourcesEnabled")
    boolean getAsyncDatasourcesEnabled();

    /**
     * The default timeout value is 600.
     */
    @DefaultInt(600)
    @Property("thesis.asyncDatasourcesTimeout")
    int getAsyncDatasourcesTimeout();

    /**
     * Defaults to false.
     */
    @DefaultBoolean(false)
    @Property("thesis.useRecompile")
    boolean getUseRecompile();

    @DefaultBoolean(true)
    @Property("thesis.simpleModeInFilterEnabled")
    boolean getSimpleModeInFilterEnabled();

    /**
     * Defaults to false, so the lazy form of the reassign check is off unless configured.
     */
    @DefaultBoolean(false)
    @Property("thesis.lazyCheckReassignPossibility")
    boolean getLazyCheckReassignPossibility();

    /**
     * Enables or disables a mode of sending links to cards using SMS messages.
     */
    @DefaultBoolean(false)
    @Property("thesis.printUrlInSms")
    boolean getPrintUrlInSms();
    /**
     * Changes the value that getPrintUrlInSms returns.
     */
    void setPrintUrlInSms(boolean printUrlInSms);


    /**
     * Defaults to false.
     */
    @DefaultBoolean(false)
    @Property("thesis.showFinishedTasksInOutlook")
    boolean getShowFinishedTasksInOutlook();
    void setShowFinishedTasksInOutlook(boolean showFinishedTasksInOutlook);

    /**
     * Defaults to true and can be switched off through the paired setter.
     */
    @DefaultBoolean(true)
    @Property("thesis.useAutoRefreshAppFolderInBrowser")
    boolean getUseAutoRefreshAppFolderInBrowser();
    void setUseAutoRefreshAppFolderInBrowser(boolean useAutoRefreshAppFolderInBrowser);

    /**
     * The HTTP and HTTPS ports default to 27951 and 27961; getUseAssistantHttpsIntegration chooses
     * which one applies.
     */
    @DefaultInt(27951)
    @Property("thesis.defaultAssistantHttpIntegrationPort")
    int getDefaultAssistantHttpIntegrationPort();
    /**
     * Changes the port used when getUseAssistantHttpsIntegration is false.
     */
    void setDefaultAssistantHttpIntegrationPort(int port);

    @DefaultInt(27961)
    @Property("thesis.defaultAssistantHttpsIntegrationPort")
    int getDefaultAssistantHttpsIntegrationPort();
    /**
     * Changes the port used when getUseAssistantHttpsIntegration is true.
     */
    void setDefaultAssistantHttpsIntegrationPort(int port);

    @Property("thesis.useAssistantHttpsIntegration")
    @DefaultBoolean(false)
    boolean getUseAssistantHttpsIntegration();
    void setUseAssistantHttpsIntegration(boolean useAssistantHttpsIntegration);

    /**
     * Defaults to false, so inactive sessions are not closed through this setting unless it is
     * enabled.
     */
    @Property("thesis.closeInactiveSession")
    @DefaultBoolean(false)
    boolean getCloseInactiveSession();
    void setCloseInactiveSession(boolean closeInactiveSession);

    /**
     * The limit is stated in whole megabytes, so a caller must convert it before comparing it with
     * a size in bytes.
     */
    @Property("thesis.maxEmployeePhotoSizeMb")
    @DefaultInt(7)
    int getMaxEmployeePhotoSizeMb();
    void setMaxEmployeePhotoSizeMb(int maxEmployeePhotoSizeMb);

    /**
     * Defaults to true.
     */
    @DefaultBoolean(true)
    @Property("thesis.voiceResolutionEnabled")
    boolean getVoiceResolutionEnabled();

    /**
     * The page length and the pre-fetch size both default to 5 and are read under separate keys.
     */
    @Property("thesis.notifications.pageLength")
    @DefaultInt(5)
    int getNotificationsPageLength();

    @Property("thesis.notifications.preFetchSize")
    @DefaultInt(5)
    int getNotificationsPreFetchSize();

    /**
     * The empty-string default means this returns "" rather than null when unset, so callers test
     * for emptiness instead of null.
     */
    @Property("thesis.russianPost.login")
    @Default("")
    String getRussianPostLogin();

    /**
     * Like the login above, this returns "" when unset.
     */
    @Property("thesis.russianPost.password")
    @Default("")
    String getRussianPostPassword();

    /**
     * Has no default, so this returns null until configured.
     */
    @Property("thesis.calendarUrl")
    String getCalendarUrl();

    @Property("thesis.userSignatureTypeDefault")
    @Default("standard")
    String getUserSignatureTypeDefault();

    /**
     * StringListTypeFactory turns the stored string into a List of strings.
     */
    @Property("thesis.cluster.synchronizedProperties")
    @Factory(factory = StringListTypeFactory.class)
    List<String> getSynchronizedProperties();

    /**
     * The included and excluded lists use the same list factory and have no default annotation.
     */
    @Property("thesis.selectParentCardAction.includedMetaClasses")
    @Factory(factory = StringListTypeFactory.class)
    List<String> getParentCardActionIncludedMetaClasses();
    /**
     * Replaces the whole included list rather than adding to it.
     */
    void setParentCardActionIncludedMetaClasses(List<String> parentCardActionIncludedMetaClasses);

    @Property("thesis.selectParentCardAction.excludedMetaClasses")
    @Factory(factory = StringListTypeFactory.class)
    List<String> getParentCardActionExcludedMetaClasses();
    /**
     * Replaces the whole excluded list rather than adding to it.
     */
    void setParentCardActionExcludedMetaClasses(List<String> parentCardActionExcludedMetaClasses);

    /**
     * Defaults to true.
     */
    @Property("thesis.userSubstitutionNotificationsEnabled")
    @DefaultBoolean(true)
    boolean getUserSubstitutionNotificationsEnabled();

    /**
     * Defaults to 15; the code here states no unit.
     */
    @Property("thesis.periodSendNotificationComments")
    @DefaultInt(15)
    int getPeriodSendNotificationComments();

    /**
     * Uses the is* naming form, while the key still ends in "Enabled".
     */
    @Property("thesis.reEndorsementEnabled")
    @DefaultBoolean(true)
    boolean isReEndorsementAvailable();

    /**
     * The age limit is stated in days, with a default of 30.
     */
    @Property("thesis.cardInfo.removeAfterInDays")
    @DefaultInt(30)
    int getCardInfoRemoveAfterInDays();

    /**
     * IntegerListTypeFactory turns the stored value into a List of Integer values.
     */
    @Property("thesis.cardInfo.typeForRemoved")
    @Factory(factory = IntegerListTypeFactory.class)
    List<Integer> getCardInfoTypeForRemoved();

    /**
     * Defaults to true.
     */
    @DefaultBoolean(true)
    @Property("thesis.useBatchFolderCounter")
    boolean getUseBatchFolderCounter();

    /**
     * The default is 0.
     */
    @DefaultInt(0)
    @Property("thesis.maxFolderCounter")
    int getMaxFolderCounter();

    /**
     * Defaults to true.
     */
    @DefaultBoolean(true)
    @Property("thesis.folderLoadingEnabled")
    boolean getFolderLoadingEnabled();

    /**
     * CommaSeparatedStringListTypeFactory splits the stored value on commas.
     */
    @Property("thesis.localization.calendarSpecialLocales")
    @DefaultString("")
    @Factory(factory = CommaSeparatedStringListTypeFactory.class)
    List<String> getCalendarSpecialLocales();

    /**
     * Has the same empty default and comma-splitting factory as getCalendarSpecialLocales, but
     * under its own key.
     */
    @Property("thesis.localization.commentFrameSpecialLocales")
    @DefaultString("")
    @Factory(factory = CommaSeparatedStringListTypeFactory.class)
    List<String> getCommentFrameSpecialLocales();

    /**
     * No default is set, so this returns null until configured.
     */
    @Property("thesis.createCardIconsWidth")
    Integer getCreateCardIconsWidth();

    /**
     * Returns this fixed literal whenever the key is absent.
     */
    @Property("thesis.initDefault.password")
    @Default("e37f0136aa3ffaf149b351f6a4c948e9")
    String getInitDefaultPassword();

    /**
     * The AES key (16 bytes) of the EDM operators' stored passwords: the web client encrypts them and the core
     * decrypts them, so both take the same value; passwords stored under another key no longer decrypt.
     */
    @Property("thesis.operatorEdm.passwordKey")
    @Default("CHANGE_ME_16BYTE")
    String getOperatorEdmPasswordKey();

    /**
     * The two attachment-editing flags have opposite defaults, true here and false for
     * getAttachEditUseEde, and each has its own setter.
     */
    @DefaultBoolean(true)
    @Property("thesis.attachEdit.useMsOfficeUpdater")
    boolean getAttachEditUseMsOfficeUpdater();
    void setAttachEditUseMsOfficeUpdater(boolean attachEditUseMsOfficeUpdater);

    @DefaultBoolean(false)
    @Property("thesis.attachEdit.useEde")
    boolean getAttachEditUseEde();
    void setAttachEditUseEde(boolean attachEditUseEde);

    /**
     * Defaults to the text "default", and the paired setter replaces that value.
     */
    @DefaultString("default")
    @Property("thesis.attachPreview.type")
    String getAttachPreviewType();
    void setAttachPreviewType(String attachPreviewType);
}
