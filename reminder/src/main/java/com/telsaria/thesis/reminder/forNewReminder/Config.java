/*
 * Holds one server connection profile for the reminder: the target URL, server and Windows
 * credentials, proxy settings, HTTP timeouts and a few runtime-only values. JAXB maps it to a
 * config element. Because the access type is NONE, only fields carrying @XmlElement are read or
 * written, and the rest keep their defaults after loading. Getters derive values: trailing slashes
 * are stripped from the URL, a portal URL is built from it, and blank server credentials fall back
 * to the user login. equals and hashCode rest solely on numberConfig, while equalsByFields
 * compares connection details.
 */
package com.telsaria.thesis.reminder.forNewReminder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XmlRootElement(name = "config")
@XmlAccessorType(XmlAccessType.NONE)
public class Config {

    public static final String FS = File.separator;

    public static final String DEFAULT_URL = "";

    /**
     * Instance logger, used only to record a MalformedURLException when a normalized or portal URL
     * cannot be rebuilt.
     */
    private Logger log = Logger.getLogger(Config.class);

    /**
     * Returns a fresh Config with every field at its default; unlike clone, it copies nothing from
     * this instance.
     */
    public Config createNewInstance() {
        return new Config();
    }
    
    private String prompt = "";

    private boolean isNTML = false;

    @XmlElement(name = "url")
    private URL url;

    @XmlElement(name = "useServerAuth")
    private boolean useServerAuth = false;

    @XmlElement(name = "serverLogin")
    private String serverLogin = "";

    @XmlElement(name = "serverPassword")
    private String serverPassword = "";

    @XmlElement(name = "proxyEnabled")
    private boolean proxyEnabled = false;

    @XmlElement(name = "proxyUseSSL")
    private boolean proxyUseSSL = false;

    @XmlElement(name = "proxyHost")
    private String proxyHost = "";

    /**
     * Stays zero until a port is configured; equalsByFields compares it directly.
     */
    @XmlElement(name = "proxyPort")
    private int proxyPort = 0;

    @XmlElement(name = "proxyUseAuth")
    private boolean proxyUseAuth = false;

    @XmlElement(name = "proxyLogin")
    private String proxyLogin = "";

    @XmlElement(name = "proxyPassword")
    private String proxyPassword = "";


    /**
     * This class has no setter for it, so it stays HTTP for every instance.
     */
    private Proxy.Type proxyType = Proxy.Type.HTTP;

    private String proxyScheme = null;

    @XmlElement(name = "useWindowsLogin")
    private boolean useWindowsLogin = false;

    @XmlElement(name = "login")
    private String login = "";

    @XmlElement(name = "password")
    private String password = "";

    @XmlElement(name = "domain")
    private String domain = "";

    @XmlElement(name = "expect100Continue")
    private boolean expect100Continue = false;

    @XmlElement(name = "allowAutoRedirect")
    private boolean allowAutoRedirect = true;

    /**
     * Both timeouts are in milliseconds. ConfigWorker.readFromXml raises any loaded readTimeout
     * below 60000 to 60000, so the 120000 default survives but a stored 30000 does not.
     */
    @XmlElement(name = "connectionTimeout")
    private int connectionTimeout = 30000;

    @XmlElement(name = "readTimeout")
    private int readTimeout = 120000;

    @XmlElement(name = "preemptive")
    private boolean preemptive = false;

    @XmlElement(name = "docKindId")
    private String docKindId = "c40ea551-d399-4a11-b6be-347ca5f27837";

    @XmlElement(name = "domainRealm")
    private String domainRealm = "realm.example";


    /**
     * Static and not final, so reassigning it changes the file name for every instance at once.
     */
    public static String fileName = "reminder-properties.xml";

    /**
     * Sole key for equals and hashCode, so two profiles with the same number count as equal even
     * when every other field differs.
     */
    @XmlElement(name = "numberConfig")
     private int numberConfig = 1;

    @XmlElement(name = "timeLastConnect")
    private String timeLastConnect = "";

    private String wsName = "ws/assistant";
    private String scheme = "Basic";
    private boolean writeLog = false;

    /**
     * Evaluated during construction, before JAXB or any setter can assign url, so it starts as an
     * empty string; clone fills it from url when it is still empty.
     */
    private String textShowUrl = url != null ? url.toString() : "";

    private int countLoadedNotifications = 0;


    public boolean isWriteLog() {
        return writeLog;
    }

    public void setWriteLog(boolean writeLog) {
        this.writeLog = writeLog;
    }

    public String getWsName() {
        return wsName;
    }

    public void setWsName(String wsName) {
        this.wsName = wsName;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isPreemptive() {
        return preemptive;
    }

    public void setPreemptive(boolean preemptive) {
        this.preemptive = preemptive;
    }


    public boolean isExpect100Continue() {
        return expect100Continue;
    }

    public void setExpect100Continue(boolean expect100Continue) {
        this.expect100Continue = expect100Continue;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public boolean isAllowAutoRedirect() {
        return allowAutoRedirect;
    }

    public void setAllowAutoRedirect(boolean allowAutoRedirect) {
        this.allowAutoRedirect = allowAutoRedirect;
    }

    public Proxy.Type getProxyType() {
        return proxyType;
    }

    public String getServerLogin() {
        // Falls back to the user login when serverLogin is null, empty or whitespace. For example,
        // serverLogin "  " with login "user1" returns "user1".
        return StringUtils.isNotBlank(serverLogin)?serverLogin:login;
    }

    public void setServerLogin(String serverLogin) {
        this.serverLogin = serverLogin;
    }

    public String getServerPassword() {
        // Same fallback for the password: a blank serverPassword yields password.
        return StringUtils.isNotBlank(serverPassword)?serverPassword:password;
    }

    public void setServerPassword(String serverPassword) {
        this.serverPassword = serverPassword;
    }


    public boolean isUseWindowsLogin() {
        return useWindowsLogin;
    }

    public void setUseWindowsLogin(boolean useWindowsLogin) {
        this.useWindowsLogin = useWindowsLogin;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        // A non-empty password switches Windows login off so the explicit credentials take over;
        // null or "" leaves the flag as it was. Calling setUseWindowsLogin afterwards turns it
        // back on.
        if (this.useWindowsLogin && this.password != null && !"".equals(this.password))
            this.useWindowsLogin = false;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isProxyUseAuth() {
        return proxyUseAuth;
    }

    public void setProxyUseAuth(boolean proxyUseAuth) {
        this.proxyUseAuth = proxyUseAuth;
    }

    public boolean isUseServerAuth() {
        return useServerAuth;
    }

    public void setUseServerAuth(boolean useServerAuth) {
        this.useServerAuth = useServerAuth;
    }

    public URL getUrl() {
        if (this.url != null) {
            String serverUrl = url.toString();
            int i = serverUrl.length() - 1;
            // Walks back from the last character while it is '/'. i ends on the last non-slash
            // character, which is why substring keeps up to i + 1.
            while (serverUrl.charAt(i) == '/')
                i--;
            serverUrl = serverUrl.substring(0, i + 1);
            try {
                return new URL(serverUrl);
            } catch (MalformedURLException e) {
                log.debug(e.getMessage(), e);
            }
        }
        return this.url;
    }

    /**
     * Returns "" rather than null when no URL is set.
     */
    public String getUrlString() {
        if (this.url == null)
            return "";
        return this.getUrl().toString();
    }

    /**
     * Same as getUrl, except that surrounding whitespace is trimmed from the string form before
     * the slashes are stripped.
     */
    public URL getCanonicalUrl() {
        if (url != null) {
            String serverUrl = url.toString().trim();
            int i = serverUrl.length() - 1;
            while (serverUrl.charAt(i) == '/')
                i--;
            serverUrl = serverUrl.substring(0, i + 1);
            try {
                return new URL(serverUrl);
            } catch (MalformedURLException e) {
                log.debug(e.getMessage(), e);
            }
        }
        return this.url;
    }

    public String getCanonicalUrlString() {

        if (this.url == null)
            return "";
        return this.getCanonicalUrl().toString();
    }

    public URL getUrlForPortal() {
        try {
            return new URL(this.getCanonicalUrlString() + "-portal");
        } catch (MalformedURLException e) {
            log.debug(e.getMessage(), e);
        }
        return this.url;
    }

    public String getUrlForPortalString() {
        if (this.url == null)
            return "";
        return this.getUrlForPortal().toString();
    }

    /**
     * Parses the text; a malformed string throws and leaves the previous url in place.
     */
    public void setUrl(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    public void setUrl(URL url) {
        this.url = url;
    }   

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /**
     * Derived only from proxyUseSSL, not from the scheme of the server URL.
     */
    public String getProtocol() {
        if (proxyUseSSL)
            return "HTTPS";
        return "HTTP";
    }

    public boolean isProxyUseSSL() {
        return proxyUseSSL;
    }

    public void setProxyUseSSL(boolean proxyUseSSL) {
        this.proxyUseSSL = proxyUseSSL;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyLogin() {
        return proxyLogin;
    }

    public void setProxyLogin(String proxyLogin) {
        this.proxyLogin = proxyLogin;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getDocKindId() {
        return docKindId;
    }

    public void setDocKindId(String docKindId) {
        this.docKindId = docKindId;
    }

    public String getDomainRealm() {
        return domainRealm;
    }

    public void setDomainRealm(String domainRealm) {
        this.domainRealm = domainRealm;
    }

    public int getNumberConfig() {
        return numberConfig;
    }

    public void setNumberConfig(int numberConfig) {
        this.numberConfig = numberConfig;
    }

    public String getTimeLastConnect() {
        return timeLastConnect;
    }

    public void setTimeLastConnect(String timeLastConnect) {
        this.timeLastConnect = timeLastConnect;
    }

    private int countMaxLoadedPerRequest = 100;

    public int getCountMaxLoadedPerRequest() {
        return countMaxLoadedPerRequest;
    }

    public void setCountMaxLoadedPerRequest(int countMaxLoadedPerRequest) {
        this.countMaxLoadedPerRequest = countMaxLoadedPerRequest;
    }

    /**
     * Ignores every field except numberConfig; equalsByFields compares the connection details
     * instead.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Config config = (Config) o;

        if (numberConfig != config.numberConfig) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals, since both use only numberConfig.
        return numberConfig;
    }

    public String getTextShowUrl() {
        return textShowUrl;
    }

    public void setTextShowUrl(String textShowUrl) {
        this.textShowUrl = textShowUrl;
    }

    public boolean isNTML() {
        return isNTML;
    }

    public void setNTML(boolean NTML) {
        isNTML = NTML;
    }

    public int getCountLoadedNotifications() {
        return countLoadedNotifications;
    }

    public void setCountLoadedNotifications(int countLoadedNotifications) {
        this.countLoadedNotifications = countLoadedNotifications;
    }

    public String getProxyScheme() {
        return proxyScheme;
    }

    public void setProxyScheme(String proxyScheme) {
        this.proxyScheme = proxyScheme;
    }

    /**
     * Builds the copy through setters. useWindowsLogin is set before setPassword, so a non-empty
     * password clears the flag on the copy, exactly as setPassword does on any config.
     */
    @Override
    public Object clone() {
        Config newConfig = new Config();
        newConfig.setTimeLastConnect(timeLastConnect);
        newConfig.setUseWindowsLogin(useWindowsLogin);
        newConfig.setAllowAutoRedirect(allowAutoRedirect);
        newConfig.setScheme(scheme);
        newConfig.setWsName(wsName);
        newConfig.setUseServerAuth(useServerAuth);
        // The URL object is shared by reference, not rebuilt.
        newConfig.setUrl(url);
        newConfig.setServerPassword(serverPassword);
        newConfig.setServerLogin(serverLogin);
        newConfig.setReadTimeout(readTimeout);
        newConfig.setProxyUseSSL(proxyUseSSL);
        newConfig.setProxyUseAuth(proxyUseAuth);
        newConfig.setPrompt(prompt);
        newConfig.setProxyEnabled(proxyEnabled);
        newConfig.setProxyPassword(proxyPassword);
        newConfig.setProxyHost(proxyHost);
        newConfig.setProxyPort(proxyPort);
        newConfig.setProxyLogin(proxyLogin);
        newConfig.setLogin(login);
        newConfig.setPassword(password);
        newConfig.setDomain(domain);
        newConfig.setExpect100Continue(expect100Continue);
        newConfig.setConnectionTimeout(connectionTimeout);
        newConfig.setPreemptive(preemptive);
        newConfig.setDocKindId(docKindId);
        newConfig.setDomainRealm(domainRealm);
        newConfig.setNumberConfig(numberConfig);
        // Keeps a non-empty display text; otherwise derives it from url, or uses "" when url is
        // null.
        newConfig.setTextShowUrl(StringUtils.isNotEmpty(textShowUrl)?textShowUrl:url!=null? url.toString():"");
        newConfig.setNTML(isNTML);
        return newConfig;
    }

    public boolean equalsByFields(Config config) {
        return    getLogin().equals(config.getLogin()) &&
                getPassword().equals(config.getPassword()) &&
                getDomain().equals(config.getDomain()) &&
                (getUrl() == null && config.getUrl() ==null ||
                 (getUrl() != null && config.getUrl() !=null && getUrl().equals(config.getUrl()))) &&
                getProxyLogin().equals(config.getProxyLogin()) &&
                getProxyHost().equals(config.getProxyHost()) &&
                getProxyPassword().equals(config.getProxyPassword()) &&
                getProxyPort() == config.getProxyPort() &&
                isProxyEnabled() == config.isProxyEnabled() &&
                isUseWindowsLogin() == config.isUseWindowsLogin();
    }
}
