/*
 * Holds typed editor settings, made up of enum choices, document and editor conf objects and an
 * optional signing secret, and renders them as the editor's JSON configuration. toJsonString
 * copies every setting into a fresh OnlyOfficeConfModel. Enums become strings through value(), the
 * upload time is formatted for the given locale, and source list items become model items. When
 * the secret is non-empty, it signs a JWT over part of the filled model and stores it in the token
 * field. It then serializes the model. Instances come from the constructor or from the builder
 * returned by createBuilder.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class OnlyOfficeConfiguration {

    protected OnlyOfficeEditorType type;
    protected OnlyOfficeEditorMode mode;
    protected OnlyOfficeEditorDocumentType documentType;
    protected OnlyOfficeDocumentConf document;
    protected OnlyOfficeEditorConf editorConfig;
    /**
     * Null or empty means no token is produced, and the JSON has no token field.
     */
    protected String tokenSecret;

    /**
     * Stores all six values as given, with no checks; toJsonString later requires document and its
     * info to be non-null.
     */
    public OnlyOfficeConfiguration(OnlyOfficeEditorType type,
                                   OnlyOfficeEditorMode mode,
                                   OnlyOfficeEditorDocumentType documentType,
                                   OnlyOfficeDocumentConf document,
                                   OnlyOfficeEditorConf editorConfig,
                                   String tokenSecret) {
        this.type = type;
        this.mode = mode;
        this.documentType = documentType;
        this.document = document;
        this.editorConfig = editorConfig;
        this.tokenSecret = tokenSecret;
    }

    public OnlyOfficeEditorType getType() {
        return type;
    }

    public void setType(OnlyOfficeEditorType type) {
        this.type = type;
    }

    public OnlyOfficeEditorMode getMode() {
        return mode;
    }

    public void setMode(OnlyOfficeEditorMode mode) {
        this.mode = mode;
    }

    public OnlyOfficeEditorDocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(OnlyOfficeEditorDocumentType documentType) {
        this.documentType = documentType;
    }

    public OnlyOfficeDocumentConf getDocument() {
        return document;
    }

    public void setDocument(OnlyOfficeDocumentConf document) {
        this.document = document;
    }

    public OnlyOfficeEditorConf getEditorConfig() {
        return editorConfig;
    }

    public void setEditorConfig(OnlyOfficeEditorConf editorConfig) {
        this.editorConfig = editorConfig;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    /**
     * document and document.getInfo() are dereferenced without null checks, while type, mode,
     * documentType, editorConfig and most nested parts are optional.
     */
    public String toJsonString(Locale locale) {

        // Looked up by name on each call, and used only to format the upload time.
        Datatype dateTimeDatatype = Datatypes.get("dateTime");
        OnlyOfficeConfModel model = new OnlyOfficeConfModel();

        // A null type keeps the model default "desktop", and a null mode keeps "edit"; a null
        // documentType stays null and is omitted from the JSON.
        if (type!= null) {
            model.type = type.value();
        }
        if (mode != null) {
            model.mode = mode.value();
        }
        if (documentType != null) {
            model.documentType = documentType.value();
        }

        //Document
        model.document.fileType = document.getFileType();
        model.document.key = document.getKey();
        model.document.title = document.getTitle();
        model.document.url = document.getUrl();

        // Without permissions, all eight Boolean fields stay null and the JSON has no permission
        // entries.
        if (document.getPermissions() != null) {
            model.document.permissions.comment = document.getPermissions().getComment();
            model.document.permissions.download = document.getPermissions().getDownload();
            model.document.permissions.edit = document.getPermissions().getEdit();
            model.document.permissions.fillForms = document.getPermissions().getFillForms();
            model.document.permissions.modifyFilter = document.getPermissions().getModifyFilter();
            model.document.permissions.modifyContentControl = document.getPermissions().getModifyContentControl();
            model.document.permissions.review = document.getPermissions().getReview();
            model.document.permissions.print = document.getPermissions().getPrint();
        }

        //DocInfo
        model.document.info.folder = document.getInfo().getFolder();
        model.document.info.owner = document.getInfo().getOwner();
        // Formatted with the caller's locale, so one configuration gives different uploaded
        // strings for different user locales.
        model.document.info.uploaded = dateTimeDatatype.format(document.getInfo().getUploaded(), locale);
        // A null or empty list leaves sharingSettings null, so the key is omitted rather than sent
        // as an empty array.
        if (CollectionUtils.isNotEmpty(document.getInfo().getSharingSettings())) {
            model.document.info.sharingSettings = document.getInfo().getSharingSettings()
                .stream()
                .map(item -> {
                    OnlyOfficeConfModel.SharingSettingsItem newItem = new OnlyOfficeConfModel.SharingSettingsItem();
                    newItem.permissions = item.getPermissions();
                    newItem.user = item.getUser();
                    return newItem;
                })
                .collect(Collectors.toList());
        }

        //EditorConfig
        if (editorConfig != null) {

            model.editorConfig.callbackUrl = editorConfig.getCallbackUrl();
            // Copied even when null, which replaces the "en" default; a null lang then drops the
            // key from the JSON.
            model.editorConfig.lang = editorConfig.getLang();
            model.editorConfig.region = editorConfig.getRegion();

            // A null editor mode keeps the model default "edit".
            if (editorConfig.getMode() != null) {
                model.editorConfig.mode = editorConfig.getMode().value();
            }

            //Customization
            if (editorConfig.getCustomization() != null) {
                // getGoback() is dereferenced directly, so any customization passed in must carry
                // a goback object.
                model.editorConfig.customization.goback.url = editorConfig.getCustomization().getGoback().getUrl();
                model.editorConfig.customization.goback.text = editorConfig.getCustomization().getGoback().getText();
                model.editorConfig.customization.goback.requestClose = editorConfig.getCustomization().getGoback().getRequestClose();
                model.editorConfig.customization.goback.blank = editorConfig.getCustomization().getGoback().getBlank();

                model.editorConfig.customization.toolbarNoTabs = editorConfig.getCustomization().getToolbarNoTabs();
                model.editorConfig.customization.autosave = editorConfig.getCustomization().getAutosave();
                model.editorConfig.customization.chat = editorConfig.getCustomization().getChat();
                model.editorConfig.customization.commentAuthorOnly = editorConfig.getCustomization().getCommentAuthorOnly();
                model.editorConfig.customization.comments = editorConfig.getCustomization().getComments();
                model.editorConfig.customization.compactHeader = editorConfig.getCustomization().getCompactHeader();
                model.editorConfig.customization.compactToolbar = editorConfig.getCustomization().getCompactToolbar();
                model.editorConfig.customization.help = editorConfig.getCustomization().getHelp();
                model.editorConfig.customization.hideRightMenu = editorConfig.getCustomization().getHideRightMenu();
                model.editorConfig.customization.mentionShare = editorConfig.getCustomization().getMentionShare();
                // reviewDisplay and unit are optional enums: when null, the string field stays
                // null and is omitted.
                if (editorConfig.getCustomization().getReviewDisplay() != null) {
                    model.editorConfig.customization.reviewDisplay = editorConfig.getCustomization().getReviewDisplay().value();
                }

                model.editorConfig.customization.showReviewChanges = editorConfig.getCustomization().getShowReviewChanges();

                model.editorConfig.customization.spellcheck = editorConfig.getCustomization().getSpellcheck();
                if (editorConfig.getCustomization().getUnit() != null) {
                    model.editorConfig.customization.unit = editorConfig.getCustomization().getUnit().value();
                }
                model.editorConfig.customization.zoom = editorConfig.getCustomization().getZoom();
            }

            // getEditorConfig() returns the same field checked above, so these blocks run only
            // inside the non-null editorConfig branch.
            if (getEditorConfig().getEmbedded() != null) {
                model.editorConfig.embedded.embedUrl = getEditorConfig().getEmbedded().getEmbedUrl();
                model.editorConfig.embedded.saveUrl = getEditorConfig().getEmbedded().getSaveUrl();
                model.editorConfig.embedded.shareUrl = getEditorConfig().getEmbedded().getShareUrl();
                if (getEditorConfig().getEmbedded().getToolbarDocked() != null) {
                    model.editorConfig.embedded.toolbarDocked = getEditorConfig().getEmbedded().getToolbarDocked().value();
                }
            }

            if (getEditorConfig().getUser() != null) {
                model.editorConfig.user.id = getEditorConfig().getUser().getId();
                model.editorConfig.user.name = getEditorConfig().getUser().getName();
            }

            // Same rule as sharing settings: an empty or null recent list is left out entirely.
            if (CollectionUtils.isNotEmpty(getEditorConfig().getRecent())) {
                model.editorConfig.recent = getEditorConfig().getRecent()
                    .stream()
                    .map(item -> {
                        OnlyOfficeConfModel.RecentDocItem newItem = new OnlyOfficeConfModel.RecentDocItem();
                        newItem.folder = item.getFolder();
                        newItem.title = item.getTitle();
                        newItem.url = item.getUrl();
                        return newItem;
                    })
                    .collect(Collectors.toList());
            }

            model.editorConfig.createUrl = editorConfig.getCreateUrl();

            // The plugin lists are taken as returned by the getters, without mapping.
            if (editorConfig.getPlugins() != null) {
                model.editorConfig.plugins.autostart = getEditorConfig().getPlugins().getAutostart();

                model.editorConfig.plugins.pluginsData = getEditorConfig().getPlugins().getPluginsData();
            }
        }

        // Runs after every other field is filled, so the token covers the final values, and before
        // serialization, so the token field is included in the output.
        if (StringUtils.isNotEmpty(tokenSecret)) {
            buildToken(model, getTokenSecret());
        }

        return OnlyOfficeConfModel.serialize(model);
    }

    /**
     * The key is the secret's bytes in the platform default charset, tagged with the HMAC-SHA256
     * JCA name. signWith(Key) in jjwt picks the algorithm from the key and rejects HMAC keys
     * shorter than 256 bits. The claims carry type, documentType, document and editorConfig, but
     * not the top-level mode or the token itself.
     */
    protected void buildToken(OnlyOfficeConfModel model, String secretKey) {
        Key hmacKey = new SecretKeySpec(secretKey.getBytes(), SignatureAlgorithm.HS256.getJcaName());
        String token = Jwts.builder()
            .claim("type", model.type)
            .claim("documentType", model.documentType)
            .claim("document", model.document)
            .claim("editorConfig", model.editorConfig)
            .signWith(hmacKey)
            .compact();
        model.token = token;
    }

    /**
     * Returns a new builder on each call; nothing is shared between builders.
     */
    public static OnlyOfficeConfigurationBuilder createBuilder() {
        return new OnlyOfficeConfigurationBuilder();
    }
}
