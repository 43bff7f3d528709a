/*
 * Adds a fixed set of property-name constants to Model. They cover the server URL, server
 * authentication, proxy settings, Windows login, login credentials, domain, locale and browser.
 * Each constant's value is its own camel-case key, such as proxyHost.
 */
package com.telsaria.thesis.reminder.ui.common;

public interface ReminderWsClientModel extends Model {

    public static final String URL = "url";

    public static final String USE_SERVER_AUTH = "useServerAuth";

    public static final String PROXY_ENABLED = "proxyEnabled";
    public static final String PROXY_USE_SSL = "proxyUseSSL";
    public static final String PROXY_HOST = "proxyHost";
    public static final String PROXY_PORT = "proxyPort";
    public static final String PROXY_LOGIN = "proxyLogin";
    public static final String PROXY_PASSWORD = "proxyPassword";

    public static final String USE_WINDOWS_LOGIN = "useWindowsLogin";


    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";

    public static final String DOMAIN = "domain";
    public static final String LOCALE = "locale";

    public static final String BROWSER = "browser";
}
