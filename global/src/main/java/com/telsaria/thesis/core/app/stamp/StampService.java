/*
 * Declares the stamping workflow. It lists stamp configurations and the stamps available for a
 * document, its office data and an attached file. It renders a stamp image from signature
 * parameters, converts a stored file to PDF, and places stamp images, keyed by position, onto PDF
 * bytes. isConvertToPdfSupport takes an extension without its dot; conversion failures surface as
 * FilePreviewException.
 */
package com.telsaria.thesis.core.app.stamp;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface StampService {
    String NAME = "thesis_StampService";

    Collection<StampConfiguration> getStampConfigurations();
    List<Stamp> getAvailableStamps(Doc doc, DocOfficeData officeData, CardAttachment docFile);
    SerializedImage getStampImage(Stamp stamp, Map<String, String> signatureParamsMap);
    byte[] convertToPdf(FileDescriptor fileDescriptor) throws FilePreviewException;
    byte[] stampPDF(byte[] pdf, Map<StampPosition, byte[]> stampImages);
    boolean isConvertToPdfSupport(String extWithoutDot);

}
