package com.telsaria.thesis.web.toolkit.ui;

import org.vaadin.notifique.Notifique;

/** The notification stack of the notification panel. */
public class ThesisNotifique extends Notifique {

    public ThesisNotifique(boolean autoScroll) {
        super(autoScroll);
    }
}
