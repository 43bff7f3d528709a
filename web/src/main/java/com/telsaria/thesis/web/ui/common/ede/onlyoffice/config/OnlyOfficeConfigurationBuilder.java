/*
 * Builds an OnlyOfficeConfiguration through a fluent chain. The constructor creates the whole
 * nested object tree up front. Each setter or add method writes into that tree and returns the
 * builder, so calls can be chained in any order, and a later call overwrites an earlier one for
 * the same field. Document values go to the document conf and its permissions and info parts.
 * Editor values go to the editor conf and its customization, embedded, goback and plugins parts.
 * Some methods derive a value before storing it: a file extension becomes a document type, a UUID
 * becomes a key, and a Locale becomes language and region codes.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

import com.telsaria.thesis.core.app.OnlyOfficeConstants;
import com.telsaria.thesis.core.global.UuidUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class OnlyOfficeConfigurationBuilder {
    /**
     * The one configuration every method mutates; build hands out this same object, so builder
     * calls made after build still change what the caller already holds.
     */
    protected OnlyOfficeConfiguration configuration;

    /**
     * Creates the editor, permissions and info confs and wires the latter two into a document
     * conf, so the nested objects the setters reach exist before any setter runs. Type starts as
     * DESKTOP and mode as EDIT, and the two null arguments stay unset until a setter fills the
     * fields they stand for.
     */
    public OnlyOfficeConfigurationBuilder() {
        OnlyOfficeEditorConf editorConfig = new OnlyOfficeEditorConf();
        OnlyOfficeDocumentPermisssionsConf permissions = new OnlyOfficeDocumentPermisssionsConf();
        OnlyOfficeDocumentInfoConf info = new OnlyOfficeDocumentInfoConf();

        OnlyOfficeDocumentConf onlyOfficeDocumentConf = new OnlyOfficeDocumentConf(permissions, info);

        this.configuration = new OnlyOfficeConfiguration(OnlyOfficeEditorType.DESKTOP, OnlyOfficeEditorMode.EDIT, null,
                onlyOfficeDocumentConf, editorConfig, null);
    }

    public OnlyOfficeConfigurationBuilder setType(OnlyOfficeEditorType type) {
        this.configuration.setType(type);
        return this;
    }

    /**
     * Sets the configuration-level mode only; the editor conf keeps its own mode, also EDIT by
     * default, which changes only through setEditorMode.
     */
    public OnlyOfficeConfigurationBuilder setMode(OnlyOfficeEditorMode mode) {
        this.configuration.setMode(mode);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentType(OnlyOfficeEditorDocumentType documentType) {
        this.configuration.setDocumentType(documentType);
        return this;
    }

    /**
     * The sets are checked in the order document, spreadsheet, presentation, and the first match
     * wins. An extension found in the document set yields TEXT even if a later set also lists it.
     * An extension in none of the sets throws IllegalArgumentException with the extension quoted
     * in the message, and the document type already stored stays as it was.
     */
    public OnlyOfficeConfigurationBuilder setDocumentTypeByFileExtension(String fileExtension) {
        if (OnlyOfficeConstants.SUPPORTED_DOCUMENT_FILE_EXTENSIONS.contains(fileExtension))
            return this.setDocumentType(OnlyOfficeEditorDocumentType.TEXT);
        else if (OnlyOfficeConstants.SUPPORTED_SPREADSHEET_FILE_EXTENSIONS.contains(fileExtension))
            return this.setDocumentType(OnlyOfficeEditorDocumentType.SPREADSHEET);
        else if (OnlyOfficeConstants.SUPPORTED_PRESENTATION_FILE_EXTENSIONS.contains(fileExtension))
            return this.setDocumentType(OnlyOfficeEditorDocumentType.PRESENTATION);
        else
            throw new IllegalArgumentException(String.format("File extension \"%s\" not supported!", fileExtension));
    }

    public OnlyOfficeConfigurationBuilder setTokenSecret(String tokenSecret) {
        this.configuration.setTokenSecret(tokenSecret);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentTitle(String title) {
        this.configuration.getDocument().setTitle(title);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentUrl(String url) {
        this.configuration.getDocument().setUrl(url);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentFileType(String fileType) {
        this.configuration.getDocument().setFileType(fileType);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentKey(String key) {
        this.configuration.getDocument().setKey(key);
        return this;
    }

    /**
     * The key is whatever UuidUtils.toBase64Str returns for the UUID. It replaces any key set
     * through setDocumentKey, and a later setDocumentKey call replaces it in turn.
     */
    public OnlyOfficeConfigurationBuilder setGeneratedDocumentKeyByUUID(UUID uuid) {
        String key = UuidUtils.toBase64Str(uuid);
        return this.setDocumentKey(key);
    }

    /**
     * Passes the Boolean through unchanged; the eight single-permission setters below all work
     * this way, so each one can override a value set by setAllDocumentPermissions.
     */
    public OnlyOfficeConfigurationBuilder setDocumentCommentPermission(Boolean hasRights) {
        this.configuration.getDocument().getPermissions().setComment(hasRights);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentDownloadPermission(Boolean hasRights) {
        this.configuration.getDocument().getPermissions().setDownload(hasRights);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentEditPermission(Boolean hasRights) {
        this.configuration.getDocument().getPermissions().setEdit(hasRights);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentFillFormsPermission(Boolean hasRights) {
        this.configuration.getDocument().getPermissions().setFillForms(hasRights);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentModifyFilterPermission(Boolean hasRights) {
        this.configuration.getDocument().getPermissions().setModifyFilter(hasRights);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentModifyContentControlPermission(Boolean hasRights) {
        this.configuration.getDocument().getPermissions().setModifyContentControl(hasRights);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentReviewPermission(Boolean hasRights) {
        this.configuration.getDocument().getPermissions().setReview(hasRights);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentPrintPermission(Boolean hasRights) {
        this.configuration.getDocument().getPermissions().setPrint(hasRights);
        return this;
    }

    /**
     * Applies one value to all eight permission flags. Because the last call wins, granting all
     * but one means calling this first:
     * addAllDocumentPermissions().setDocumentPrintPermission(false) leaves seven flags true and
     * print false, while the reverse order leaves all eight true.
     */
    public OnlyOfficeConfigurationBuilder setAllDocumentPermissions(Boolean hasRights) {
        return this.setDocumentCommentPermission(hasRights)
                .setDocumentDownloadPermission(hasRights).setDocumentEditPermission(hasRights)
                .setDocumentFillFormsPermission(hasRights).setDocumentModifyFilterPermission(hasRights)
                .setDocumentModifyContentControlPermission(hasRights).setDocumentReviewPermission(hasRights)
                .setDocumentPrintPermission(hasRights);
    }

    public OnlyOfficeConfigurationBuilder discardAllDocumentPermissions() {
        return this.setAllDocumentPermissions(false);
    }

    public OnlyOfficeConfigurationBuilder addAllDocumentPermissions() {
        return this.setAllDocumentPermissions(true);
    }

    public OnlyOfficeConfigurationBuilder setDocumentFolder(String folder) {
        this.configuration.getDocument().getInfo().setFolder(folder);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentOwner(String owner) {
        this.configuration.getDocument().getInfo().setOwner(owner);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setDocumentUploaded(Date uploadedDate) {
        this.configuration.getDocument().getInfo().setUploaded(uploadedDate);
        return this;
    }

    /**
     * Appends one item built from the two strings; the builder does no duplicate check, so calling
     * it twice for the same user adds two entries.
     */
    public OnlyOfficeConfigurationBuilder addDocumentSharingSetting(String userName, String permissionsName) {
        this.configuration.getDocument().getInfo().getSharingSettings()
                .add(new OnlyOfficeDocumentInfoConf.OnlyOfficeDocumentSharingSettingsItem(userName, permissionsName));
        return this;
    }

    /**
     * Adds every element of the given collection to the sharing settings in one step, after any
     * items already present.
     */
    public OnlyOfficeConfigurationBuilder addDocumentSharingSettings(Collection<OnlyOfficeDocumentInfoConf.OnlyOfficeDocumentSharingSettingsItem> sharingSettings) {
        this.configuration.getDocument().getInfo().getSharingSettings().addAll(sharingSettings);
        return this;
    }

    /**
     * Appends to the recent list, which the default editor conf creates as an ArrayList, so
     * entries keep call order and duplicates are kept.
     */
    public OnlyOfficeConfigurationBuilder addEditorRecentDoc(String folder, String title, String url) {
        this.configuration.getEditorConfig().getRecent().add(
                new OnlyOfficeEditorConf.OnlyOfficeEditorRecentDocItem(folder, title, url));
        return this;
    }

    public OnlyOfficeConfigurationBuilder addEditorRecentDocs(Collection<OnlyOfficeEditorConf.OnlyOfficeEditorRecentDocItem> recentDocs) {
        this.configuration.getEditorConfig().getRecent().addAll(recentDocs);
        return this;
    }

    /**
     * Adds to the plugin autostart collection without filtering; the data methods below add to a
     * separate pluginsData collection in the same way.
     */
    public OnlyOfficeConfigurationBuilder addEditorPluginAutostartItem(String autostartItem) {
        this.configuration.getEditorConfig().getPlugins().getAutostart().add(autostartItem);
        return this;
    }

    public OnlyOfficeConfigurationBuilder addEditorPluginAutostartItems(Collection<String> autostartItems) {
        this.configuration.getEditorConfig().getPlugins().getAutostart().addAll(autostartItems);
        return this;
    }

    public OnlyOfficeConfigurationBuilder addEditorPluginData(String pluginData) {
        this.configuration.getEditorConfig().getPlugins().getPluginsData().add(pluginData);
        return this;
    }

    public OnlyOfficeConfigurationBuilder addEditorPluginsData(Collection<String> pluginsData) {
        this.configuration.getEditorConfig().getPlugins().getPluginsData().addAll(pluginsData);
        return this;
    }

    /**
     * Writes the mode inside the editor conf, which is independent of the configuration-level mode
     * set by setMode.
     */
    public OnlyOfficeConfigurationBuilder setEditorMode(OnlyOfficeEditorMode mode) {
        this.configuration.getEditorConfig().setMode(mode);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorCallbackUrl(String callbackUrl) {
        this.configuration.getEditorConfig().setCallbackUrl(callbackUrl);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorCreateUrl(String createUrl) {
        this.configuration.getEditorConfig().setCreateUrl(createUrl);
        return this;
    }

    /**
     * Strict variant: a code not in SUPPORTED_LANG_LOCALES throws IllegalArgumentException, and
     * the language already stored, by default "en", is left untouched.
     */
    public OnlyOfficeConfigurationBuilder setEditorLang(String lang) {
        if (OnlyOfficeConstants.SUPPORTED_LANG_LOCALES.contains(lang))
            this.configuration.getEditorConfig().setLang(lang);
        else
            throw new IllegalArgumentException(String.format("Lang code \"%s\" not supported!", lang));
        return this;
    }

    /**
     * Lenient variant: an unsupported code is ignored silently, so the editor keeps its previous
     * language, which is "en" unless set earlier.
     */
    public OnlyOfficeConfigurationBuilder setEditorLangIfSupported(String lang) {
        if (OnlyOfficeConstants.SUPPORTED_LANG_LOCALES.contains(lang))
            this.configuration.getEditorConfig().setLang(lang);
        return this;
    }

    /**
     * Uses only Locale.getLanguage(), so Locale.FRANCE is checked as "fr" and its country part is
     * dropped; setEditorRegion(Locale) is the method that keeps the country.
     */
    public OnlyOfficeConfigurationBuilder setEditorLang(Locale lang) {
        return this.setEditorLang(lang.getLanguage());
    }

    public OnlyOfficeConfigurationBuilder setEditorLangIfSupported(Locale lang) {
        return this.setEditorLangIfSupported(lang.getLanguage());
    }

    public OnlyOfficeConfigurationBuilder setEditorRegion(String region) {
        this.configuration.getEditorConfig().setRegion(region);
        return this;
    }

    /**
     * Combines language and country when the country is present. Locale.GERMANY gives "de-DE",
     * while Locale.GERMAN, which has an empty country, gives just "de". No supported-list check is
     * applied here, unlike setEditorLang.
     */
    public OnlyOfficeConfigurationBuilder setEditorRegion(Locale locale) {
        String regionCode;
        if (StringUtils.isNotBlank(locale.getCountry())) {
             regionCode = String.format("%s-%s", locale.getLanguage(), locale.getCountry());
        } else {
            regionCode = locale.getLanguage();
        }

        this.configuration.getEditorConfig().setRegion(regionCode);
        return this;
    }

    /**
     * Replaces the whole user object, so calling it again discards the earlier id and name
     * together.
     */
    public OnlyOfficeConfigurationBuilder setEditorUser(String userId, String userName) {
        this.configuration.getEditorConfig().setUser(new OnlyOfficeUserConf(userId, userName));
        return this;
    }

    /**
     * The UUID is stored in its standard toString form, the 36-character hyphenated text.
     */
    public OnlyOfficeConfigurationBuilder setEditorUser(UUID userId, String userName) {
        return this.setEditorUser(userId.toString(), userName);
    }

    public OnlyOfficeConfigurationBuilder setEmbededEditorSaveUrl(String saveUrl) {
        this.configuration.getEditorConfig().getEmbedded().setSaveUrl(saveUrl);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEmbededEditorEmbedUrl(String embedUrl) {
        this.configuration.getEditorConfig().getEmbedded().setEmbedUrl(embedUrl);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEmbededEditorToolbarDocked(OnlyOfficeEditorEmbededToolbarDocked toolbarDocked) {
        this.configuration.getEditorConfig().getEmbedded().setToolbarDocked(toolbarDocked);
        return this;
    }

    /**
     * Shortcut for the TOP constant; setEmbededEditorToolbarDockedBottom does the same for BOTTOM.
     */
    public OnlyOfficeConfigurationBuilder setEmbededEditorToolbarDockedTop() {
        return this.setEmbededEditorToolbarDocked(OnlyOfficeEditorEmbededToolbarDocked.TOP);
    }

    public OnlyOfficeConfigurationBuilder setEmbededEditorToolbarDockedBottom() {
        return this.setEmbededEditorToolbarDocked(OnlyOfficeEditorEmbededToolbarDocked.BOTTOM);
    }

    public OnlyOfficeConfigurationBuilder setEditorGobackUrl(String url) {
        this.configuration.getEditorConfig().getCustomization().getGoback().setUrl(url);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorGobackText(String text) {
        this.configuration.getEditorConfig().getCustomization().getGoback().setText(text);
        return this;
    }

    /**
     * The Boolean feeds Goback.setRequestClose(boolean), so a null argument throws
     * NullPointerException on unboxing. The same applies to setEditorGobackBlank and to every
     * customization flag setter below.
     */
    public OnlyOfficeConfigurationBuilder setEditorGobackRequestClose(Boolean request) {
        this.configuration.getEditorConfig().getCustomization().getGoback().setRequestClose(request);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorGobackBlank(Boolean blank) {
        this.configuration.getEditorConfig().getCustomization().getGoback().setBlank(blank);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorToolbarNoTabs(Boolean toolbarNoTabs) {
        this.configuration.getEditorConfig().getCustomization().setToolbarNoTabs(toolbarNoTabs);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorAutosave(Boolean autosave) {
        this.configuration.getEditorConfig().getCustomization().setAutosave(autosave);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorChat(Boolean chat) {
        this.configuration.getEditorConfig().getCustomization().setChat(chat);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorCommentAuthorOnly(Boolean commentAuthorOnly) {
        this.configuration.getEditorConfig().getCustomization().setCommentAuthorOnly(commentAuthorOnly);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorComments(Boolean comments) {
        this.configuration.getEditorConfig().getCustomization().setComments(comments);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorCompactHeader(Boolean compactHeader) {
        this.configuration.getEditorConfig().getCustomization().setCompactHeader(compactHeader);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorCompactToolbar(Boolean compactToolbar) {
        this.configuration.getEditorConfig().getCustomization().setCompactToolbar(compactToolbar);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorHelp(Boolean help) {
        this.configuration.getEditorConfig().getCustomization().setHelp(help);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorHideRightMenu(Boolean hideRightMenu) {
        this.configuration.getEditorConfig().getCustomization().setHideRightMenu(hideRightMenu);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorMentionShare(Boolean mentionShare) {
        this.configuration.getEditorConfig().getCustomization().setMentionShare(mentionShare);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorShowReviewChanges(Boolean showReviewChanges) {
        this.configuration.getEditorConfig().getCustomization().setShowReviewChanges(showReviewChanges);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorSpellcheck(Boolean spellcheck) {
        this.configuration.getEditorConfig().getCustomization().setSpellcheck(spellcheck);
        return this;
    }

    /**
     * The Integer is unboxed into the customization's int field, so null throws
     * NullPointerException. Any other value, such as 0 or 500, is stored without a range check.
     */
    public OnlyOfficeConfigurationBuilder setEditorZoom(Integer zoom) {
        this.configuration.getEditorConfig().getCustomization().setZoom(zoom);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorReviewDisplay(OnlyOfficeEditorReviewDisplayType reviewDisplay) {
        this.configuration.getEditorConfig().getCustomization().setReviewDisplay(reviewDisplay);
        return this;
    }

    public OnlyOfficeConfigurationBuilder setEditorUnit(OnlyOfficeEditorUnitType unit) {
        this.configuration.getEditorConfig().getCustomization().setUnit(unit);
        return this;
    }

    /**
     * Returns the live configuration, not a copy; reusing the builder after this call changes the
     * object already returned.
     */
    public OnlyOfficeConfiguration build() {
        return this.configuration;
    }
}
