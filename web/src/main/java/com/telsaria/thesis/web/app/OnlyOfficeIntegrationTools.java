/*
 * Builds the configuration objects that the OnlyOffice document server uses to open a file, for
 * two cases. The first is a desktop editing session tied to an attachment revision and a
 * connection. The second is an embedded read-only preview of any file descriptor. Both paths build
 * download and callback URLs from the web app URL and the path templates, then fill a fresh
 * builder with the document, editor and user data. They then set permissions and modes and add a
 * token secret when outgoing connections are secured. The injected beans are only read, and the
 * user session is fetched anew on each call, so no state carries over between calls. Helpers here
 * also resolve the editor API script URL, format user captions, check the license together with
 * the integration switch, and normalise file extensions.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.config.OnlyOfficeConfig;
import com.telsaria.thesis.core.entity.ExternalDocEditingConnection;
import com.telsaria.thesis.core.entity.ExternalDocEditingFileRevision;
import com.telsaria.thesis.core.entity.ExternalDocEditingSession;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.EdeSessionType;
import com.telsaria.thesis.web.ui.common.ede.onlyoffice.config.OnlyOfficeConfiguration;
import com.telsaria.thesis.web.ui.common.ede.onlyoffice.config.OnlyOfficeConfigurationBuilder;
import com.telsaria.thesis.web.ui.common.ede.onlyoffice.config.OnlyOfficeEditorMode;
import com.telsaria.thesis.web.ui.common.ede.onlyoffice.config.OnlyOfficeEditorType;
import com.telsaria.workflow.core.entity.Attachment;

import java.text.MessageFormat;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component(OnlyOfficeIntegrationTools.NAME)
public class OnlyOfficeIntegrationTools {
    public static final String NAME = "ts_OnlyOfficeIntegrationTools";

    protected static final String EDE_CALLBACK_URI_TEMPLATE = "%s/dispatch/ede_sessions/%s/file_revisions";
    protected static final String EDE_GET_DOC_URI_TEMPLATE = "%s/dispatch/ede_sessions/%s/file_revisions/last";

    /**
     * The preview templates take the web app URL and then the file descriptor id.
     */
    protected static final String EDE_PREVIEW_CALLBACK_URI_TEMPLATE = "%s/dispatch/ede_preview_files/%s";
    protected static final String EDE_PREVIEW_GET_DOC_URI_TEMPLATE = "%s/dispatch/ede_preview_files/%s";

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected OnlyOfficeConfig onlyOfficeConfig;

    @Inject
    protected LicensingService licensingService;

    @Inject
    protected MetadataTools metadataTools;

    @Inject
    protected Messages messages;

    public String getApiUrl() {
        if (onlyOfficeConfig.getIntegrationEnable()) {
            String apiUrl = onlyOfficeConfig.getDocumentServerApiUrl();
            if (StringUtils.isBlank(apiUrl)) {
                if (StringUtils.isNotBlank(onlyOfficeConfig.getDocumentServerUrl())) {
                    apiUrl = String.format("%s/web-apps/apps/api/documents/api.js",
                            onlyOfficeConfig.getDocumentServerUrl());
                } else {
                    // Reached only when the integration is enabled but neither the API URL nor the
                    // server URL is set to a non-blank value.
                    throw new IllegalStateException("OnlyOffice server url is not found");
                }
            }

            return apiUrl;
        } else {
            // The enable flag is checked before any URL, so even a configured API URL is not
            // returned while the integration is off.
            throw new IllegalStateException("OnlyOffice integration is not enabled");
        }
    }

    /**
     * The download and callback urls use the same path; they differ only by their purpose.
     * Example: "<webAppUrl>/dispatch/ede_preview_files/<fileId>?a=<attachmentId>".
     */
    protected String buildEdePreviewUrl(FileDescriptor fDesc,
                                        @Nullable Attachment attachment,
                                        boolean isCallBackUrl) {
        String uriTemplate = isCallBackUrl ? EDE_PREVIEW_CALLBACK_URI_TEMPLATE :
                EDE_PREVIEW_GET_DOC_URI_TEMPLATE;
        // The web app URL is read from AppContext on every call rather than cached, so a changed
        // property is picked up by the next URL built.
        String uriStr = String.format(uriTemplate,
                AppContext.getProperty("cuba.webAppUrl"),
                fDesc.getId());
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(uriStr);

        // The attachment id is added only when an attachment is given.
        if (attachment != null) {
            // The id goes in as query parameter "a", giving a URL such as
            // ".../ede_preview_files/F?a=A".
            uriComponentsBuilder.queryParam("a", attachment.getId());
        }

        return uriComponentsBuilder
                .build().toString();
    }

    /**
     * The callback url posts new revisions; the other reads the last one. Both carry the
     * connection id as "c".
     */
    protected String buildEdeUrl(ExternalDocEditingSession externalDocEditingSession,
                                 ExternalDocEditingConnection externalDocEditingConnection,
                                 boolean isCallBackUrl) {
        String uriTemplate = isCallBackUrl ? EDE_CALLBACK_URI_TEMPLATE :
                EDE_GET_DOC_URI_TEMPLATE;
        String uriStr = String.format(uriTemplate,
                AppContext.getProperty("cuba.webAppUrl"),
                externalDocEditingSession.getId());
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(uriStr);
        // Unlike the preview URL, the connection id is added unconditionally, so the connection
        // and its id must be present.
        uriComponentsBuilder.queryParam("c", externalDocEditingConnection.getId());

        return uriComponentsBuilder
                .build().toString();
    }

    /**
     * Builds the desktop editor config. Rights depend first on readOnly, then on byInitiator, then
     * on the session type.
     */
    public OnlyOfficeConfiguration createEdeConfiguration(ExternalDocEditingSession externalDocEditingSession,
                                                          ExternalDocEditingConnection externalDocEditingConnection,
                                                          EdeSessionType edeSessionType,
                                                          boolean byInitiator,
                                                          boolean readOnly) {
        // The logged-in user identifies the editor, while the current-or-substituted user only
        // changes the displayed caption through getUserCaption.
        User curUser = userSessionSource.getUserSession().getUser();
        User curOrSubstUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();

        // The attachment, its file and the session's file revision are dereferenced without checks
        // below, so a session passed here must have all three.
        ThesisCardAttachment attachment = externalDocEditingSession.getAttachment();
        ExternalDocEditingFileRevision externalDocEditingFileRevision = externalDocEditingSession.getExternalDocEditingFileRevision();
        // The document key comes from the current file revision id, so each revision gets its own
        // key.
        OnlyOfficeConfigurationBuilder configBuilder = OnlyOfficeConfiguration.createBuilder()
                .setType(OnlyOfficeEditorType.DESKTOP)
                .setDocumentTypeByFileExtension(attachment.getFile().getExtension())
                .setDocumentTitle(String.format("%s [%s]", attachment.getFile().getName(),
                        messages.getMessage(edeSessionType)))
                .setDocumentUrl(buildEdeUrl(externalDocEditingSession, externalDocEditingConnection, false))
                .setDocumentFileType(attachment.getFile().getExtension())
                .setGeneratedDocumentKeyByUUID(externalDocEditingFileRevision.getId())
                .setDocumentOwner(getSubstitutedUserCaption(attachment.getSubstitutedCreator()))
                .setDocumentUploaded(attachment.getCreateTs())
                .setEditorCallbackUrl(buildEdeUrl(externalDocEditingSession, externalDocEditingConnection, true))
                .setEditorLangIfSupported(userSessionSource.getUserSession().getLocale())
                .setEditorRegion(userSessionSource.getUserSession().getLocale())
                .setEditorUser(curUser.getId(), getUserCaption(curUser, curOrSubstUser))
                .setEditorGobackText(messages.getMessage(getClass(), "closeOnlineEditor"))
                .setEditorGobackRequestClose(true)
                .setEditorHelp(true);

        // Read-only still uses EDIT mode but with every permission removed except download and
        // print.
        if (readOnly) {
            configBuilder
                    .discardAllDocumentPermissions()
                    .setDocumentDownloadPermission(true)
                    .setDocumentPrintPermission(true)
                    .setMode(OnlyOfficeEditorMode.EDIT)
                    .setEditorMode(OnlyOfficeEditorMode.EDIT);
        } else {
            // The initiator gets all permissions whatever the session type.
            if (byInitiator) {
                configBuilder
                        .addAllDocumentPermissions()
                        .setMode(OnlyOfficeEditorMode.EDIT)
                        .setEditorMode(OnlyOfficeEditorMode.EDIT);
            } else {
                // Reached only when the call is neither read-only nor by the initiator. A null
                // session type would throw a NullPointerException at this switch, so callers must
                // pass one.
                switch (edeSessionType) {
                    case COLLABORATE:
                        // Collaboration grants every permission except modifying content controls.
                        configBuilder
                                .addAllDocumentPermissions()
                                .setDocumentModifyContentControlPermission(false)
                                .setMode(OnlyOfficeEditorMode.EDIT)
                                .setEditorMode(OnlyOfficeEditorMode.EDIT);
                        break;
                    // Review keeps all permissions except editing and content-control changes.
                    case REVIEW:
                        configBuilder
                                .addAllDocumentPermissions()
                                .setDocumentEditPermission(false)
                                .setDocumentModifyContentControlPermission(false)
                                .setMode(OnlyOfficeEditorMode.EDIT)
                                .setEditorMode(OnlyOfficeEditorMode.EDIT);
                        break;
                    // This session type yields exactly the same rights and modes as the readOnly
                    // flag: download and print only, in EDIT mode.
                    case READ_ONLY:
                        configBuilder
                                .discardAllDocumentPermissions()
                                .setDocumentDownloadPermission(true)
                                .setDocumentPrintPermission(true)
                                .setMode(OnlyOfficeEditorMode.EDIT)
                                .setEditorMode(OnlyOfficeEditorMode.EDIT);
                        break;                    
                    // Any other session type opens in VIEW mode with no permissions.
                    default:
                        configBuilder
                                .discardAllDocumentPermissions()
                                .setMode(OnlyOfficeEditorMode.VIEW)
                                .setEditorMode(OnlyOfficeEditorMode.VIEW);
                        break;
                }
            }
        }

        // A token secret is set only when outgoing connections are secured and a key is
        // configured; otherwise the config is built unsigned.
        if (onlyOfficeConfig.getConnectionOutSecured() && StringUtils.isNotEmpty(onlyOfficeConfig.getConnectionOutSecretKey())) {
            // The secret handed to the builder is the same key used for the preview configuration.
            configBuilder.setTokenSecret(onlyOfficeConfig.getConnectionOutSecretKey());
        }

        // A new builder is created on each call, so repeated calls never share permissions or
        // secrets.
        return configBuilder.build();
    }

    /**
     * Embedded preview: always view mode, with only download and print allowed.
     */
    public OnlyOfficeConfiguration createEdePreviewConfiguration(FileDescriptor fDesc,
                                                                 @Nullable Attachment attachment) {
        // The preview labels the editor with the logged-in user's own caption only; any
        // substituted user is ignored here, unlike the desktop configuration.
        User curUser = userSessionSource.getUserSession().getUser();

        // The key is the file id, so a preview of the same file reuses one key.
        OnlyOfficeConfigurationBuilder configBuilder = OnlyOfficeConfiguration.createBuilder()
                .setType(OnlyOfficeEditorType.EMBEDDED)
                .setDocumentTypeByFileExtension(fDesc.getExtension())
                .setDocumentTitle(String.format("%s", fDesc.getName()))
                .setDocumentUrl(buildEdePreviewUrl(fDesc, attachment, false))
                .setDocumentFileType(fDesc.getExtension())
                .setGeneratedDocumentKeyByUUID(fDesc.getId())
                .setEditorCallbackUrl(buildEdePreviewUrl(fDesc, attachment, true))
                .setEditorLangIfSupported(userSessionSource.getUserSession().getLocale())
                .setEditorRegion(userSessionSource.getUserSession().getLocale())
                .setEditorUser(curUser.getId(), getSubstitutedUserCaption(curUser))
                .setEditorGobackRequestClose(false)
                .setEditorHelp(false)
                .discardAllDocumentPermissions()
                .setDocumentDownloadPermission(true)
                .setDocumentPrintPermission(true)
                .setMode(OnlyOfficeEditorMode.VIEW)
                .setEditorMode(OnlyOfficeEditorMode.VIEW);

        // Owner and upload time are filled only when an attachment is given.
        if (attachment != null) {
            configBuilder
                    .setDocumentOwner(getSubstitutedUserCaption(attachment.getSubstitutedCreator()))
                    .setDocumentUploaded(attachment.getCreateTs());
        }

        // Same signing condition as the desktop configuration: both the secured flag and a
        // non-empty key are needed.
        if (onlyOfficeConfig.getConnectionOutSecured() && StringUtils.isNotEmpty(onlyOfficeConfig.getConnectionOutSecretKey())) {
            configBuilder.setTokenSecret(onlyOfficeConfig.getConnectionOutSecretKey());
        }

        return configBuilder.build();
    }

    /**
     * Shows "user as substituted" only when a different substituted user exists; otherwise just
     * the user's own caption.
     */
    protected String getUserCaption(User user, @Nullable User curOrSubstUser) {
        // The comparison uses equals, so a session with no substitution, where both users are the
        // same entity, falls through to the plain caption.
        if (curOrSubstUser != null && !user.equals(curOrSubstUser)) {
            // The localized message is used as a String.format pattern with the real user's
            // caption first and the substituted user's caption second.
            return String.format(messages.getMessage(OnlyOfficeIntegrationTools.class, "substitutedUserCaption"),
                    getSubstitutedUserCaption(user), getSubstitutedUserCaption(curOrSubstUser));
        } else {
            return getSubstitutedUserCaption(user);
        }
    }

    public String getSubstitutedUserCaption(User user) {
        // The name pattern applies only when both name and login are non-null, because the pattern
        // may reference either argument.
        if (user.getName() != null && user.getLogin() != null) {
            // The pattern gets the login as {0} and the name as {1}; with the fallback, login
            // "jdoe" and name "John Doe" give "John Doe [jdoe]".
            String pattern = AppContext.getProperty("cuba.user.namePattern");
            if (StringUtils.isBlank(pattern)) {
                pattern = "{1} [{0}]";
            }
            // A new MessageFormat is built per call from the configured pattern, so MessageFormat
            // quoting rules apply to any apostrophes in that property.
            MessageFormat fmt = new MessageFormat(pattern);
            // Trimming removes whitespace left at either end, for example when a configured
            // pattern starts with a space.
            return StringUtils.trim(fmt.format(new Object[]{user.getLogin(), user.getName()}));
        } else {
            // When name or login is null, falls back to a non-empty name, else to the entity's
            // instance name.
            return StringUtils.isNotEmpty(user.getName()) ? user.getName() : metadataTools.getInstanceName(user);
        }
    }

    /**
     * Both the license flag and the integration setting must be on.
     */
    public boolean isIntegrationEnabledAndLicenseExists() {
        // The && short-circuits, so the licensing service is asked first and the integration flag
        // is read only when the license allows it.
        return licensingService.getExternalDocEditingIntegrationEnabled() && onlyOfficeConfig.getIntegrationEnable();
    }

    /**
     * Null when the descriptor has no extension.
     */
    @Nullable
    public String getFileExtension(FileDescriptor fDesc) {
        // Lower-casing lets extensions be compared case-insensitively; for example, "DOCX" becomes
        // "docx".
        return StringUtils.lowerCase(fDesc.getExtension());
    }
}
