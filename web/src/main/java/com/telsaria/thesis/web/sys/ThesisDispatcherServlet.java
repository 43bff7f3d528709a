/*
 * Dispatcher servlet that redirects requests for old assistant installer file names to the current
 * names; all other requests go to the inherited dispatch. REDIRECT_MAP maps each old file name to
 * its replacement. The redirect URL is rebuilt from the request's scheme, server name, port and
 * URI, with the old name replaced and trailing slashes removed.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.web.sys.CubaDispatcherServlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ThesisDispatcherServlet extends CubaDispatcherServlet {

    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    private static final String COLON_STRING = ":";

    /**
     * The map is filled once in the static initializer and only read afterwards. No key is a
     * substring of another key, so for a URI naming one file, the unordered HashMap iteration
     * finds the same entry every time.
     */
    private static final Map<String, String> REDIRECT_MAP = new HashMap<>();

    static {
        REDIRECT_MAP.put("reminder-setup.exe", "thesis-assistant-setup.exe");
        REDIRECT_MAP.put("reminderInstaller.msi", "thesis-assistant-installer.msi");
        REDIRECT_MAP.put("reminder.deb", "thesis-assistant.deb");
        REDIRECT_MAP.put("reminder.noarch.rpm", "thesis-assistant.noarch.rpm");
        REDIRECT_MAP.put("reminder.tar.gz", "thesis-assistant.tar.gz");
        REDIRECT_MAP.put("reminder-mac.dmg", "thesis-assistant-mac.dmg");

        REDIRECT_MAP.put("tezis-assistant-setup.exe", "thesis-assistant-setup.exe");
        REDIRECT_MAP.put("tezis-assistant-installer.msi", "thesis-assistant-installer.msi");
        REDIRECT_MAP.put("tezis-assistant.deb", "thesis-assistant.deb");
        REDIRECT_MAP.put("tezis-assistant.noarch.rpm", "thesis-assistant.noarch.rpm");
        REDIRECT_MAP.put("tezis-assistant.tar.gz", "thesis-assistant.tar.gz");
        REDIRECT_MAP.put("tezis-assistant-mac.dmg", "thesis-assistant-mac.dmg");
    }

    @Override
    protected void doDispatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        //check uri contain 'reminder' string then
        String uri = request.getRequestURI();
        // Each key contains "reminder" or "tezis-assistant", so this check skips the map scan for
        // all other requests without missing any match.
        if (uri.contains("reminder") || uri.contains("tezis-assistant")) {
            for (Map.Entry<String, String> entry : REDIRECT_MAP.entrySet()) {
                if (uri.contains(entry.getKey())) {
                    String http = request.isSecure() ? HTTPS : HTTP;
                    String redirectedUrl = http
                            + request.getServerName()
                            + COLON_STRING + request.getServerPort()
                            + request.getRequestURI().replace(entry.getKey(), entry.getValue());
                    // remove /
                    while (redirectedUrl.endsWith("/")) {
                        // Removes every trailing slash, so ".../thesis-assistant.deb//" ends at
                        // ".deb".
                        redirectedUrl = redirectedUrl.substring(0, redirectedUrl.length() - 1);
                    }
                    response.sendRedirect(redirectedUrl);
                    return;
                }
            }
        }
        super.doDispatch(request, response);
    }
}
