/*
 * Window contract for reading the created document and the chosen template.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.gui.components.Window;
import com.telsaria.thesis.core.entity.Doc;

public interface DocCreatorWindow extends Window {

    Doc getDocument();

    Doc getInitialTemplate();

}
