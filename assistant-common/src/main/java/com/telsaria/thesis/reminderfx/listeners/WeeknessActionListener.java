/*
 * Clears the focus owner through the current KeyboardFocusManager on every action; the skin's
 * Swing popup items extend it and call super first.
 */
package com.telsaria.thesis.reminderfx.listeners;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class WeeknessActionListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
    }
}
