/*
 * Exposes preview conversion as a service by delegating each call to the preview manager; toPdf
 * goes through toCachedPdf, so service callers get cached results when the cache is enabled and
 * can never request PDF/A.
 */
package com.telsaria.thesis.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.core.app.preview.PreviewService;

import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_PreviewService")
public class PreviewServiceBean implements PreviewService {

    @Inject
    protected PreviewManager previewManager;

    @Override
    public boolean support(String extension) {
        return previewManager.support(extension);
    }

    @Override
    public Set<String> getSupportedFormats() {
        return previewManager.getSupportedFormats();
    }

    @Override
    public byte[] toPdf(FileDescriptor src) throws FilePreviewException {
        return previewManager.toCachedPdf(src);
    }
}
