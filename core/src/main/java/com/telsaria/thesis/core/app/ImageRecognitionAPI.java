/*
 * Declares the contract for image recognition: raw image bytes, lists of them or stored files go
 * in, and recognized bytes or file descriptors come out. Alongside sit queries for which source
 * extensions are accepted, for direct use and for full-text search, what output format is
 * produced, and whether recognition is enabled.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.List;

public interface ImageRecognitionAPI {

	/**
	 * Bean name under which an implementation is registered and looked up.
	 */
	String NAME = "thesis_ImageRecognition";

    byte[] recognizeImage(byte[] imageData);

    byte[] recognizeImage(Attachment attachment, FileDescriptor fileDescriptor, boolean isForcedRecognition);

    List<byte[]> recognizeImages(List<byte[]> imagesData, boolean separately);

	List<byte[]> recognizeImageFiles(List<FileDescriptor> fileDescriptors,
                                     boolean isForcedRecognition, boolean separately);

    List<byte[]> recognizeImages(List<byte[]> imagesData, boolean usePdfRecognition, boolean separately);

    FileDescriptor recognizeImage(FileDescriptor file);

    List<String> getSupportedFormats();

    List<String> getSupportedFormatsFTS();

    String getOutputFormat();

    boolean isSupportedSourceFormats(String extension);

    boolean isSupportedSourceFormatsFTS(String extension);

    FileDescriptor createRecognizedFileDescriptor(byte[] recognitionBytes, FileDescriptor currentFileDescriptor, Attachment currentAttachment);

    String buildRecognizeFileNameByFileDescriptor(FileDescriptor currentFileDescriptor);

    boolean getRecognitionInFtsEnabled();
    
    boolean getRecognitionEnabled();

}
