/*
 * Implements the image recognition service by forwarding every call to an injected provided
 * implementation, so recognition, format checks, file naming and the enabled flags all come from
 * that delegate. Only the attachment variant of recognizeImage adds behaviour. After recognizing,
 * it also asks the delegate to create a file descriptor for the recognized bytes.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.app.ImageRecognitionAPI;
import com.telsaria.thesis.core.app.ImageRecognitionAPIProvided;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageRecognitionWorker implements ImageRecognitionAPI {
    private static Log log = LogFactory.getLog(ImageRecognitionWorker.class);

    @Inject
    protected Configuration configuration;

    @Inject
    protected ImageRecognitionAPIProvided imageRecognitionApiProvided;


    @Override
    public byte[] recognizeImage(byte[] imageData) {
        return imageRecognitionApiProvided.recognizeImage(imageData);
    }

    @Override
    public byte[] recognizeImage(Attachment attachment, FileDescriptor fileDescriptor, boolean isForcedRecognition) {
         // Recognition must run before descriptor creation, because the recognized bytes are what
         // the new descriptor is built from.
         byte[] recognizedBytes = imageRecognitionApiProvided.recognizeImage(attachment, fileDescriptor, isForcedRecognition);
         // The descriptor returned here is not passed on. Callers receive only the recognized
         // bytes, while the source descriptor and attachment are handed to the delegate along with
         // them.
         imageRecognitionApiProvided.createRecognizedFileDescriptor(recognizedBytes, fileDescriptor, attachment);
        return recognizedBytes;
    }

    @Override
    public List<byte[]> recognizeImages(List<byte[]> imagesData, boolean separately) {
        return imageRecognitionApiProvided.recognizeImages(imagesData, separately);
    }

    @Override
    public List<byte[]> recognizeImageFiles(List<FileDescriptor> fileDescriptors, boolean separately, boolean isForcedRecognition) {
        return imageRecognitionApiProvided.recognizeImageFiles(fileDescriptors, separately, isForcedRecognition);
    }

    @Override
    public List<byte[]> recognizeImages(List<byte[]> imagesData, boolean separately, boolean isForcedRecognition) {
        return imageRecognitionApiProvided.recognizeImages(imagesData, separately, isForcedRecognition);
    }

    /**
     * Unlike the attachment variant, this returns whatever descriptor the delegate produces and
     * creates none itself.
     */
    @Override
    public FileDescriptor recognizeImage(FileDescriptor fileDescriptor){
        return imageRecognitionApiProvided.recognizeImage(fileDescriptor);
    }

    @Override
    public List<String> getSupportedFormats() {
        return imageRecognitionApiProvided.getSupportedFormats();
    }

    @Override
    public List<String> getSupportedFormatsFTS() {
        return imageRecognitionApiProvided.getSupportedFormatsFTS();
    }

    @Override
    public String getOutputFormat() {
        return imageRecognitionApiProvided.getOutputFormat();
    }

    @Override
    public boolean isSupportedSourceFormats(String extension) {
        return imageRecognitionApiProvided.isSupportedSourceFormats(extension);
    }

    @Override
    public boolean isSupportedSourceFormatsFTS(String extension) {
        return imageRecognitionApiProvided.isSupportedSourceFormatsFTS(extension);
    }

    @Override
    public FileDescriptor createRecognizedFileDescriptor(byte[] recognitionBytes, FileDescriptor currentFileDescriptor, Attachment currentAttachment) {
        // Same delegate call that the attachment variant of recognizeImage makes internally,
        // exposed here for callers that already hold recognized bytes.
        return imageRecognitionApiProvided.createRecognizedFileDescriptor(recognitionBytes, currentFileDescriptor, currentAttachment);
    }

    @Override
    public String buildRecognizeFileNameByFileDescriptor(FileDescriptor currentFileDescriptor) {
        return imageRecognitionApiProvided.buildRecognizeFileNameByFileDescriptor(currentFileDescriptor);
    }

    @Override
    public boolean getRecognitionInFtsEnabled() {
        return imageRecognitionApiProvided.getRecognitionInFtsEnabled();
    }

    @Override
    public final boolean getRecognitionEnabled() {
        return imageRecognitionApiProvided.getRecognitionEnabled();
    }
}
