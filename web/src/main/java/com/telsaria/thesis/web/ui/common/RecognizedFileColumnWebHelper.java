package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.thesis.web.ui.tools.RecognizedFileColumnTools;

/**
 * This utility class has been deprecated. Use {@link RecognizedFileColumnTools} instead.
 */
@Deprecated
public class RecognizedFileColumnWebHelper {

    /**
     * Deprecated: delegates to the RecognizedFileColumnTools bean on every call.
     */
    public void initGeneratedColumnRecognizedFileDescriptor(Table table){
        AppBeans.get(RecognizedFileColumnTools.class).initGeneratedColumnRecognizedFileDescriptor(table);
    }
}
