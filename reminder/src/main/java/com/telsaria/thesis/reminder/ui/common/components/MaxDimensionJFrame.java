/*
 * Clamps the frame back to its maximum size after each resize, unless the frame is maximized or
 * has no maximum size set. It also holds a JFXPanel reference for the code that uses the frame.
 */
package com.telsaria.thesis.reminder.ui.common.components;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javafx.embed.swing.JFXPanel;

import javax.swing.JFrame;

/**
 * JFrame holding a JFXPanel whose size, while not maximized, stays within its maximum size (a
 * plain JFrame lets the user drag it larger).
 */
public class MaxDimensionJFrame extends JFrame {

    private JFXPanel jfxPanel;

    public MaxDimensionJFrame(String title) {
        super(title);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if ((getExtendedState() & MAXIMIZED_BOTH) != 0 || !isMaximumSizeSet()) {
                    return;
                }
                Dimension max = getMaximumSize();
                Dimension size = getSize();
                if (size.width > max.width || size.height > max.height) {
                    // Each side is clamped on its own: with a maximum of 800x600, a drag to
                    // 900x500 becomes 800x500. The setSize call fires one more resize event, which
                    // then finds the size in range.
                    setSize(Math.min(size.width, max.width), Math.min(size.height, max.height));
                }
            }
        });
    }

    public JFXPanel getJfxPanel() {
        return jfxPanel;
    }

    public void setJfxPanel(JFXPanel jfxPanel) {
        this.jfxPanel = jfxPanel;
    }
}
