/*
 * Builds a description text for a given messages locale; both constants are implicitly public
 * static final.
 */
package com.telsaria.thesis.core.entity;

import java.util.Locale;

public interface HasDetailedDescription {

    final int MAX_SUBJECT_LENGTH = 100;
    final int MIN_SHORT_INFO_LENGTH = 10;

    String getDetailedDescription(Locale messagesLocale, boolean addShortInfo, boolean skipEmptyFields);
}
