/*
 * A singleton SOAP and HTTP client through which a desktop reminder talks to one server at a time.
 * getInstance loads server and reminder settings from XML files or, on Windows, the registry,
 * builds the Spring-WS gateway and installs an Apache HttpClient in its message sender. Most
 * public operations follow one pattern: login() opens a session kept in a static field, a
 * protected overload sends a JAXB request or a multipart HTTP post with that session id, and
 * logout() closes the session in a finally block. getHttpClient also recomputes serviceUrl, the
 * endpoint every SOAP call points the template at, so an active Config must exist before any call.
 * Most request methods are synchronized on the instance, which serializes use of the template's
 * default URI and the session id, both shared mutable state.
 */
package com.telsaria.thesis.reminder.ws;

import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminder.forNewReminder.ConfigWorker;
import com.telsaria.thesis.reminder.forNewReminder.RegistryHelper;
import com.telsaria.thesis.reminder.forNewReminder.ReminderConfig;
import com.telsaria.thesis.reminder.forNewReminder.ServerInfo;
import com.telsaria.thesis.reminder.ws.common.LogWriter;
import com.telsaria.thesis.reminder.ws.common.OSValidator;
import com.telsaria.thesis.reminder.ws.common.ReminderHttpMessageSender;
import com.telsaria.thesis.reminder.ws.generated.AllowCardType;
import com.telsaria.thesis.reminder.ws.generated.EntityType;
import com.telsaria.thesis.reminder.ws.generated.FieldType;
import com.telsaria.thesis.reminder.ws.generated.GetAllowCardTypesRequest;
import com.telsaria.thesis.reminder.ws.generated.GetAllowCardTypesResponse;
import com.telsaria.thesis.reminder.ws.generated.GetAttachmentNameRequest;
import com.telsaria.thesis.reminder.ws.generated.GetAttachmentNameResponse;
import com.telsaria.thesis.reminder.ws.generated.GetBarcodeRequest;
import com.telsaria.thesis.reminder.ws.generated.GetBarcodeResponse;
import com.telsaria.thesis.reminder.ws.generated.GetInfoRequest;
import com.telsaria.thesis.reminder.ws.generated.GetInfoResponse;
import com.telsaria.thesis.reminder.ws.generated.IsCreateNewAttachmentFromAttachmentEnabledRequest;
import com.telsaria.thesis.reminder.ws.generated.IsPermittedEntityRequest;
import com.telsaria.thesis.reminder.ws.generated.IsTaskFinishedRequest;
import com.telsaria.thesis.reminder.ws.generated.IsTaskFinishedResponse;
import com.telsaria.thesis.reminder.ws.generated.IsUserCanSelectMainAttachmentsRequest;
import com.telsaria.thesis.reminder.ws.generated.LoadEntityRequest;
import com.telsaria.thesis.reminder.ws.generated.LoadEntityResponse;
import com.telsaria.thesis.reminder.ws.generated.LoadListEntitiesRequest;
import com.telsaria.thesis.reminder.ws.generated.LoadListEntitiesResponse;
import com.telsaria.thesis.reminder.ws.generated.LoginRequest;
import com.telsaria.thesis.reminder.ws.generated.LogoutRequest;
import com.telsaria.thesis.reminder.ws.generated.NotificationType;
import com.telsaria.thesis.reminder.ws.generated.ObjectFactory;
import com.telsaria.thesis.reminder.ws.generated.OfficeActionsRequest;
import com.telsaria.thesis.reminder.ws.generated.RemoveCardInfoRequest;
import com.telsaria.thesis.reminder.ws.generated.RemoveCardInfoResponse;
import com.telsaria.thesis.reminder.ws.generated.SimpleFieldType;
import com.telsaria.thesis.reminder.ws.generated.ValidationAttachActionRequest;
import com.telsaria.thesis.reminder.ws.helpers.WebHelper;
import com.telsaria.thesis.reminder.ws.utils.SecurityUtils;
import com.telsaria.thesis.reminder.ws.utils.ValueUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.MessageConstraints;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.HttpConnectionFactory;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultHttpResponseParser;
import org.apache.http.impl.conn.DefaultHttpResponseParserFactory;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.impl.io.DefaultHttpRequestWriterFactory;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.HttpMessageParserFactory;
import org.apache.http.io.HttpMessageWriterFactory;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.LineParser;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.core.support.WebServiceGatewaySupport;
import org.springframework.ws.client.support.destination.Wsdl11DestinationProvider;

/**
 * Extends WebServiceGatewaySupport so the inherited template marshals the generated request types.
 * The constructor replaces that template with a ReminderWebServiceTemplate, and the class casts
 * getWebServiceTemplate() back to that subclass for echo and server-state queries.
 */
public class ReminderWSClient extends WebServiceGatewaySupport {
    private static Logger log = Logger.getLogger(ReminderWSClient.class);

    public static final String QR_CODE = "addQrCodeEnabled";
    public static final String COMPARE = "compareVersionsEnaled";
    public static final String ADD_ATTACH = "addAttachEnabled";
    public static final String ADD_ATTACH_VERSION = "addAttachVersionEnabled";

    /**
     * Published only after getInstance has fully configured the object; volatile lets the unlocked
     * first check in getInstance see a finished instance.
     */
    private static volatile ReminderWSClient instanceWsClient;
    /**
     * A single session id for the whole JVM: it is static, so every instance and getSessionId
     * share it. login() replaces it, logout() sets it back to null, and the public wrappers pass
     * it to the protected overloads.
     */
    private static String sessionId;
    /**
     * Id of the logged-in or substituted user. getCurrentUserId refreshes it after each login, and
     * addUserInUrl appends it to /open? links; it stays null when the lookup returns nothing.
     */
    private String currentUserId = null;

    /**
     * Complater incoming info about notification
     */
    private List<ServerInfo> serverInfoList = new ArrayList<>();

    /**
     * Builds the singleton with double-checked locking. The bean comes from ws-spring.xml; server
     * configs and reminder settings are then loaded, a default replaces anything missing, the
     * first config becomes active and init() installs the HTTP client. Only after all of that is
     * the local object copied into the static field, so threads that skip the lock never see a
     * half-configured client.
     */
    public static ReminderWSClient getInstance() throws MalformedURLException, URISyntaxException {
        if (instanceWsClient == null) {
            synchronized (ReminderWSClient.class) {
                if (instanceWsClient == null) {                           
                    ApplicationContext applicationContext = new ClassPathXmlApplicationContext("ws-spring.xml", ReminderWSClient.class);
                    // This local shadows the static field of the same name until the assignment at
                    // the end of the block.
                    ReminderWSClient instanceWsClient = applicationContext.getBean("reminderWS", ReminderWSClient.class);
                    
                    try {
                        List<Config> configList = null;
                        // On Windows the registry is read only when the users' XML file does not
                        // exist. If the registry yields nothing, or the file does exist, the XML
                        // file is read. Other systems read only the XML file.
                        if (OSValidator.isWindows()){
                            if (!new File(ConfigWorker.USERS_CONF_PATH).exists()) {
                               configList = RegistryHelper.loadConfigFromRegister();
                           }
                           if (configList == null){
                               configList = ConfigWorker.readFromXml();
                           }
                        } else {
                            configList = ConfigWorker.readFromXml();
                        }
                       instanceWsClient.setConfigs(configList);
                    } catch (JAXBException ex) {
                        log.error(ex.getMessage(), ex);                        
                    } catch (FileNotFoundException ex)  {
                        log.error(ex.getMessage(), ex);                       
                    }
                    // A failed read is only logged, so the list may be null or empty here. An
                    // empty list gets one default Config, which lets get(0) below succeed.
                    if (instanceWsClient.getConfigs() == null){
                        instanceWsClient.setConfigs(new ArrayList<Config>());
                    }
                    if (instanceWsClient.getConfigs().isEmpty()){
                        Config configEmpty = new Config();
                        instanceWsClient.getConfigs().add(configEmpty);
                    }
                    
                    // Reminder settings follow the same registry-or-XML order, and
                    // renameOldConfigFolder runs before every XML read of these settings.
                    try {
                        ReminderConfig reminderConfig = null;
                        if (OSValidator.isWindows()){
                           if (!new File(ConfigWorker.ASSISTANT_CONF_PATH).exists()) {
                               reminderConfig = RegistryHelper.loadReminderConfigFromRegister();
                           }
                           if (reminderConfig == null){
                               ConfigWorker.renameOldConfigFolder();
                               reminderConfig = ConfigWorker.readReminderConfigFromXml();
                           }
                        } else {
                            ConfigWorker.renameOldConfigFolder();
                            reminderConfig = ConfigWorker.readReminderConfigFromXml();
                            if (reminderConfig == null){
                               reminderConfig = new ReminderConfig();
                           }
                        }     
                        // If the settings have no unique number, they get a fresh one and are
                        // saved, so even the first run writes them out.
                        instanceWsClient.checkNumberAndSetAssistantConfig(reminderConfig);
                    } catch (JAXBException ex) {
                        log.error(ex.getMessage(), ex);                        
                    } catch (FileNotFoundException ex)  {
                        log.error(ex.getMessage(), ex);                       
                    }  
                    // Reached with no settings when a read threw one of the caught exceptions
                    // before any settings were assigned. A blank ReminderConfig then gets its
                    // unique number and is saved.
                    if (instanceWsClient.getReminderConfig() == null){
                        ReminderConfig configEmpty = new ReminderConfig();
                        instanceWsClient.checkNumberAndSetAssistantConfig(configEmpty);
                    }
                    // The first config becomes the active one. Because config is still null at
                    // this point, setConfig does not reset server state.
                    instanceWsClient.setConfig(instanceWsClient.getConfigs().get(0));
                    
                  // Needs config to be set: init builds the HttpClient from it and, as a side
                  // effect, sets serviceUrl.
                  instanceWsClient.init();
                    try{
                        // Deletes the temp download folder named by getFilePath, which holds files
                        // written by getVersionFile in earlier runs. A failure is only logged and
                        // does not stop startup.
                        FileUtils.deleteDirectory(new File(getFilePath()));
                    }   catch(Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    ReminderWSClient.instanceWsClient = instanceWsClient;
                }
            }
        }
        return instanceWsClient;
    }
    /**
     * SOAP endpoint, built as the portal URL plus "/" plus the config's ws name and rewritten by
     * every getHttpClient call. Each request method copies it into the template's default URI
     * before sending.
     */
    volatile String serviceUrl = "";
    /**
     * JAXB factory for the generated request objects and the wrapper elements that carry single
     * values.
     */
    volatile ObjectFactory objectFactory = new ObjectFactory();
    /**
     * Active server settings. Nearly every method reads it for URLs, credentials, timeouts and
     * paging counters, and it is replaced only through setConfig.
     */
    private Config config;
    /**
     * Config Reminder'а
     */
    private ReminderConfig assistantConfig;
    
    /**
     * All known server configs. getInstance guarantees at least one and activates the first;
     * updateMainConfig moves the main one to the end of the list.
     */
    private List<Config> configs;

    /**
     * Spring calls this with the bean's message factory. The custom template receives both the
     * factory and this client.
     */
    public ReminderWSClient(WebServiceMessageFactory messageFactory) {
        super(messageFactory);
        setWebServiceTemplate(new ReminderWebServiceTemplate(messageFactory, this));
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Switching to a config with a different URL resets the template's server state. The
     * comparison uses ObjectUtils.equals, so two null URLs count as equal. The first assignment,
     * with no previous config, never resets. serviceUrl and the SOAP sender's HttpClient are not
     * rebuilt here; only getHttpClient and init change them.
     */
    public void setConfig(Config config) {
        if (this.config != null && !ObjectUtils.equals(this.config.getUrl(), config.getUrl())) {
            resetServerState();
        }
        this.config = config;
    }

    /**
     * The constructor installs a ReminderWebServiceTemplate, and this cast depends on it.
     */
    public void resetServerState() {
        ((ReminderWebServiceTemplate) getWebServiceTemplate()).resetServerState();
    }

    /**
     * Reports whether the template has finished at least one request; that tracking lives in
     * ReminderWebServiceTemplate.
     */
    public boolean atLeastOneRequestFinished() {
        return ((ReminderWebServiceTemplate) getWebServiceTemplate()).atLeastOneRequestFinished();
    }

    public List<Config> getConfigs() {
        return configs;
    }
    
    public void setAssistantConfig(ReminderConfig reminderConfig){
        this.assistantConfig=reminderConfig;
    }
    
    /**
     * Stores the settings first, because saveAssistantConfig writes the field rather than the
     * argument. Then, if the unique number is null or empty, the settings get a random UUID string
     * and are saved.
     */
    public void checkNumberAndSetAssistantConfig(ReminderConfig reminderConfig){
        setAssistantConfig(reminderConfig);
        if (StringUtils.isEmpty(reminderConfig.getUniqNumber())){
            reminderConfig.setUniqNumber(UUID.randomUUID().toString());
            saveAssistantConfig();
        }        
    }
    
    public ReminderConfig getReminderConfig(){
        return assistantConfig;
    }

    public void setConfigs(List<Config> configs) {
        this.configs = configs;
    }   

    /**
     * Loads the WSDL from reminder.wsdl next to this class on the classpath and makes the provider
     * the gateway's source for the destination.
     */
    public void setProvider(Wsdl11DestinationProvider provider) {
        provider.setWsdl(new ClassPathResource("reminder.wsdl", ReminderWSClient.class));
        setDestinationProvider(provider);
    }

    /**
     * Returns the JVM's default trust managers: initialising the factory with a null KeyStore
     * makes it use the platform's default trust store. If the algorithm or the store is
     * unavailable, it logs at debug level and returns null.
     */
    protected TrustManager[] getTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            log.debug(e.getMessage(), e);
        } catch (KeyStoreException e) {
            log.debug(e.getMessage(), e);
        }
        return null;
    }

    /**
     * The first message sender must be a ReminderHttpMessageSender. Only this call changes the
     * client that the SOAP sender uses; setConfig on its own does not.
     */
    public void init() throws URISyntaxException, MalformedURLException {
        ReminderHttpMessageSender commonsHttpMessageSender = (ReminderHttpMessageSender) getMessageSenders()[0];

        commonsHttpMessageSender.setHttpClient(getHttpClient());
    }

    /**
     * Makes response parsing lenient in two ways. A header line that fails to parse becomes a
     * header whose name is the whole raw line and whose value is null, instead of an error. Lines
     * before the status line are never rejected.
     */
    protected HttpMessageParserFactory createHttpMessageParserFactory() {
        return new DefaultHttpResponseParserFactory() {

            @Override
            public HttpMessageParser<HttpResponse> create(
                    SessionInputBuffer buffer, MessageConstraints constraints) {
                LineParser lineParser = new BasicLineParser() {

                    @Override
                    public Header parseHeader(final CharArrayBuffer buffer) {
                        try {
                            return super.parseHeader(buffer);
                        } catch (ParseException ex) {
                            return new BasicHeader(buffer.toString(), null);
                        }
                    }
                };
                // Each connection gets its own parser, built around the lenient line parser and
                // the default response factory, and it honours the message constraints passed in.
                return new DefaultHttpResponseParser(
                        buffer, lineParser, DefaultHttpResponseFactory.INSTANCE, constraints) {
                    @Override
                    protected boolean reject(final CharArrayBuffer line, int count) {
                        // try to ignore all garbage preceding a status line infinitely
                        return false;
                    }
                };
            }
        };
    }

    /**
     * Maps http to plain sockets and https to the library's default SSL socket factory, which is
     * built on the JVM's default SSL context.
     */
    protected Registry<ConnectionSocketFactory> createRegistry() {
        SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();

        return RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", sslsf).build();
    }

    protected DnsResolver createDnsResolver() {
        return new SystemDefaultDnsResolver() {

            @Override
            public InetAddress[] resolve(final String host)
                    throws UnknownHostException {
                if (host.equalsIgnoreCase("myhost")) {
                    return new InetAddress[]{InetAddress
                            .getByAddress(new byte[]{127, 0, 0, 1})};
                } else {
                    return super.resolve(host);
                }
            }
        };
    }

    /**
     * Builds a new pooled client on every call from the active config, and throws
     * NullPointerException when no config is set. Besides returning the client, it sets
     * serviceUrl. So after getInstance, and after any upload or download that calls this method,
     * SOAP calls point at the current config's endpoint.
     */
    public CloseableHttpClient getHttpClient() {
        if (config == null) {
            throw new NullPointerException("Config is null");
        }
        HttpMessageParserFactory<HttpResponse> responseParserFactory = createHttpMessageParserFactory();
        HttpMessageWriterFactory<HttpRequest> requestWriterFactory = new DefaultHttpRequestWriterFactory();
        HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory = new ManagedHttpClientConnectionFactory(
                requestWriterFactory, responseParserFactory);

        Registry<ConnectionSocketFactory> socketFactoryRegistry = createRegistry();
        DnsResolver dnsResolver = createDnsResolver();
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
                socketFactoryRegistry, connFactory, dnsResolver);
        // Turns TCP_NODELAY on and gives every socket the config's read timeout in milliseconds,
        // so a stalled response fails instead of waiting forever.
        SocketConfig socketConfig = SocketConfig.custom().setTcpNoDelay(true)
                .setSoTimeout(config.getReadTimeout()).build();
        connManager.setDefaultSocketConfig(socketConfig);
        // Caps each response at 200 headers and 2000 characters per line; the lenient parser
        // receives these limits.
        MessageConstraints messageConstraints = MessageConstraints.custom()
                .setMaxHeaderCount(200).setMaxLineLength(2000).build();

        // Bad or unmappable bytes are dropped instead of raising a coding error, and text is
        // decoded as UTF-8.
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setMalformedInputAction(CodingErrorAction.IGNORE)
                .setUnmappableInputAction(CodingErrorAction.IGNORE)
                .setCharset(Consts.UTF_8)
                .setMessageConstraints(messageConstraints).build();
        connManager.setDefaultConnectionConfig(connectionConfig);
        connManager.setConnectionConfig(
                config.getUrl() != null
                        ? new HttpHost(
                        config.getUrl().getHost(),
                        (config.getUrl().getPort() > -1 ? config.getUrl().getPort()
                                : (config.getUrl().getDefaultPort() > -1 ? config.getUrl().getDefaultPort() : 80)))
                        : new HttpHost("localhost", 8080),
                ConnectionConfig.DEFAULT);
        // Configure total max or per route limits for persistent connections
        // that can be kept in the pool or leased by the connection manager.
        connManager.setMaxTotal(100);
        // Allows at most 100 pooled connections in total and 10 per route.
        connManager.setDefaultMaxPerRoute(10);

        // Use custom cookie store if necessary.
        CookieStore cookieStore = new BasicCookieStore();
        // Use custom credentials provider if necessary.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        RequestConfig defaultRequestConfig = createDefaultRequestConfig();


        setServiceUrl(config.getUrlForPortalString() + "/" + config.getWsName());

        // Preemptive authentication: attach known credentials before the server asks for them
        HttpRequestInterceptor preemptiveAuth = null;
        // The interceptor acts only while the target auth state has no scheme, and only when the
        // provider holds credentials for the request's host and port. That is the same scope
        // initNTCredentials registers. The credentials found, which may be NTCredentials, are then
        // sent with the Basic scheme.
        if (config.isPreemptive()) {
            preemptiveAuth = new HttpRequestInterceptor() {

                @Override
                public void process(HttpRequest request, HttpContext context)
                        throws HttpException, IOException {
                    AuthState authState = (AuthState) context
                            .getAttribute(HttpClientContext.TARGET_AUTH_STATE);
                    CredentialsProvider credsProvider = (CredentialsProvider) context
                            .getAttribute(HttpClientContext.CREDS_PROVIDER);
                    HttpHost targetHost = (HttpHost) context
                            .getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
                    if (authState.getAuthScheme() == null) {
                        AuthScope authScope = new AuthScope(
                                targetHost.getHostName(), targetHost.getPort());
                        Credentials creds = credsProvider
                                .getCredentials(authScope);
                        if (creds != null) {
                            authState.update(new BasicScheme(), creds);
                        }
                    }
                }
            };
        }

        // The local machine name serves as the NTLM workstation for both the server and the proxy
        // credentials.
        String hostName = getHostName();
        // Server credentials go into the same provider as the proxy credentials added next; they
        // do not collide because each is stored under its own host and port scope.
        initNTCredentials(credentialsProvider, hostName);
        HttpHost proxy = getProxy(credentialsProvider, hostName);


        HttpClientBuilder clientBuilder = HttpClients.custom()
                .setConnectionManager(connManager)
                .setDefaultCookieStore(cookieStore)
                .setProxy(proxy)
                .setDefaultRequestConfig(defaultRequestConfig);
        // addInterceptorFirst puts each later call ahead of earlier ones, so in the preemptive
        // branch the header-removal interceptor runs before the auth interceptor. Without
        // preemptive auth, the provider is attached only when a server password is set; with it,
        // the provider is always attached.
        if (preemptiveAuth == null) {
            clientBuilder
                    .setDefaultCredentialsProvider(StringUtils.isEmpty(config.getServerPassword()) ? null : credentialsProvider)
                    .addInterceptorFirst(new RemoveSoapHeadersInterceptor());
        } else {
            clientBuilder
                    .setDefaultCredentialsProvider(credentialsProvider)
                    .addInterceptorFirst(preemptiveAuth)
                    .addInterceptorFirst(
                            new RemoveSoapHeadersInterceptor());
        }

        return clientBuilder.build();
    }

    /**
     * Shared by both client builders. NTLM is tried first, then Digest, then Basic, for both the
     * target and the proxy. The connect timeout, redirects (circular ones included) and Expect:
     * 100-continue come from the config. The stale connection check tests a pooled connection
     * before reusing it.
     */
    private RequestConfig createDefaultRequestConfig() {
        return RequestConfig.custom()
                .setCookieSpec(CookieSpecs.BEST_MATCH)
                .setStaleConnectionCheckEnabled(true)
                .setTargetPreferredAuthSchemes(
                        Arrays.asList(new String[]{"NTLM", "Digest", "Basic"}))
                .setProxyPreferredAuthSchemes(
                        Arrays.asList(new String[]{"NTLM", "Digest", "Basic"}))
                .setConnectTimeout(config.getConnectionTimeout())
                .setRedirectsEnabled(config.isAllowAutoRedirect())
                .setCircularRedirectsAllowed(config.isAllowAutoRedirect())
                .setExpectContinueEnabled(config.isExpect100Continue())
                .build();
    }

    /**
     * Returns the local machine name, or the config's login if the local host cannot be resolved.
     */
    private String getHostName() {
        String hostName = config.getLogin();
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.error(e.getMessage(), e);
        }
        return hostName;
    }

    private void initNTCredentials(CredentialsProvider credentialsProvider, String hostName) {
        if (!StringUtils.isEmpty(config.getServerPassword())) {
            String login = config.getServerLogin();
            String domain = config.getDomain();
            if (StringUtils.isEmpty(config.getDomain())) {
                if (login.split("\\\\").length == 2) {
                    domain = login.split("\\\\")[0];
                    login = login.split("\\\\")[1];
                }
                if (login.split("@").length == 2) {
                    domain = login.split("@")[1];
                    login = login.split("@")[0];
                }
            }

            NTCredentials creds = new NTCredentials(login,
                    config.getServerPassword(), hostName,
                    domain);
            // Credentials are scoped to the server's host and port. A URL with no explicit port
            // has port -1, which AuthScope treats as any port. A failure here, such as a null URL,
            // is only logged at debug level.
            try {
                credentialsProvider.setCredentials(
                        new AuthScope(config.getUrl().getHost(), config
                                .getUrl().getPort()), creds);
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns null when the proxy is disabled. A proxy login containing a backslash or @ is split
     * into domain and user the same way as the server login, and stored as NTCredentials with an
     * empty domain if neither split applies. Any other non-empty login is stored as a plain user
     * name and password. An empty login registers nothing.
     */
    private HttpHost getProxy(CredentialsProvider credentialsProvider, String hostName) {
        HttpHost proxy = null;

        if (config.isProxyEnabled()) {
            proxy = new HttpHost(config.getProxyHost(), config.getProxyPort());
            if (StringUtils.isNotEmpty(config.getProxyLogin()) && (config.getProxyLogin().contains("\\") || config.getProxyLogin().contains("@"))) {
                String login = config.getProxyLogin();
                String domain = "";
                if (login.split("\\\\").length == 2) {
                    domain = login.split("\\\\")[0];
                    login = login.split("\\\\")[1];
                }
                if (login.split("@").length == 2) {
                    domain = login.split("@")[1];
                    login = login.split("@")[0];
                }

                NTCredentials proxyCreds = new NTCredentials(login,
                        config.getProxyPassword(), hostName, domain);
                credentialsProvider.setCredentials(
                        new AuthScope(config.getProxyHost(), config
                                .getProxyPort()), proxyCreds);
            } else {
                if (StringUtils.isNotEmpty(config.getProxyLogin())) {
                    credentialsProvider.setCredentials(
                            new AuthScope(config.getProxyHost(), config
                                    .getProxyPort()),
                            new UsernamePasswordCredentials(config
                                    .getProxyLogin(), config.getProxyPassword()));
                }
            }
        }
        return proxy;
    }

    /**
     * @return возвращает http клиент
     */
    public HttpClient createHttpTrustAllClient() {

        // Builds the same pool, DNS resolver, parsers, credentials and proxy as getHttpClient,
        // with TLS through the same createRegistry factories. It leaves out the socket and
        // connection configs, the pool limits, preemptive auth, the header-removal interceptor and
        // the serviceUrl update.
        HttpMessageParserFactory<HttpResponse> responseParserFactory = createHttpMessageParserFactory();
        HttpMessageWriterFactory<HttpRequest> requestWriterFactory = new DefaultHttpRequestWriterFactory();
        HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory = new ManagedHttpClientConnectionFactory(
                requestWriterFactory, responseParserFactory);

        Registry<ConnectionSocketFactory> socketFactoryRegistry = createRegistry();
        DnsResolver dnsResolver = createDnsResolver();
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
                socketFactoryRegistry, connFactory, dnsResolver);

        String hostName = getHostName();
        // Use custom credentials provider if necessary.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        RequestConfig defaultRequestConfig = createDefaultRequestConfig();


        initNTCredentials(credentialsProvider, hostName);
        HttpHost proxy = getProxy(credentialsProvider, hostName);
        HttpClientBuilder clientBuilder = HttpClients.custom();
        // Use custom cookie store if necessary.
        CookieStore cookieStore = new BasicCookieStore();
        clientBuilder.setDefaultCookieStore(cookieStore);
        clientBuilder.setDefaultRequestConfig(defaultRequestConfig);
        clientBuilder
                .setDefaultCredentialsProvider(StringUtils.isEmpty(config.getServerPassword()) ? null
                        : credentialsProvider);
        // With the proxy disabled, the builder keeps its default routing.
        if (proxy != null) {
            clientBuilder.setProxy(proxy);
        }
        return clientBuilder.setConnectionManager(connManager).build();


    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Delegates to the template's echo; no session is opened and no default URI is set here.
     */
    public synchronized String echo(String message) {
        return ((ReminderWebServiceTemplate) getWebServiceTemplate()).echo(message);
    }

    /**
     * Sends the login and password exactly as given, after login() has already hashed or encrypted
     * the password. Returns the server's string reply, which login() keeps as the session id.
     */
    protected synchronized String login(String login, String password, String locale,
                                        String address) {
        LoginRequest request = objectFactory.createLoginRequest();
        request.setLogin(login);
        request.setPassword(password);
        request.setLocale(locale);
        // Передаем в запросе IP-адрес узла, с которого выполняется соединение
        request.setAddress(address);
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        return (String) ((JAXBElement<?>) getWebServiceTemplate()
                .marshalSendAndReceive(request)).getValue();
    }

    /**
     * Ends the given session on the server; the reply is ignored.
     */
    protected synchronized void logout(String sessionId) {
        LogoutRequest request = objectFactory.createLogoutRequest();
        request.setSessionId(sessionId);

        getWebServiceTemplate().setDefaultUri(serviceUrl);
        getWebServiceTemplate().marshalSendAndReceive(request);
        log.info("LogOut");
    }

    /**
     * The target names an entity and an action, such as tm$Task:create as built in createCard. Any
     * reply other than true, ignoring case, gives false, and so does null.
     */
    protected synchronized boolean isPermittedEntity(String sessionId, String target) {
        IsPermittedEntityRequest request = objectFactory.createIsPermittedEntityRequest();
        request.setSessionId(sessionId);
        request.setTarget(target);
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        String result = (String) ((JAXBElement<?>) getWebServiceTemplate().marshalSendAndReceive(request)).getValue();
        if (Boolean.TRUE.toString().equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same true-string test as isPermittedEntity, here asked about a file id.
     */
    protected synchronized boolean isCreateNewAttachmentFromAttachmentEnabled(String sessionId, String fileId) {
        IsCreateNewAttachmentFromAttachmentEnabledRequest request = objectFactory.createIsCreateNewAttachmentFromAttachmentEnabledRequest();
        request.setSessionId(sessionId);
        request.setEntityId(fileId);
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        String result = (String) ((JAXBElement<?>) getWebServiceTemplate().marshalSendAndReceive(request)).getValue();
        if (Boolean.TRUE.toString().equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    protected synchronized boolean isCurrentUserCanSelectMainAttachments(String sessionId, String fileId) {
        IsUserCanSelectMainAttachmentsRequest request = objectFactory.createIsUserCanSelectMainAttachmentsRequest();
        request.setSessionId(sessionId);
        request.setEntityId(fileId);
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        String result = (String) ((JAXBElement<?>) getWebServiceTemplate().marshalSendAndReceive(request)).getValue();
        if (Boolean.TRUE.toString().equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the raw status string that getStatuses parses into a map.
     */
    protected synchronized String getStatusString(String sessionId, String attachId, String cardId) {
        ValidationAttachActionRequest request = objectFactory.createValidationAttachActionRequest();
        request.setSessionId(sessionId);
        request.setAttachId(attachId);
        request.setCardId(cardId);
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        return (String) ((JAXBElement<?>) getWebServiceTemplate().marshalSendAndReceive(request)).getValue();
    }

    /**
     * Pages through notifications. The offset is the config's count of notifications already
     * loaded and the page size is its per-request maximum. With 0 loaded and a maximum of 50, the
     * first call asks from 0; if 50 arrive, the next call asks from 50. A ServerInfo per canonical
     * server URL is created on first use and keeps running totals. Returns an empty list when the
     * reply or its notifications are missing.
     */
    protected synchronized List<NotificationType> getInfo(String sessionId) {
        ServerInfo serverInfo = getServerInfoByUrl(config.getCanonicalUrlString());
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
            serverInfo.setServerUrl(config.getCanonicalUrlString());
            serverInfo.setCountLoadedNotifications(0);
            serverInfo.setCountAllNotifications(0);
            serverInfoList.add(serverInfo);
        }
        GetInfoRequest request = objectFactory.createGetInfoRequest();
        request.setSessionId(sessionId);
        request.setFirstCardInfoNumber(String.valueOf(config.getCountLoadedNotifications()));
        request.setMaxCardCount(String.valueOf(config.getCountMaxLoadedPerRequest()));
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        GetInfoResponse result = (GetInfoResponse) getWebServiceTemplate().marshalSendAndReceive(request);
        if (result != null) {
            GetInfoResponse.Notifications notifications = result.getNotifications();
            log.info("Notification are loaded");

            // A purely numeric total from the server is added to the running total on every call
            // rather than stored; any other value, null included, is ignored.
            String countNotification = result.getCountCardInfo();
            if (countNotification != null && countNotification.matches("\\d+")) {
                serverInfo.setCountAllNotifications(serverInfo.getCountAllNotifications() + Integer.parseInt(countNotification));
            }
            if (notifications != null && notifications.getNotification() != null) {
                //Увеличиваем счетчик прочитанных уведомлений на количество полученных
                serverInfo.setCountLoadedNotifications(serverInfo.getCountLoadedNotifications() + notifications.getNotification().size());
                //Увеличиваем счетчик прочитанных уведомлений на количество полученных
                config.setCountLoadedNotifications(config.getCountLoadedNotifications() + notifications.getNotification().size());

                return notifications.getNotification();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Asks the server which authentication it uses, before any session exists; true means the
     * reply was AD, and login() then treats the account as a directory account. If the error
     * message contains Not Found [404], one request goes to the bare config URL: if it answers, a
     * RuntimeException with a fixed message is thrown, otherwise that request's error propagates.
     * Any other failure flips the config's NTML flag and retries once, and a second failure
     * propagates.
     */
    public synchronized boolean getAuthType() {

        JAXBElement<Object> request = objectFactory.createGetAuthTypeRequest("STD");
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        String result; 
        try{
            result = (String) ((JAXBElement<?>) getWebServiceTemplate()
                 .marshalSendAndReceive(request)).getValue();
        } catch (Exception e){
            if (StringUtils.contains(e.getMessage(), "Not Found [404]")){
                getWebServiceTemplate().setDefaultUri(config.getUrl().toString());
                ((JAXBElement<?>) getWebServiceTemplate()
                 .marshalSendAndReceive(request)).getValue();
                throw new RuntimeException("OldTezisVersion");
            }
            config.setNTML(!config.isNTML());
            result = (String) ((JAXBElement<?>) getWebServiceTemplate()
            .marshalSendAndReceive(request)).getValue();
        }
        log.info("GetAuthType: " + result);
        if ("AD".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the server's limit as an int, or -1 when the reply is not all digits or both
     * attempts fail. The first failure flips the config's NTML flag before the single retry. A
     * reply of 10485760 returns 10485760; a reply of 10MB returns -1.
     */
    public synchronized int getMaxFileSize() {

        JAXBElement<Object> request = objectFactory.createGetMaxFileSizeRequest("");
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        String result;
        try {
            result = (String) ((JAXBElement<?>) getWebServiceTemplate()
                    .marshalSendAndReceive(request)).getValue();
        } catch (Exception e) {
            config.setNTML(!config.isNTML());
            try {
                result = (String) ((JAXBElement<?>) getWebServiceTemplate()
                        .marshalSendAndReceive(request)).getValue();
            } catch (Exception ex) {
                return -1;
            }
        }
        log.info("MaxFileSize: " + result);
        return result.matches("[\\d]+") ? Integer.parseInt(result) : -1;
    }

    /**
     * Returns true when the server reports SHA. login() then uses SHA1 over the password and login
     * for non-directory accounts instead of MD5.
     */
    public synchronized boolean getCryptType() {

        JAXBElement<Object> request = objectFactory.createGetCryptTypeRequest("SHA");
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        String result = (String) ((JAXBElement<?>) getWebServiceTemplate()
                .marshalSendAndReceive(request)).getValue();
        log.info("GetCryptType: " + result);
        if ("SHA".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    /**
     * Boolean.parseBoolean turns null, and anything other than true ignoring case, into false.
     */
    public synchronized boolean getWebSocketEnabled() {
        JAXBElement<Object> request = objectFactory.createGetAssistantWebSocketEnabledRequest("");
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        String result = (String) ((JAXBElement<?>) getWebServiceTemplate()
                .marshalSendAndReceive(request)).getValue();
        log.debug("WebSocketEnabled: "+ result);
        return Boolean.parseBoolean(result);
    }

    public synchronized String getWebSocketType() {
        JAXBElement<Object> request = objectFactory.createGetAssistantWebSocketTypeRequest("");
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        String result = (String) ((JAXBElement<?>) getWebServiceTemplate()
                .marshalSendAndReceive(request)).getValue();
        log.debug("WebSocketType: "+ result);
        return result;
    }

    /**
     * Returns null for a null reply; a non-numeric reply throws NumberFormatException.
     */
    public synchronized Long getWebSocketKeepAliveTimeout() {
        JAXBElement<Object> request = objectFactory.createGetAssistantWebSocketKeepAliveTimeoutRequest("");
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        String result = (String) ((JAXBElement<?>) getWebServiceTemplate()
                .marshalSendAndReceive(request)).getValue();
        log.info("WebSocketKeepAliveTimeout: "+ result);
        return result == null ? null : Long.valueOf(Long.parseLong(result));
    }

    public synchronized String getReminderVersion() {
        JAXBElement<Object> request = objectFactory.createGetReminderVersionRequest("");
        getWebServiceTemplate().setDefaultUri(serviceUrl);
        String result = (String) ((JAXBElement<?>) getWebServiceTemplate()
                .marshalSendAndReceive(request)).getValue();
        log.info("ServerReminderVersion: "+ result);
        return result;
    }

    /**
     * Convenience overload that uses the client's own serviceUrl.
     */
    public synchronized List<EntityType> loadListEntity(String sessionId,
                                                        String entityName, Map<String, Object> params, List<String> fields) {
        return loadListEntity(sessionId, entityName, params, fields, null);
    }

    public synchronized List<EntityType> loadListEntity(String sessionId,
                                                        String entityName, Map<String, Object> params, List<String> fields,
                                                        String serviceUrl) {
        String url = StringUtils.isEmpty(serviceUrl) ? this.serviceUrl : serviceUrl;
        if (!url.contains("-portal")) {
            url = url.substring(0, url.lastIndexOf("/")) + "-portal/" + config.getWsName();
        }

        LoadListEntitiesRequest request = objectFactory
                .createLoadListEntitiesRequest();
        request.setSessionId(sessionId);
        request.setEntityName(entityName);
        request.setFields(new LoadListEntitiesRequest.Fields());
        for (String field : fields) {
            SimpleFieldType fieldType = new SimpleFieldType();
            fieldType.setName(field);
            request.getFields().getField().add(fieldType);
        }
        request.setParams(new LoadListEntitiesRequest.Params());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof List<?>) {
                for (Object value : (List<?>) entry.getValue()) {
                    FieldType fieldType = new FieldType();
                    fieldType.setName(entry.getKey());
                    fieldType.setType(ValueUtils.getType(value));
                    fieldType.setValue(ValueUtils.getValue(value));
                    request.getParams().getField().add(fieldType);
                }
            } else {
                FieldType fieldType = new FieldType();
                fieldType.setName(entry.getKey());
                fieldType.setType(ValueUtils.getType(entry.getValue()));
                fieldType.setValue(ValueUtils.getValue(entry.getValue()));
                request.getParams().getField().add(fieldType);
            }
        }
        getWebServiceTemplate().setDefaultUri(url);

        LoadListEntitiesResponse result = (LoadListEntitiesResponse) getWebServiceTemplate()
                .marshalSendAndReceive(request);
        if (result != null) {
            return result.getEntity() != null ? result.getEntity()
                    : new ArrayList<EntityType>();
        }
        return new ArrayList<EntityType>();
    }

    /**
     * Loads one entity by id, but the reply is still a list, empty when nothing is found. It
     * always uses the client's serviceUrl, without the -portal rewrite.
     */
    public synchronized List<EntityType> loadEntity(String sessionId,
                                                        String entityName, String entityId, List<String> fields) {

        LoadEntityRequest request = objectFactory
                .createLoadEntityRequest();
        request.setSessionId(sessionId);
        request.setEntityId(entityId);
        request.setEntityName(entityName);
        request.setFields(new LoadEntityRequest.Fields());
        for (String field : fields) {
            SimpleFieldType fieldType = new SimpleFieldType();
            fieldType.setName(field);
            request.getFields().getField().add(fieldType);
        }

        getWebServiceTemplate().setDefaultUri(serviceUrl);

        LoadEntityResponse result = (LoadEntityResponse) getWebServiceTemplate()
                .marshalSendAndReceive(request);
        if (result != null) {
            return result.getEntity() != null ? result.getEntity()
                    : new ArrayList<EntityType>();
        }
        return new ArrayList<EntityType>();
    }

    /**
     * Returns the server's key decoded from Base64. It returns null when the reply is blank or
     * anything fails, and login() then sends the password without RSA encryption.
     */
    public synchronized byte[] getPublicKey() {
        try {
            JAXBElement<Object> request = objectFactory.createGetPublicKeyRequest("");
            getWebServiceTemplate().setDefaultUri(serviceUrl);
            String result = (String) ((JAXBElement<?>) getWebServiceTemplate()
                    .marshalSendAndReceive(request)).getValue();
            if (!StringUtils.isNotBlank(result)) {
                return null;
            }
            try {
                return Base64.decodeBase64(result.getBytes("UTF-8"));
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                return null;
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Opens a session, asks one question and closes the session in finally, so every call costs
     * one login and one logout. A failed query is wrapped as query.error; a login failure
     * propagates as failedLogin because login() runs before the try.
     */
    public synchronized boolean isPermittedEntity(String target) {
        login();
        try {
            return isPermittedEntity(sessionId, target);
        } catch (Exception ex) {
            throw new RuntimeException("query.error", ex);
        } finally {
            logout();
        }
    }

    public synchronized boolean isCurrentUserCanSelectMainAttachments(String fileId) {
        login();
        try {
            return isCurrentUserCanSelectMainAttachments(sessionId, fileId);
        } catch (Exception ex) {
            throw new RuntimeException("query.error", ex);
        } finally {
            logout();
        }
    }

    public synchronized boolean isCreateNewAttachmentFromAttachmentEnabled(String fileId) {
        login();
        try {
            return isCreateNewAttachmentFromAttachmentEnabled(sessionId, fileId);
        } catch (Exception ex) {
            throw new RuntimeException("query.error", ex);
        } finally {
            logout();
        }
    }
    
    /**
     * Parses a reply such as a=true;b=false into {a=true, b=false}. Any value other than true,
     * ignoring case, becomes false. A part without = throws, and that is reported as query.error.
     */
    public synchronized Map<String, Boolean> getStatuses(String attachId,
            String cardId) {
        login();
        try {
            try {
                Map<String, Boolean> statuses = new HashMap<String, Boolean>();
                for (String part : getStatusString(sessionId, attachId, cardId).split(";")) {
                    String[] keyValue = part.split("=");
                    statuses.put(keyValue[0], Boolean.valueOf(keyValue[1]));
                }
                return statuses;
            } catch (Exception ex) {
                throw new RuntimeException("query.error", ex);
            }
        } finally {
            logout();
        }

    }

    /**
     * Opens the shared session. Any existing session is closed first, the login may be replaced by
     * the OS user name, and the password is prepared from the server's answers. For non-directory
     * accounts it becomes SHA1 over password and login, or MD5. For directory accounts the login
     * gets a domain prefix if it has none, and a non-blank password is RSA-encrypted with the
     * server's public key when one is available. Any failure clears the session and is rethrown as
     * failedLogin.
     */
    public synchronized void login() {
        try {
            if (ReminderWSClient.sessionId != null) {
                logout();
            }
            String password = config.getPassword();
            String login = config.getLogin();
            if (config.isUseWindowsLogin()) {
                login = System.getProperty("user.name");
            }
            if (!getAuthType()) {
                if (getCryptType()) {
                    password = SecurityUtils.SHA1(password, login);
                } else {
                    password = SecurityUtils.MD5(password);
                }
            } else {
                if (StringUtils.isNotBlank(config.getDomain()) && !config.isUseWindowsLogin()) {
                    if (!StringUtils.contains(login, "\\") && !StringUtils.contains(login, "@")) {

                        login = config.getDomain() + "\\" + login;
                    }
                } else if (config.isUseWindowsLogin() && !StringUtils.contains(login, "\\") && !StringUtils.contains(login, "@")) {
                    login = StringUtils.isEmpty(System.getenv("USERDNSDOMAIN")) ? login
                            : System.getenv("USERDNSDOMAIN") + "\\" + login;
                }
                if (StringUtils.isNotBlank(password)) {
                    byte[] publicKey = getPublicKey();
                    if (publicKey != null) {
                        password = SecurityUtils.encryptRSA(password, publicKey);
                    }
                }
            }
            // The local IP address goes into the request, so if the local host cannot be resolved,
            // the whole login fails.
            ReminderWSClient.sessionId =    login(login, password, assistantConfig.getLocale(), java.net.InetAddress.getLocalHost().getHostAddress());
            // Cleared before the lookup, so a lookup that finds nothing cannot leave the previous
            // user's id in place.
            currentUserId = null;
            getCurrentUserId(ReminderWSClient.sessionId);

            log.info("Login: " + login);
            log.info("LogIn: session opened");
        } catch (Exception ex) {
            RuntimeException failedLoginException = new RuntimeException(
                    "failedLogin", ex);
            // Cleared so that logout() and later calls do not send an id the server never issued.
            ReminderWSClient.sessionId = null;
            log.debug("Login failed:");
            log.debug(failedLoginException.getMessage(), failedLoginException);
            throw failedLoginException;
        }
    }

    /**
     * Asks for the sec$User row whose id is the special value currentOrSubstitutedUserId and keeps
     * the first id. An empty reply sets null; an exception is only logged and leaves the previous
     * value. The query goes through loadListEntity, so it uses the -portal form of the endpoint.
     */
    public String getCurrentUserId(String sessionId) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", "currentOrSubstitutedUserId");
            List<String> fields = new LinkedList<String>();
            fields.add("id");
            List<EntityType> entities = loadListEntity(sessionId, "sec$User", map, fields);
            if (entities == null || entities.size() == 0) {
                currentUserId = null;
            } else {
                currentUserId = entities.get(0).getId();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return currentUserId;
    }

    /**
     * Does nothing without a session; on success the shared id is cleared. If the server call
     * throws, the id keeps its value and the error is rethrown as failedLogout.
     */
    public synchronized void logout() {
        try {
            if (ReminderWSClient.sessionId != null) {
                logout(ReminderWSClient.sessionId);
                ReminderWSClient.sessionId = null;
            }
        } catch (Exception ex) {
            throw new RuntimeException("failedLogout", ex);
        }
    }

    public synchronized String createTask(Map<String, Object> map) {
        return createCard("tm$Task", map);
    }

    public synchronized String createSimpleDoc(Map<String, Object> map) {
        return createCard("df$SimpleDoc", map);
    }

    /**
     * Checks the target:create permission first, so tm$Task asks for tm$Task:create. A refusal
     * throws doNotCreateCard, a failed check or post throws createCard.error, and the session is
     * closed in every case. transformUrl rebases the returned link on the configured URL.
     */
    public synchronized String createCard(String target, Map<String, Object> map) {
        login();
        boolean isCreated = false;
        try {
            try {
                isCreated = isPermittedEntity(sessionId, target
                        + ":create");
            } catch (Exception ex) {
                throw new RuntimeException("createCard.error", ex);
            }
            if (!isCreated) {
                throw new RuntimeException("doNotCreateCard");
            }
            try {
                return transformUrl(createCard(sessionId, target, map));
            } catch (Exception ex) {
                throw new RuntimeException("createCard.error", ex);
            }
        } finally {
            logout();
        }
    }

    /**
     * Returns the link built by the protected overload; any failure is wrapped as
     * addAttachment.error.
     */
    public synchronized String addAttachmentsInDoc(Map<String, Object> map) {
        login();

        try {
            return addAttachmentsInDoc(sessionId, map);
        } catch (Exception ex) {
            throw new RuntimeException("addAttachment.error", ex);
        } finally {
            logout();
        }

    }

    /**
     * Session-per-call wrapper for uploading a File; failures become sendFile.error.
     */
    public synchronized String sendFile(String fileId, File file, boolean isNew,
                                        boolean isMain) {
        login();
        try {
            return sendFile(sessionId, fileId, file, isNew, isMain);
        } catch (Exception ex) {
            throw new RuntimeException("sendFile.error", ex);
        } finally {
            logout();
        }

    }

    public synchronized String sendFile(String fileId, String cardId, byte[] fileBytes, boolean isNew, boolean isMain, String fileName) {
        login();
        try {
            return sendFile(sessionId, fileId, cardId, fileBytes, isNew, isMain, fileName);
        } catch (Exception ex) {
            throw new RuntimeException("sendFile.error", ex);
        } finally {
            logout();
        }
    }

    /**
     * A non-blank fileId posts new content to /edit for that file; otherwise /fileCreate adds a
     * file to the card. main=true and c=true are appended only when their flags are set. For
     * fileId 42 with isMain set and isNew clear, the URL ends in /edit?f=42&s=<session>&main=true.
     * The file name travels in a name header as Base64 of its UTF-8 bytes, so non-ASCII names
     * arrive intact.
     */
    protected String sendFile(String sessionId, String fileId, String cardId, byte[] fileBytes, final boolean isNew,
                              final boolean isMain, String fileName) throws IOException {
        WebHelper webHelper = new WebHelper(config);
        final String url;
        if (StringUtils.isNotBlank(fileId)) {
            url = config.getUrlForPortalString() + "/edit?f=" + fileId + "&s=" + sessionId
                    + (isMain ? "&main=true" : "")
                    + (isNew ? "&c=true" : "");
        } else {
            url = config.getUrlForPortalString() + "/fileCreate?c_id=" + cardId + "&s=" + sessionId
                    + (isMain ? "&main=true" : "")
                    + (isNew ? "&c=true" : "");
        }
        return webHelper.singleFormDataPost(url, fileBytes,
                getHttpClient(), Arrays.asList(new Header[]{new BasicHeader("name", Base64.encodeBase64String(fileName.getBytes(Charset.forName("UTF-8"))))}));
    }

    /**
     * File variant: always posts to /edit, with the file under a form key equal to fileId.
     */
    protected String sendFile(String sessionId, String fileId, File file, final boolean isNew,
                              final boolean isMain) throws IOException {
        WebHelper webHelper = new WebHelper(config);
        final String url = config.getUrlForPortalString() + "/edit?f=" + fileId + "&s=" + sessionId
                + (isMain ? "&main=true" : "")
                + (isNew ? "&c=true" : "");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(fileId, file);
        return webHelper.singleFormDataPost(url, map,
                getHttpClient());
    }

    protected String createTask(String sessionId, Map<String, Object> map) throws IOException {
        return createCard(sessionId, "tm$Task", map);
    }

    protected String createSimpleDoc(String sessionId, Map<String, Object> map) throws IOException {
        return createCard(sessionId, "df$SimpleDoc", map);
    }

    /**
     * Posts the card fields as multipart form data to /wscc with the session id and the entity
     * name, and returns the reply body unchanged; the public createCard treats it as a URL.
     */
    protected String createCard(String sessionId, String target, Map<String, Object> map) throws IOException {
        WebHelper webHelper = new WebHelper(config);
        return webHelper.multipartFormDataPost(config.getUrlForPortalString()
                + "/wscc?s=" + sessionId + "&m=" + target, map,
                getHttpClient());
    }

    /**
     * Uploads to /wsfuc on the plain server URL, not the portal one, and treats the reply as a
     * file descriptor id. A reply of abc yields
     * <url>/open?screen=addFileInDocument&params=fileDescriptor:core$FileDescriptor-abc.
     */
    protected String addAttachmentsInDoc(String sessionId, Map<String, Object> map) throws IOException {
        WebHelper webHelper = new WebHelper(config);
        return config.getUrl().toString()
                + "/open?screen=addFileInDocument&params=fileDescriptor:core$FileDescriptor-"
                + webHelper.multipartFormDataPost(config.getUrl().toString()
                + "/wsfuc?s=" + sessionId, map,
                getHttpClient());
    }

    public synchronized String transformUrl(String url) {
        return config.getUrlString() + "/" + StringUtils.substringAfterLast(url, "/");
    }

    /**
     * Adds the current user only to /open? links that have no user parameter yet, and only after
     * getCurrentUserId has found a user. The parameter is joined with &, so it assumes the link
     * already has a query.
     */
    private String addUserInUrl(String url) {
        if (currentUserId != null && url != null && !url.contains("&user=") && url.contains("/open?")) {
            url += ("&user=" + currentUserId);
        }
        return url;
    }

    /**
     * Opens the link with the anonymous parameter allowed.
     */
    public synchronized void openUrl(String url) {
        openUrl(url, true);
    }

    public synchronized void openUrl(String url, boolean useAnon) {        
        try {
            url = addUserInUrl(url);
            if (!StringUtils.containsAny(getConfig().getLogin(), WebHelper.DOMAIN_SEPARATORS) && StringUtils.isEmpty(getConfig().getDomain())){
                if (useAnon)
                    url = WebHelper.addAnonimParametrToUrl(url);
            }
            if (StringUtils.isNotBlank(assistantConfig.getBrowser())
                    && new File(assistantConfig.getBrowser()).exists()) {                
                List<String> cmdArgs = new ArrayList<>();
                if (OSValidator.isMac()){                    
                    cmdArgs.add("open");
                    cmdArgs.add("-a");                    
                }
                cmdArgs.add(assistantConfig.getBrowser()); 
                cmdArgs.add(url);
                // The argument array is not split on spaces, so a browser path or URL containing
                // spaces stays one argument.
                Runtime.getRuntime().exec(cmdArgs.toArray(new String[cmdArgs.size()]));
            } else {
                if (Desktop.isDesktopSupported()
                        && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                    java.awt.Desktop.getDesktop().browse(new URI(url));
                } else {
                    // This single-string form of exec is split on whitespace, so the URL stays one
                    // argument only if it contains no spaces.
                    java.lang.Runtime.getRuntime().exec(
                            "xdg-open "
                                    + (StringUtils.isEmpty(url) ? "http://" : url));
                }
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Opens the desktop mail handler on the given URI when available, otherwise xdg-open; errors
     * are logged, not thrown.
     */
    public synchronized void openMail(String mail) {
        try {
            if (Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.MAIL)) {
                java.awt.Desktop.getDesktop().mail(new URI(mail));
            } else {
                java.lang.Runtime.getRuntime().exec("xdg-open " + mail);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the temp folder under the log path, ending in a separator, so callers can append a
     * file name directly.
     */
    public static synchronized String getFilePath(){
        String FS = File.separator;
        File dir = com.telsaria.thesis.reminder.ws.utils.FileUtils.createDirectory(LogWriter.getFilePath() + "temp");
        return dir.getPath() + FS;
    }

    /**
     * Session-per-call wrapper around the download; any failure is reported as sendFile.error.
     */
    public synchronized File getVersionFile(String fileId, String ext) throws IOException {
        login();

        try {
            return getVersionFile(sessionId, fileId, ext);
        } catch (Exception ex) {
            throw new RuntimeException("sendFile.error", ex);
        } finally {
            logout();
        }
    }

    /**
     * Downloads the file with a=true and writes it to the temp folder as <fileId>.<ext>;
     * FileOutputStream replaces any earlier content of that file. The stream is closed in finally
     * even if writing fails.
     */
    protected File getVersionFile(String sessionId, String fileId, String ext) throws IOException {
        WebHelper webHelper = new WebHelper(config);
        String url = config.getUrlString() + "/dispatch/download?s=" + sessionId + "&a=true&f=" + fileId;

        byte[] bytes = webHelper.getForm(url, getHttpClient());
        File file = com.telsaria.thesis.reminder.ws.utils.FileUtils.createFile(getFilePath() + fileId + "." + ext);
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            IOUtils.write(bytes, outputStream);
            outputStream.flush();
        } finally {
            outputStream.close();
        }
        return file;
    }

    /**
     * Fetches a static file without logging in and lets WebHelper save it to the temp folder as
     * <fileId>.<ext>.
     */
    public File getReminderVersionFile(String fileId, String ext) throws IOException {
        WebHelper webHelper = new WebHelper(config);
        String url = config.getUrlString() + "/dispatch/static/" + fileId + "." + ext;

        return webHelper.getForm(url, getHttpClient(), getFilePath() + fileId + "." + ext);
    }

    /**
     * Session-per-call wrapper around the version lookup; failures are reported as sendFile.error.
     */
    public synchronized List<Map<String, String>> getVersions(String fileId) throws IOException {
        login();

        try {
            return getVersions(sessionId, fileId);
        } catch (Exception ex) {
            throw new RuntimeException("sendFile.error", ex);
        } finally {
            logout();
        }
    }

    /**
     * Collects an attachment's whole version chain. The first query reads the given attachment's
     * versionOf. If that is blank, the attachment is the root, so its versions are loaded and then
     * the root itself. Otherwise all versions of the root, the given one among them, are loaded
     * and then the root. An id that is not a UUID throws IllegalArgumentException from
     * UUID.fromString.
     */
    protected List<Map<String, String>> getVersions(String sessionId, String fileId) {
        List<Map<String, String>> result = new LinkedList<Map<String, String>>();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", UUID.fromString(fileId));
        params.put("card.deleteTs", "null");
        List<String> fields = new LinkedList<String>();
        fields.add("id");
        fields.add("createTs");
        fields.add("createdBy");
        fields.add("file");
        fields.add("versionOf");
        fields.add("versionNum");
        List<EntityType> entities = loadListEntity(sessionId, "wf$CardAttachment", params, fields);
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // No matching attachment gives an empty result.
        if (entities == null || entities != null && entities.size() == 0) {
            return result;
        }
        String versionOfId = null;
        // Only the first entity is inspected, and the loop stops at its versionOf field.
        for (FieldType fieldType : entities.get(0).getFields().getField()) {
            if ("versionOf".equals(fieldType.getName())) {
                versionOfId = fieldType.getValue();
                break;
            }
        }
        if (StringUtils.isBlank(versionOfId)) {
            params = new HashMap<String, Object>();
            params.put("versionOf.id", UUID.fromString(fileId));
            entities = loadListEntity(sessionId, "wf$Attachment", params, fields);
            addEntitiesInRes(entities, result, formatter);

            entities = loadEntity(sessionId, "wf$Attachment", fileId, fields);
            addEntitiesInRes(entities, result, formatter);
        } else {
            params = new HashMap<String, Object>();
            params.put("versionOf.id", UUID.fromString(versionOfId));
            entities = loadListEntity(sessionId, "wf$Attachment", params, fields);
            addEntitiesInRes(entities, result, formatter);

            params = new HashMap<String, Object>();
            params.put("versionOf.id", versionOfId);
            params.put("id", versionOfId);

            entities = loadEntity(sessionId, "wf$Attachment", versionOfId, fields);
            addEntitiesInRes(entities, result, formatter);
        }
        return result;
    }

    /**
     * Each map holds id plus every returned field converted by ValueUtils. A null value becomes an
     * empty string, and a Date is printed as day.month.year hours:minutes by the shared formatter.
     * A null list adds nothing.
     */
    private void addEntitiesInRes(List<EntityType> entities, List<Map<String, String>> result, SimpleDateFormat formatter) {
        if (entities != null) {
            for (EntityType entityType : entities) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", entityType.getId());
                for (FieldType fs : entityType.getFields().getField()) {
                    Object value = ValueUtils.createValue(fs.getType(), fs.getValue());
                    if (value == null) {
                        value = "";
                    }
                    String valueStr;
                    if (value instanceof Date) {
                        valueStr = formatter.format((Date) value);
                    } else {
                        valueStr = value.toString();
                    }
                    map.put(fs.getName(), valueStr);
                }
                result.add(map);
            }
        }
    }

    /**
     * Метод необходим для получения штрих-кода документа
     *
     * @param attachmentId id файла
     * @param cardId       id карточки
     * @return byte массив с баркодом
     */
    public synchronized byte[] getBarcode(String attachmentId, String cardId) throws IOException {
        login();
        try {
            return getBarcode(sessionId, "wf$Card", attachmentId, cardId);
        } catch (Exception ex) {
            throw new RuntimeException("getBarcode.error", ex);
        } finally {
            logout();
        }
    }

    /**
     * Returns null for an empty barcode or for any failure, which is logged rather than thrown, so
     * the public wrapper never receives an error from here.
     */
    protected synchronized byte[] getBarcode(String sessionId, String entityName, String attachmentId, String cardId) {
        try {
            GetBarcodeRequest request = objectFactory.createGetBarcodeRequest();
            request.setSessionId(sessionId);
            request.setEntityName(entityName);
            request.setEntityId(attachmentId);
            request.setCardId(cardId);
            getWebServiceTemplate().setDefaultUri(serviceUrl);
            byte[] result = ((GetBarcodeResponse) getWebServiceTemplate().marshalSendAndReceive(request)).getBarcode();
            if (result == null || result.length == 0) {
                return null;
            }
            return result;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Метод необходим для проверки что таск выполнен
     *
     * @return true-если таск выполнен
     */
    public synchronized boolean isTaskFinished(String attachmentId, String cardId) throws IOException {
        login();
        try {
            return isTaskFinished(sessionId, "tm$Task", cardId, attachmentId);
        } catch (Exception ex) {
            throw new RuntimeException("isTaskFinished.error", ex);
        } finally {
            logout();
        }
    }

    /**
     * Any failure is logged and reported as false, which looks the same as an unfinished task.
     */
    protected synchronized boolean isTaskFinished(String sessionId, String entityName, String cardId, String attachmentId) {
        try {
            IsTaskFinishedRequest request = objectFactory.createIsTaskFinishedRequest();
            request.setSessionId(sessionId);
            request.setEntityName(entityName);
            request.setFileId(attachmentId);
            request.setCardId(cardId);
            getWebServiceTemplate().setDefaultUri(serviceUrl);
            boolean result = ((IsTaskFinishedResponse) getWebServiceTemplate().marshalSendAndReceive(request)).isIsFinished();

            return BooleanUtils.isTrue(result);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Does not log in; the caller supplies the session. Applies the same -portal rewrite as
     * loadListEntity and leaves the template pointing at that URL. Returns true only for a reply
     * of true, ignoring case, and false on any failure.
     */
    public synchronized boolean createOfficeActionsStatus(String sessionId, String actionName, String statusName,
                                                          String statusValue, String serviceUrl) {
        try {
            String url = StringUtils.isEmpty(serviceUrl) ? this.serviceUrl : serviceUrl;
            if (!url.contains("-portal")) {
                url = url.substring(0, url.lastIndexOf("/")) + "-portal/" + config.getWsName();
            }

            OfficeActionsRequest request = objectFactory.createOfficeActionsRequest();
            request.setSessionId(sessionId);
            request.setActionName(actionName);
            request.setStatusName(statusName);
            request.setStatusValue(statusValue);
            getWebServiceTemplate().setDefaultUri(url);
            String result = (String) ((JAXBElement<?>) getWebServiceTemplate()
                    .marshalSendAndReceive(request)).getValue();

            return BooleanUtils.isTrue(Boolean.valueOf(result));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return false;
        }
    }


    /**
     * Метод необходим для получения списка тасков заданной сущности
     *
     * @param entityName имя сущности(тасков)
     * @param params     параметры запроса
     * @param fields     поля возвращаемого объекта
     * @return список сущностей
     */
    public synchronized List<EntityType> loadListTasks(String entityName, Map<String, Object> params, List<String> fields) throws IOException {
        // Uses the current session without logging in; with no open session the request carries a
        // null id.
        return loadListEntity(sessionId, entityName, params, fields);
    }

    /**
     * Like loadListTasks, reuses the current session instead of opening one.
     */
    public synchronized List<NotificationType> getInfo() throws IOException {
        return getInfo(sessionId);
    }

    /**
     * Posts subject and body, each only when non-empty, plus the given entries to /wseuc in
     * insertion order; a map key named subject or body overrides them. It then closes the session
     * and opens the browser on createCardFromEmail, with the server's reply as params. The logout
     * in finally then does nothing. Errors are only logged.
     */
    public synchronized void createCardFromEmail(String entityName, String actionId, String subject, String body, Map<String, Object> map) {
        login();
        try {
            String postURL = config.getUrlForPortalString()+ "/wseuc?s=" + sessionId;
            Map<String, Object> postParameters = new LinkedHashMap<>();
            if (StringUtils.isNotEmpty(subject)) {
                postParameters.put("subject", subject);
            }
            if (StringUtils.isNotEmpty(body)) {
                postParameters.put("body", body);
            }
            Set<String> keys = map.keySet();
            for (String key : keys) {
                postParameters.put(key, map.get(key));
            }

            WebHelper webHelper = new WebHelper(config);

            final String answer = webHelper.multipartFormDataPost(postURL, postParameters, getHttpClient());
            logout();
            final String url = config.getUrl() + "/open?screen=createCardFromEmail&params=" + answer + ",entityName:" + entityName + ",actionId:" + actionId;
            openUrl(url);
            log.info("Card from email created");

        } catch (FileNotFoundException e) {
            log.error(e.getMessage(), e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        } finally {
            logout();
        }

    }
    /**
     * Opens its own session. A failing request propagates after the session is closed, and a null
     * card list from the reply is returned as it is.
     */
    public synchronized List<AllowCardType> getAllowCardTypesRequest() {        
        List<AllowCardType> cardTypes = new ArrayList<AllowCardType>();
        login();
        try {
            GetAllowCardTypesRequest request = objectFactory.createGetAllowCardTypesRequest();
            request.setSessionId(sessionId);            
            getWebServiceTemplate().setDefaultUri(serviceUrl);
            cardTypes =  ((GetAllowCardTypesResponse) getWebServiceTemplate().marshalSendAndReceive(request)).getCardType();

        } finally {
            logout();
        }
        return cardTypes;
    }
    
    /**
     * Returns the server's success flag; a failure propagates after the session is closed.
     */
    public synchronized boolean removeCardInfoRequest(String cardInfoId) {
        boolean isSuccess = true;
        login();
        try {
            RemoveCardInfoRequest request = objectFactory.createRemoveCardInfoRequest();
            request.setSessionId(sessionId);
            request.setCardInfoId(cardInfoId);
            getWebServiceTemplate().setDefaultUri(serviceUrl);
            isSuccess = ((RemoveCardInfoResponse) getWebServiceTemplate().marshalSendAndReceive(request)).isIsSuccess();

        } finally {
            logout();
        }
        return isSuccess;
    }

    /**
     * Removes Transfer-Encoding and Content-Length from requests that carry a body. It is added
     * with addInterceptorFirst, so it runs before HttpClient's own content interceptor, which sets
     * these headers itself and refuses a request that already has either one.
     */
    private static class RemoveSoapHeadersInterceptor implements
            HttpRequestInterceptor {

        @Override
        public void process(HttpRequest request, HttpContext context)
                throws HttpException, IOException {
            if (request instanceof HttpEntityEnclosingRequest) {
                if (request.containsHeader("Transfer-Encoding")) {
                    request.removeHeaders("Transfer-Encoding");
                }
                if (request.containsHeader("Content-Length")) {
                    request.removeHeaders("Content-Length");
                }
            }

        }
    }

    public static String getSessionId() {
        return sessionId;
    }
    
    /**
     * Rereads the main server config: number 1 from the XML file, or registry slot 0 on Windows
     * when the file is missing, else a fresh config numbered 1. If an equal config is already
     * listed, its last-connect time is carried over. The old entry is removed, the new one is
     * appended and becomes active, which resets server state if its URL differs. The reminder
     * settings are then reread, file first.
     */
    public void updateMainConfig() {
        Config mainConfig = null;
        try {
            if (new File(ConfigWorker.USERS_CONF_PATH).exists()) {
                for (Config config : ConfigWorker.readFromXml()) {
                    if (config.getNumberConfig() == 1) {
                        mainConfig = config;
                        break;
                    }
                }
            } else if (OSValidator.isWindows()) {
                mainConfig = RegistryHelper.loadConfigFromRegistryByNum(0);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        if (mainConfig == null) {
            mainConfig = new Config();
            mainConfig.setNumberConfig(1);
        }
        if (getConfigs() != null && getConfigs().contains(mainConfig)) {
            mainConfig.setTimeLastConnect(getConfigs().get(getConfigs().indexOf(mainConfig)).getTimeLastConnect());
        }
        getConfigs().remove(mainConfig);
        getConfigs().add(mainConfig);
        setConfig(mainConfig);
        
        ReminderConfig reminderConfig = null;        
        try {
            if (new File(ConfigWorker.ASSISTANT_CONF_PATH).exists()) {                
                reminderConfig = ConfigWorker.readReminderConfigFromXml();
            } else if (OSValidator.isWindows()) {
                reminderConfig = RegistryHelper.loadReminderConfigFromRegister();
            }            
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        if (reminderConfig == null) {
            reminderConfig = new ReminderConfig();
        }
        checkNumberAndSetAssistantConfig(reminderConfig);
    }

    /**
     * Writes the settings to XML and, on Windows, also to the registry; write errors are logged,
     * not thrown.
     */
    public void saveAssistantConfig() {
        try {
            ConfigWorker.saveReminderConfigToXml(assistantConfig);
            if (OSValidator.isWindows()) {
                RegistryHelper.writeReminderConfigToRegistry(assistantConfig);
            }
        } catch (JAXBException ex) {
            log.error(ex.getMessage(), ex);
        } catch (FileNotFoundException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Linear search by exact server URL; returns null when no entry matches.
     */
    public ServerInfo getServerInfoByUrl(String url) {
        for (ServerInfo serverInfo: serverInfoList) {
            if (StringUtils.equals(serverInfo.getServerUrl(), url)){
                return serverInfo;
            }
        }
        return null;
    }

    public List<ServerInfo> getServerInfoList() {
        return serverInfoList;
    }

    public void setServerInfoList(List<ServerInfo> serverInfoList) {
        this.serverInfoList = serverInfoList;
    }
    
    /**
     * Opens its own session, returns null after logging any request failure, and closes the
     * session in either case.
     */
    public synchronized String getAttachmentName(String attachmentId) {
        login();
        try {
            GetAttachmentNameRequest request = objectFactory.createGetAttachmentNameRequest();
            request.setSessionId(sessionId);            
            request.setAttachmentId(attachmentId);            
            getWebServiceTemplate().setDefaultUri(serviceUrl);            
            return ((GetAttachmentNameResponse) getWebServiceTemplate().marshalSendAndReceive(request)).getAttachmentName();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        } finally {
            logout();
        }
    }    
}
