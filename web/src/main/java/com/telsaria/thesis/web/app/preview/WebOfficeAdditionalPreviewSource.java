/*
 * Previews office files by pointing the viewer at an external web office URL built by
 * WebOfficeIntegration. A file is handled when its lower-cased extension maps to an
 * OfficeFileType, and that type drives both the URL and the viewer style. The source counts as
 * enabled only when the integration is on and the configured preview type is "webOffice".
 */
package com.telsaria.thesis.web.app.preview;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.web.app.weboffice.OfficeFileType;
import com.telsaria.thesis.web.app.weboffice.WebOfficeIntegration;
import com.telsaria.workflow.core.entity.Attachment;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Resource;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(WebOfficeAdditionalPreviewSource.NAME)
public class WebOfficeAdditionalPreviewSource implements AdditionalPreviewSource {

    public static final String NAME = "ts_WebOfficeAdditionalPreviewSource";
    public static final String CODE = "webOffice";

    protected Log log = LogFactory.getLog(getClass());

    @Inject
    protected WebOfficeIntegration webOfficeIntegration;

    @Inject
    protected ThesisConfig thesisConfig;

    @Inject
    protected FileStorageService fileStorageService;

    public boolean isEnabled() {
        return webOfficeIntegration.isEnabled()
                && CODE.equals(thesisConfig.getAttachPreviewType());
    }

    public boolean isContentApplicable(FileDescriptor fDesc) {
        OfficeFileType officeFileType = getOfficeFileType(fDesc);
        return officeFileType != null;
    }

    @Nullable
    @Override
    public Resource createSource(FileDescriptor fDesc, @Nullable Attachment previewAttachment) throws FileStorageException {
        OfficeFileType officeFileType = getOfficeFileType(fDesc);

        // loads the file from storage; the returned content is not used here
        fileStorageService.loadFile(fDesc);

        Resource resource = null;
        try {
            // URL-building errors are logged and the method returns null, which the @Nullable
            // contract allows.
            resource = new ExternalResource(webOfficeIntegration.getUrl(fDesc, officeFileType));
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }

        return resource;
    }

    // select viewer element styles
    public String getViewerStyleName(FileDescriptor fDesc) {
        // Expects a file for which isContentApplicable is true, since the type is used without a
        // null check.
        OfficeFileType officeFileType = getOfficeFileType(fDesc);
        return "thesis-preview thesis-preview-" + officeFileType.getName();
    }

    protected OfficeFileType getOfficeFileType(FileDescriptor fDesc) {
        // A null result means the extension is not handled.
        return webOfficeIntegration.get(PreviewUtils.getFileExt(fDesc));
    }

    @Override
    public int getPriority() {
        // Reported priority is 100, against 200 for the OnlyOffice source.
        return 100;
    }
}
