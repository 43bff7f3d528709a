package com.telsaria.thesis.web.gui.components.recognition;

import com.telsaria.cuba.gui.components.ResizableTextArea;

/**
 * A text area whose text may also be dictated: with recognition enabled the user's speech is
 * recognised into the text.
 */
public interface RecognitionTextArea<V> extends ResizableTextArea<V> {

    String NAME = "recognitionTextArea";

    boolean isRecognitionEnabled();

    void setRecognitionEnabled(boolean recognitionEnabled);
}
