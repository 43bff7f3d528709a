/*
 * Exposes the stamp operations as the thesis_StampService Spring service. Every method except
 * isConvertToPdfSupport passes its arguments straight to the injected StampWorker and returns its
 * result unchanged, while isConvertToPdfSupport asks PreviewManager whether an extension is
 * supported. The bean keeps no state of its own, so the rules on inputs, nulls and failures are
 * those of the worker and the preview manager.
 */
package com.telsaria.thesis.core.app.stamp;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.preview.PreviewManager;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_StampService")
public class StampServiceBean implements StampService {

    @Inject
    protected StampWorker stampWorker;

    @Inject
    protected PreviewManager previewManager;

    @Override
    public Collection<StampConfiguration> getStampConfigurations() {
        return stampWorker.getStampConfigurations();
    }

    @Override
    public List<Stamp> getAvailableStamps(Doc document, DocOfficeData office, CardAttachment attachment) {
        return stampWorker.getAvailableStamps(document, office, attachment);
    }

    @Override
    public SerializedImage getStampImage(Stamp stamp, Map<String, String> stampData) {
        return stampWorker.getStampImage(stamp, stampData);
    }

    /**
     * Conversion failures reach the caller as FilePreviewException.
     */
    @Override
    public byte[] convertToPdf(FileDescriptor descriptor) throws FilePreviewException {
        return stampWorker.convertToPdf(descriptor);
    }

    /**
     * An empty position map returns the input bytes as they are; PDF read or write failures come
     * back as StampException.
     */
    @Override
    public byte[] stampPDF(byte[] data, Map<StampPosition, byte[]> stamps) {
        return stampWorker.stampPDF(data, stamps);
    }

    @Override
    public boolean isConvertToPdfSupport(String extension) {
        return previewManager.support(extension);
    }
}
