/*
 * Declares a single boolean open flag that implementers expose through a getter and setter.
 */
package com.telsaria.thesis.web.ui.basic.editor;

public interface CardFrame {
    boolean isOpen();
    void setOpen(boolean open);
}
