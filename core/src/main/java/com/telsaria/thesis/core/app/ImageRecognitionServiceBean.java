/*
 * Exposes image recognition as a service by forwarding each call to the injected
 * ImageRecognitionWorker, which holds the recognition logic, while this bean only adapts
 * signatures. Its own logic is reducing a batch to a single result and combining the worker's
 * enabled flag with a configuration switch.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.app.workflow.ImageRecognitionWorker;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("docflow_ImageRecognitionService")
public class ImageRecognitionServiceBean implements ImageRecognitionService {

    @Inject
    protected Configuration configuration;

    @Inject
    protected ImageRecognitionWorker imageRecognitionWorker;

    public byte[] recognizeImage(byte[] imageData) {
        return imageRecognitionWorker.recognizeImage(imageData);
    }

    /**
     * Any result of the worker call is dropped, so callers of this overload get nothing back.
     */
    public void recognizeImage(Attachment attachment, FileDescriptor fileDescriptor, boolean isForcedRecognition) {
        imageRecognitionWorker.recognizeImage(attachment, fileDescriptor, isForcedRecognition);
    }

    public FileDescriptor recognizeImage(FileDescriptor file) {
        return imageRecognitionWorker.recognizeImage(file);
    }

    /**
     * Requests a combined rather than per-image result and returns its first element, so the
     * worker's list must hold at least one entry here.
     */
    public byte[] recognizeImages(List<byte[]> imagesData) {
        return imageRecognitionWorker.recognizeImages(imagesData, false).get(0);
    }

    /**
     * Returns the worker's list as is, with one result requested per image.
     */
    public List<byte[]> recognizeImagesSeparately(List<byte[]> imagesData) {
        return imageRecognitionWorker.recognizeImages(imagesData, true);
    }

    public List<String> getSupportedSourceFormats() {
        return imageRecognitionWorker.getSupportedFormats();
    }

    public boolean isSupportedSourceFormats(String extension) {
        return imageRecognitionWorker.isSupportedSourceFormats(extension);
    }

    public String buildRecognizeFileNameByFileDescriptor(FileDescriptor currentFileDescriptor) {
        return imageRecognitionWorker.buildRecognizeFileNameByFileDescriptor(currentFileDescriptor);
    }

    public FileDescriptor createRecognizedFileDescriptor(byte[] recognitionBytes, FileDescriptor currentFileDescriptor, Attachment currentAttachment) {
        return imageRecognitionWorker.createRecognizedFileDescriptor(recognitionBytes, currentFileDescriptor, currentAttachment);
    }

    public String getOutputFormat() {
        return imageRecognitionWorker.getOutputFormat();
    }

    public final boolean getRecognitionEnabled() {
        return imageRecognitionWorker.getRecognitionEnabled();
    }
    
    public final boolean getRecognitionInFtsEnabled() {
    	return imageRecognitionWorker.getRecognitionInFtsEnabled();
    }

    /**
     * True only when the worker reports recognition as enabled and ThesisConfig also allows the
     * action; the config is fetched on every call rather than cached.
     */
    public final boolean getEnableRecognitionAction() {
        ThesisConfig thesisConfig = configuration.getConfig(ThesisConfig.class);
        return imageRecognitionWorker.getRecognitionEnabled() && thesisConfig.getEnableRecognitionAction();
    }
}
