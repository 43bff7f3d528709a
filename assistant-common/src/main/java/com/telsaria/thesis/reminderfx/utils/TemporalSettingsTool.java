/*
 * Keeps in-memory overrides for the locale and the always-on-top flag in static fields shared
 * across the application. Each getCurrentOrDefault method returns the override when it is set, and
 * otherwise reads the value from the ReminderWSClient instance's config. Until a setter is called,
 * the override is unset: null, or for the locale also empty.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.ws.ReminderWSClient;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TemporalSettingsTool {
  private static Logger log = LogManager.getLogger(TemporalSettingsTool.class);
  private static String locale;
  private static Boolean isAlwaysOnTop;

  public static String getLocale() {
    return locale;
  }

  public static String getCurrentOrDefaultLocale() {
    // A null or empty locale counts as unset, so setting "" falls back to the config value.
    return StringUtils.isEmpty(locale) ? getReminderWSClient().getReminderConfig().getLocale() : locale;
  }

  public static void setIsAlwaysOnTop(Boolean isAlwaysOnTop) {
    TemporalSettingsTool.isAlwaysOnTop = isAlwaysOnTop;
  }

  public static Boolean getIsAlwaysOnTop() {
    return isAlwaysOnTop;
  }

  public static Boolean getCurrentOrDefaultAlwaysOnTop() {
    // Only null counts as unset here; an explicit false override is returned as false.
    return isAlwaysOnTop == null ? getReminderWSClient().getReminderConfig().isAlwaysOnTop() : isAlwaysOnTop;
  }

  public static void setLocale(String locale) {
    TemporalSettingsTool.locale = locale;
  }

  /**
   * When ReminderWSClient.getInstance throws, the error is logged at debug level and null is
   * returned.
   */
  protected static ReminderWSClient getReminderWSClient() {
    try {
      return ReminderWSClient.getInstance();
    } catch (MalformedURLException | URISyntaxException e) {
      log.debug(e.getMessage(), e);
    }
    return null;
  }

}
