package com.telsaria.thesis.web.gui.components.recognition;

import com.telsaria.thesis.web.gui.components.ThesisWebResizableTextArea;

/**
 * The web text area with speech recognition: while recognition is enabled the area carries the
 * "thesis-recognition-enabled" style that the browser-side dictation hooks onto.
 */
public class WebRecognitionTextArea<V> extends ThesisWebResizableTextArea<V> implements RecognitionTextArea<V> {

    protected static final String RECOGNITION_STYLE = "thesis-recognition-enabled";

    protected boolean recognitionEnabled;

    @Override
    public boolean isRecognitionEnabled() {
        return recognitionEnabled;
    }

    @Override
    public void setRecognitionEnabled(boolean recognitionEnabled) {
        this.recognitionEnabled = recognitionEnabled;
        if (recognitionEnabled) {
            component.addStyleName(RECOGNITION_STYLE);
        } else {
            component.removeStyleName(RECOGNITION_STYLE);
        }
    }
}
