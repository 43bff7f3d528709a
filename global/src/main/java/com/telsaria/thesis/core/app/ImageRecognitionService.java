/*
 * Declares image recognition over raw bytes and stored files, with source format checks, output
 * file naming and boolean feature flags.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.List;

public interface ImageRecognitionService {
    String NAME = "docflow_ImageRecognitionService";

    byte[] recognizeImage(byte[] arrByte);

    void recognizeImage(Attachment attachment, FileDescriptor fileDescriptor, boolean fullVersion);

    /**
     * recognizeImages returns one byte array for the whole list, while recognizeImagesSeparately
     * returns a list of byte arrays.
     */
    byte[] recognizeImages(List<byte[]> arrByte);

    FileDescriptor recognizeImage(FileDescriptor fileDescriptor);

    List<byte[]> recognizeImagesSeparately(List<byte[]> arrByte);

    List<String> getSupportedSourceFormats();

    boolean isSupportedSourceFormats(String fileExtension);

    String buildRecognizeFileNameByFileDescriptor(FileDescriptor fileDescriptor);

    FileDescriptor createRecognizedFileDescriptor(byte[] arrByte, FileDescriptor source, Attachment attachment);

    String getOutputFormat();

    /**
     * The flags are exposed as boolean getters that callers can test before recognizing.
     */
    boolean getRecognitionEnabled();

    boolean getRecognitionInFtsEnabled();

    boolean getEnableRecognitionAction();
}
