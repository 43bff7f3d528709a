/*
 * Previews office documents by generating a small HTML page that embeds an external document
 * editor. The page loads the editor's API script from getApiUrl and builds a host div. It then
 * starts DocsAPI.DocEditor with a JSON configuration that OnlyOfficeIntegrationTools prepares for
 * the file and optional attachment. The page is served as an in-memory stream through
 * PreviewUtils.getResource. The source counts as enabled only when the integration is on with a
 * license and the configured preview type is "onlyOffice".
 */
package com.telsaria.thesis.web.app.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.OnlyOfficeConstants;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.web.app.OnlyOfficeIntegrationTools;
import com.telsaria.workflow.core.entity.Attachment;
import com.vaadin.server.Resource;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(OnlyOfficeAdditionalPreviewSource.NAME)
public class OnlyOfficeAdditionalPreviewSource implements AdditionalPreviewSource {

    public static final String NAME = "ts_OnlyOfficeAdditionalPreviewSource";
    public static final String CODE = "onlyOffice";

    protected Log log = LogFactory.getLog(getClass());

    @Inject
    protected ThesisConfig thesisConfig;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected OnlyOfficeIntegrationTools onlyOfficeIntegrationTools;


    public boolean isEnabled() {
        return onlyOfficeIntegrationTools.isIntegrationEnabledAndLicenseExists()
                && CODE.equals(thesisConfig.getAttachPreviewType());
    }

    public boolean isContentApplicable(FileDescriptor fDesc) {
        // Matches the lower-cased extension against the fixed supported list, so "Report.DOCX" is
        // treated like "report.docx".
        return getExternalDocEditingPreviewSupportedExtensions()
                .contains(PreviewUtils.getFileExt(fDesc));
    }

    @Nullable
    @Override
    public Resource createSource(FileDescriptor fDesc, @Nullable Attachment previewAttachment) {
        // The served name swaps the last extension for .html, e.g. "report.docx" becomes
        // "report.html", and a name without a dot is kept whole, so "readme" becomes
        // "readme.html". A ByteArrayInputStream is used, so the reset in PreviewUtils rewinds it
        // for every request.
        return PreviewUtils.getResource(StringUtils.substringBeforeLast(fDesc.getName(), ".") + ".html",
                new ByteArrayInputStream(createEdePreviewContent(fDesc, previewAttachment).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String getViewerStyleName(FileDescriptor fDesc) {
        // The same style names are returned for every file.
        return "thesis-preview thesis-preview-pdf";
    }

    @Override
    public int getPriority() {
        // Reported priority is 200, against 100 for the web office source.
        return 200;
    }

    protected String createEdePreviewContent(FileDescriptor fDesc, @Nullable Attachment attachment) {
        // The JSON is rendered in the current user's locale.
        String jsonConfig = onlyOfficeIntegrationTools.createEdePreviewConfiguration(fDesc, attachment)
                .toJsonString(userSessionSource.getLocale());
        String apiUrl = onlyOfficeIntegrationTools.getApiUrl();

        // the config is placed into a single-quoted JS string inside a script element
        String escapedConfig = jsonConfig == null ? null : jsonConfig
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("</", "<\\/");

        // The escaping lets JSON.parse receive the exact original text. Backslashes are doubled
        // first, so the ones added next are not doubled again. Quotes become \' so they cannot end
        // the JS string, and "</" becomes "<\/" so "</script>" in a value cannot close the
        // element. Example: a'b</c becomes a\'b<\/c, which JavaScript reads back as a'b</c. The
        // first %s takes the API URL and the second the escaped config.
        return String.format(EDE_PREVIEW_TEMPLATE, apiUrl, escapedConfig);
    }

    protected List<String> getExternalDocEditingPreviewSupportedExtensions() {
        // Overridable hook that returns the shared constant list by default.
        return OnlyOfficeConstants.PREVIEW_SUPPORTED_FILE_EXTENSIONS;
    }

    /**
     * The template is a String.format pattern, so literal percent signs are written as %%, e.g.
     * 100%% renders as 100%. Its event handlers ignore everything except errors, which are logged
     * to the browser console when one exists.
     */
    protected static final String EDE_PREVIEW_TEMPLATE = "<html>\n" +
            "<head>\n" +
            "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
            "  <meta name=\"viewport\" content=\"width=device-width\">\n" +
            "  <style type=\"text/css\">html, body, .app-preview, .ext-doc-editor-frame, #iframeExtDocEditor {width:100%%;height:100%%;margin:0;}</style>\n" +
            "  <title>preview</title>\n" +
            "  <script src=\"%s\" type=\"text/javascript\"></script>\n" +
            "</head>\n" +
            "<body>\n" +
            "<div class=\"app-preview\" id=\"appPreview\" />\n" +
            "<script type=\"text/javascript\">//<![CDATA[\n" +
            "var element = document.getElementById(\"appPreview\");\n" +
            "var div = document.createElement('div');\n" +
            "div.className = \"ext-doc-editor-frame\";\n" +
            "var iframeEditor = document.createElement('div');\n" +
            "iframeEditor.id = \"iframeExtDocEditor\";\n" +
            "div.append(iframeEditor);\n" +
            "element.append(div);\n" +
            "\n" +
            "var innerAlert = function (message) {\n" +
            "  if (console && console.log)\n" +
            "    console.log(message);\n" +
            "};\n" +
            "var onAppReady = function () {\n" +
            "  // do not process\n" +
            "};\n" +
            "var onDocumentStateChange = function (event) {\n" +
            "  // do not process\n" +
            "};\n" +
            "var onRequestEditRights = function () {\n" +
            "  // do not process\n" +
            "};\n" +
            "var onError = function (event) {\n" +
            "  if (event)\n" +
            "    innerAlert(event.data);\n" +
            "};\n" +
            "var onOutdatedVersion = function (event) {\n" +
            "  // do not process\n" +
            "};\n" +
            "var onRequestClose = function (event) {\n" +
            "  // do not process\n" +
            "};\n" +
            "var docEditor;\n" +
            "var onlyOfficeConfig = JSON.parse('%s');\n" +
            "onlyOfficeConfig.width = \"100%%\";\n" +
            "onlyOfficeConfig.height = \"100%%\";\n" +
            "onlyOfficeConfig.events = {\n" +
            "  \"onAppReady\": onAppReady,\n" +
            "  \"onDocumentStateChange\": onDocumentStateChange,\n" +
            "  \"onRequestEditRights\": onRequestEditRights,\n" +
            "  \"onError\": onError,\n" +
            "  \"onOutdatedVersion\": onOutdatedVersion,\n" +
            "  \"onRequestClose\": onRequestClose\n" +
            "};\n" +
            "docEditor = new DocsAPI.DocEditor(\"iframeExtDocEditor\", onlyOfficeConfig);\n" +
            "//]]></script>\n" +
            "</body>\n" +
            "</html>";
}
