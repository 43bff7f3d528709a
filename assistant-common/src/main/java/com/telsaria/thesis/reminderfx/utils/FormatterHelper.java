/*
 * Converts dates to and from the "dd.MM.yyyy HH:mm" text form, joins a login and a server address
 * into one alias, and turns raw web-service error text into messages from the localized messages
 * bundle. localizeErrorMsg loads that bundle for the locale in WriterController's config, reading
 * it through UTF8Control. It tests the message against known substrings in a fixed order and
 * passes 401 cases on to getUnauthorizedResponseMessage for a finer choice. Each date method
 * creates its own SimpleDateFormat, so no formatter instance is shared between calls.
 */
package com.telsaria.thesis.reminderfx.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FormatterHelper {
  private static Logger log = LogManager.getLogger(FormatterHelper.class);

  public static String formatUserAllias(String login, String url) {
    // For example, login "user" and url "server:8080" give "user@server:8080".
    return login + "@" + url;
  }

  public static String formatDate(Date date) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    return simpleDateFormat.format(date);
  }

  /**
   * Parsing is lenient by SimpleDateFormat's default, so "32.01.2020 10:00" rolls over to 1
   * February rather than failing.
   */
  public static Date formatStringToDate(String date) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    try {
      return simpleDateFormat.parse(date);
    } catch (ParseException ex) {
      log.error(ex.getMessage(), ex);
    }
    // Reached only after a ParseException has been logged, so callers must handle a null result.
    return null;
  }

  public static String localizeErrorMsg(String msg) {
    String locMsg;
    ResourceBundle localizeErrorsRb = ResourceBundle.getBundle("com.telsaria.thesis.reminderfx.resources.messages", new Locale(WriterController.getInstance().getReminderConfig().getLocale()), new UTF8Control());
    // The first matching branch wins. A message containing both "404" and "401" gets the 404 text,
    // and "Read timed out" is tested before "401".
    if (msg.contains("404")) {
      locMsg = localizeErrorsRb.getString("webServiceClient_Error_404");
    } else if (msg.contains("500")) {
      locMsg = localizeErrorsRb.getString("webServiceClient_Error_500");
    } else if (
      msg.toLowerCase().contains(localizeErrorsRb.getString("webServiceClient_Error_Left_Login").toLowerCase())
      || msg.toLowerCase().contains(localizeErrorsRb.getString("webServiceClient_Error_Block_Login").toLowerCase())
    ) {
      // Messages that already contain the localized left-login or blocked-login text are returned
      // unchanged; the match ignores case.
      locMsg = msg;
    } else if ((msg.contains("failedLogin")) || msg.contains("bad login or password")
      || msg.toLowerCase().contains(localizeErrorsRb.getString("webServiceClient_Error_Bad_Login").toLowerCase())) {
      // Reached when the message contains "failedLogin" or "bad login or password", or contains
      // the localized bad-login text in any case.
      locMsg = localizeErrorsRb.getString("webServiceClient_Error_Bad_Login");
    } else if (msg.contains("Moved Temporarily [302]") || msg.contains("OldTezisVersion")) {
      locMsg = localizeErrorsRb.getString("webServiceClient_Error_Old_Version");
    } else if (msg.contains("Read timed out")) {
      locMsg = localizeErrorsRb.getString("webServiceClient_ReadTimeout_Error");
    } else if (msg.contains("401")) {
      locMsg = getUnauthorizedResponseMessage(msg, localizeErrorsRb);
    } else {
      // Fallback for any message that matched none of the substrings above.
      locMsg = localizeErrorsRb.getString("webServiceClient_Error_Msg");
    }

    return locMsg;
  }

    /**
     * Tests the exception text against fixed authentication-failure phrases in order and returns
     * the bundle entry for the first match, or the generic 401 entry when none match.
     */
    public static String getUnauthorizedResponseMessage(String exceptionMsg, ResourceBundle localizeErrorsRb) {
        if (exceptionMsg.contains("Access denied")) {
           return localizeErrorsRb.getString("webServiceClient_Access_denied");
        } else if (exceptionMsg.contains("The account is not found")) {
            return localizeErrorsRb.getString("webServiceClient_jespa_account_not_found");
        } else if (exceptionMsg.contains("The supplied credentials are invalid")) {
            return localizeErrorsRb.getString("webServiceClient_jespa_wrong_credentials");
        } else if (exceptionMsg.contains("The referenced account is currently locked out")) {
            return localizeErrorsRb.getString("webServiceClient_jespa_account_blocked");
        } else if (exceptionMsg.contains("NETLOGON failure")) {
            return localizeErrorsRb.getString("webServiceClient_jespa_settings_error");
        } else {
            return localizeErrorsRb.getString("webServiceClient_other_401_cause");
        }
    }
}
