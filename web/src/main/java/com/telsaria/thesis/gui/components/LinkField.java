/*
 * Text field contract, registered as linkField, that can also move input focus to itself on
 * request.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.TextField;

/**
 * Provides maximum text length control.
 */
public interface LinkField extends TextField {
    String NAME = "linkField";

    int getMaxTextLength();

    void setMaxTextLength(int maxTextLength);

    void focusLinkField();
}
