/*
 * Turns user logins, dates and web service error text into display strings. Dates are formatted
 * and parsed with the same dd.MM.yyyy HH:mm pattern, so a formatted date parses back to the
 * minute. Error messages are sorted by fixed markers and by phrases from the localized messages
 * bundle, using the locale from the WriterController config.
 */
package com.telsaria.thesis.reminderfx.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FormatterHelper
{
    private static Logger log = LogManager.getLogger(FormatterHelper.class);
    
    /**
     * A login of user and a url of server give user@server.
     */
    public static String formatUserAllias(String login, String url)
    {
        return login + "@" + url;
    }

    public static String formatDate(Date date) {
        // A new formatter is built on each call, so calls share no formatter state.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        return simpleDateFormat.format(date);
    }

    public static Date formatStringToDate(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        try
        {
            return simpleDateFormat.parse(date);
        } 
        catch (ParseException ex)
        {
            log.error(ex.getMessage(), ex);
            // Text that does not parse is logged and gives null, not an exception, so callers must
            // check for null.
            return null;
        }
    }

    public static String localizeErrorMsg(String msg)
    {
        // The bundle is loaded on every call, in the configured locale, and read through
        // UTF8Control.
        ResourceBundle localizeErrorsRb = ResourceBundle.getBundle(
                "com.telsaria.thesis.reminderfx.resources.messages", new Locale(WriterController.getInstance().getReminderConfig().getLocale()), new UTF8Control());
        String locMsg;
        // The first branch that matches wins, so a message holding both 404 and a login phrase is
        // reported as a 404 error.
        if (msg.contains("404")) {
            locMsg = localizeErrorsRb.getString("webServiceClient_Error_404");
        }
        else if (msg.contains("500")) {
            locMsg =  localizeErrorsRb.getString("webServiceClient_Error_500");
        }
        else if (msg.toLowerCase().contains(localizeErrorsRb.getString("webServiceClient_Error_Left_Login").toLowerCase()) ||
                msg.toLowerCase().contains(localizeErrorsRb.getString("webServiceClient_Error_Block_Login").toLowerCase()))
        {
            // Left-login and blocked-login messages match localized phrases, so they are shown
            // unchanged.
            locMsg = msg;
        }
        else if (msg.contains("failedLogin") || msg.toLowerCase().contains(localizeErrorsRb.getString("webServiceClient_Error_Bad_Login").toLowerCase())) {
            locMsg = localizeErrorsRb.getString("webServiceClient_Error_Bad_Login");
        }
        else if (msg.contains("Moved Temporarily [302]") || msg.contains("OldTezisVersion")) {
            locMsg = localizeErrorsRb.getString("webServiceClient_Error_Old_Version");
        }
        else if (msg.contains("Read timed out")) {
            locMsg =  localizeErrorsRb.getString("webServiceClient_ReadTimeout_Error");
        }
        else {
            // Any message that matches no branch above gets the generic error text.
            locMsg =  localizeErrorsRb.getString("webServiceClient_Error_Msg");
        }

        return locMsg;
    }
}
