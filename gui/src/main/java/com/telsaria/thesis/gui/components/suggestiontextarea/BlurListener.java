package com.telsaria.thesis.gui.components.suggestiontextarea;

/**
 * Callback with no arguments, run when the suggestion text area loses focus.
 */
public interface BlurListener {

    /**
     * blur event listener
     */
    public void blur();
}
