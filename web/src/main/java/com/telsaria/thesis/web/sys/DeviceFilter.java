/*
 * Redirects mobile devices that open an action URL of the web app to a separate mobile
 * application, if that application is deployed. doFilter first checks the shape of the URI, then
 * probes once for the mobile app, then classifies the device from header data cached in the HTTP
 * session. It sends a redirect only when all three agree, and every other request continues down
 * the chain. The probe result and the current device data live in instance fields that all
 * requests through this filter share.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.sys.AppContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeviceFilter implements Filter {

    private final static String HTTP = "http://";
    private final static String HTTPS = "https://";
    private final static String SLASH = "/";
    /**
     * Path segment of the mobile app, read from the application properties when the class loads.
     */
    private final static String APP_MOBILE = AppContext.getProperty("thesis.mobileAppName");
    private final static String COLON_STRING = ":";
    private final static String EMPTY_STRING = "";
    private final static String QUESTION_STRING = "?";

    /**
     * Last URI segments that count as entry actions.
     */
    public final static List<String> ACTION_NAMES = Arrays.asList("open", "login", "o", "l");
    /**
     * A URI that contains any of these fragments is never redirected.
     */
    public final static List<String> AUXILLARY_URL_NAMES = Arrays.asList("/UIDL/", "/APP/","/VAADIN/");
    private static Log log = LogFactory.getLog(DeviceFilter.class);

    /**
     * existsAppMobile holds the probe result, and checkAppMobile records that a probe got a
     * response, so the probe is not repeated.
     */
    private boolean existsAppMobile = false;
    private boolean checkAppMobile = false;

    private UAgentInfo uAgentInfo = null;

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

        if (isNeedRedirect(httpRequest)) {
            checkAppMobile(httpRequest);
            boolean mobile;
            // uAgentInfo is a shared field, so it is set and read under the same lock; otherwise
            // another request could replace it between the two steps.
            synchronized (this) {
                initDeviceData(httpRequest);
                mobile = isMobile();
            }
            if (existsAppMobile && mobile) {
                boolean success = redirectTo(httpRequest, httpResponse);
                if (success) {
                    return;
                }
            }
        }

        filterChain.doFilter(httpRequest, httpResponse);
    }

    /**
     * Sends a HEAD request to the mobile app on the configured web host and port, and only HTTP
     * 200 marks the app as present. The flag is set only when a response code arrives, so after an
     * I/O failure the probe is tried again on the next matching request.
     */
    private void checkAppMobile(HttpServletRequest servletRequest) {
        if (!checkAppMobile) {
            try {
                String sourceURL = buildLocalUrl(servletRequest);
                HttpURLConnection connection = (HttpURLConnection) new URL(sourceURL).openConnection();
                connection.setRequestMethod("HEAD");
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    existsAppMobile = true;
                }
                checkAppMobile = true;
            } catch (ProtocolException e) {
                log.warn("Unable to check mobile application", e);
            } catch (IOException e) {
                log.warn("Unable to check mobile application", e);
            }
        }
    }

    /**
     * Parses the user-agent and Accept headers once per session and stores the result under the
     * device-filter attribute, which later requests reuse. getSession creates a session if none
     * exists.
     */
    private void initDeviceData(HttpServletRequest servletRequest) {
        HttpSession servletRequestSession = servletRequest.getSession();

        Object deviceFilterAttribute = servletRequestSession.getAttribute("device-filter");
        if (deviceFilterAttribute == null) {
            String userAgentStr = servletRequest.getHeader("user-agent");
            String httpAccept = servletRequest.getHeader("Accept");
            uAgentInfo = new UAgentInfo(userAgentStr, httpAccept);
            servletRequestSession.setAttribute("device-filter", uAgentInfo);
        } else {
            uAgentInfo = (UAgentInfo) deviceFilterAttribute;
        }
    }

    /**
     * Valid only after initDeviceData has set uAgentInfo.
     */
    public boolean isPhone() {
        return uAgentInfo.detectTierIphone();
    }

    public boolean isTablet() {
        return uAgentInfo.detectTierTablet();
    }

    public boolean isMobile() {
        return isPhone() || isTablet();
    }

    private boolean redirectTo(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        boolean success = false;
        String requestURI = httpRequest.getRequestURI();
        // For /app/open the parts are empty, app and open, and the last one is the action. A URI
        // of / splits into no parts and is not redirected.
        String[] uriParts = requestURI.split("/");
        boolean needRedirect = uriParts.length > 1 && !auxillaryUrl(requestURI);
        String action = EMPTY_STRING;
        if (needRedirect) {
            action = uriParts[uriParts.length - 1];
            if (ACTION_NAMES.contains(action)) {
                success = true;
            } else {
                action = EMPTY_STRING;
            }

            // The query string is kept, so /app/login?x=1 redirects to the mobile app path
            // followed by login?x=1.
            action = ACTION_NAMES.contains(action) ? action : EMPTY_STRING;
            if (!action.isEmpty()) {
                String queryString = httpRequest.getQueryString();
                if (queryString != null) {
                    action = action + QUESTION_STRING + queryString;
                }
            }
        }
        // The redirect target uses the scheme, server name and port the client used, whereas the
        // probe URL uses the configured host and port.
        String sourceURL = buildProxyUrl(httpRequest, action);

        if (success) {
            httpResponse.sendRedirect(sourceURL);
        }
        return success;
    }

    /**
     * Matches the first test in redirectTo: true when the URI has more than one part, is not
     * auxiliary and ends in one of ACTION_NAMES.
     */
    protected boolean isNeedRedirect(HttpServletRequest httpRequest) {
        String requestURI = httpRequest.getRequestURI();
        String[] uriParts = requestURI.split("/");
        boolean needRedirect = uriParts.length > 1 && !auxillaryUrl(requestURI);
        if (needRedirect) {
            String action = uriParts[uriParts.length - 1];
            if (ACTION_NAMES.contains(action)) {
                return true;
            }
        }
        return false;
    }

    private String buildLocalUrl(HttpServletRequest httpRequest) {
        Configuration configuration = AppBeans.get(Configuration.NAME);
        GlobalConfig config = configuration.getConfig(GlobalConfig.class);
        String http = httpRequest.isSecure() ? HTTPS : HTTP;
        return http + config.getWebHostName() + COLON_STRING + config.getWebPort() + SLASH + APP_MOBILE + SLASH;
    }

    private String buildProxyUrl(HttpServletRequest httpRequest, String action) {
        String http = httpRequest.isSecure() ? HTTPS : HTTP;
        return http + httpRequest.getServerName() + COLON_STRING + httpRequest.getServerPort() + SLASH + APP_MOBILE + SLASH + action;
    }

    /**
     * This is a plain substring test, so the case of the fragments matters.
     */
    public static boolean auxillaryUrl(String uri) {
        for (String name : AUXILLARY_URL_NAMES) {
            if (uri.contains(name)) {
                return true;
            }
        }
        return false;
    }


    public void destroy() {
        log.info("Destroy OpenDDR Filter");
    }

}
