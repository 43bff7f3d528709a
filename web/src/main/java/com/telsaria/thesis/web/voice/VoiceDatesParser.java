/*
 * Parses spoken date text into a Date, choosing a language-specific parser bean by the current
 * UI's locale.
 */
package com.telsaria.thesis.web.voice;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.web.ThesisAppUI;

import java.util.Date;

public interface VoiceDatesParser {
  String NAME_PREFIX = "ts_VoiceDatesParser_";

  /**
   * getLanguage gives only the language code, so the locales en and en_GB both resolve to
   * ts_VoiceDatesParser_en.
   */
  static String NAME() {
    return NAME_PREFIX + ThesisAppUI.getCurrent().getLocale().getLanguage();
  }

  static Date parseDate(Date currentValue, String inputText) {
    return ((VoiceDatesParser) AppBeans.get(NAME())).doParseDate(currentValue, inputText);
  }

  Date doParseDate(Date paramDate, String paramString);
}
