package com.telsaria.thesis.web.ui.security.history;

import com.telsaria.cuba.gui.components.AbstractFrame;

/**
 * Entity open history screen
 */
public class EntityOpenHistoryFrame extends AbstractFrame {
}
