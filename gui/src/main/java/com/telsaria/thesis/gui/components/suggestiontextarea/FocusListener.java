/*
 * Callback interface with one no-argument focus() method for focus events.
 */
package com.telsaria.thesis.gui.components.suggestiontextarea;

public interface FocusListener {

    /**
     * focus event listener
     */
    public void focus();
}
