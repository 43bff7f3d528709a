/*
 * Contract for adding custom properties to a stored file, chosen by extension.
 */
package com.telsaria.thesis.core.app;

import java.io.File;

public interface ThesisFilePropertyAPI {

    String NAME = "thesis_ThesisFileProperty";

    void addPropertyToFile(File doc, String attachId, String cardId, String extension);

}
