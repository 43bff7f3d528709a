/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.Locale;

import javax.annotation.Nullable;

/** Localized messages from the message packs: messages[_lang].properties in a package. */
public interface Messages {

    String NAME = "cuba_Messages";

    MessageTools getTools();

    String getMainMessagePack();

    String getMessage(Class caller, String key);

    String getMessage(Class caller, String key, Locale locale);

    String getMessage(Enum caller);

    String getMessage(Enum caller, Locale locale);

    String getMessage(String packs, String key);

    String getMessage(String packs, String key, Locale locale);

    String formatMessage(Class caller, String key, Object... params);

    String formatMessage(Class caller, String key, Locale locale, Object... params);

    String formatMessage(String packs, String key, Object... params);

    String formatMessage(String packs, String key, Locale locale, Object... params);

    String getMainMessage(String key);

    String getMainMessage(String key, Locale locale);

    String formatMainMessage(String key, Object... params);

    @Nullable
    String findMessage(String packs, String key, @Nullable Locale locale);
}
