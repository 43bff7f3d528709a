package com.telsaria.thesis.web.ui.basic.editor;

import com.telsaria.cuba.gui.components.AbstractFrame;

/**
 * A frame of a card editor's tab that knows whether its tab is open, so work for a hidden tab
 * (reloading after a commit) can wait until it is shown.
 */
public class SimpleCardFrame extends AbstractFrame implements CardFrame {

    protected boolean isOpen;

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public void setOpen(boolean open) {
        this.isOpen = open;
    }
}
