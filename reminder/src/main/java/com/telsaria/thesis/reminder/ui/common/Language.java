package com.telsaria.thesis.reminder.ui.common;

/**
 * Languages of the interface; the id is the locale stored in the configuration.
 */
public enum Language {
    ru("ru"),
    en("en");

    private final String id;

    Language(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
