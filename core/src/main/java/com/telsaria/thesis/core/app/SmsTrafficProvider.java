/*
 * Sends SMS messages, checks delivery status and reads the account balance through an HTTP gateway
 * that answers in XML. Each public operation reloads settings through getConfigs and builds a
 * windows-1251 URL-encoded form or query string. It passes that string to one of three parse
 * methods, which make the request through httpRequest and read the reply DOM. Those methods raise
 * TransientSmsException for gateway code 1000, I/O failures and missing or empty elements, and
 * FatalSmsException for other codes or malformed XML. A TransientSmsException from the primary URL
 * causes one retry against the alternative URL when the configuration enables it.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.RemoteException;
import com.telsaria.thesis.core.config.SmsTrafficConfig;
import com.telsaria.workflow.core.app.SmsProvider;
import com.telsaria.workflow.core.app.SmsSenderConfig;
import com.telsaria.workflow.core.exception.FatalSmsException;
import com.telsaria.workflow.core.exception.SmsException;
import com.telsaria.workflow.core.exception.TransientSmsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds no instance state, and every public call reads configuration afresh, so a changed setting
 * takes effect on the next send, status check or balance request.
 */
public class SmsTrafficProvider implements SmsProvider {

    private static Log log = LogFactory.getLog(SmsTrafficProvider.class);
    /**
     * Keys into the map built by getConfigs. The String field URL and the imported java.net.URL
     * type share a name, and Java tells them apart by context, as in httpRequest.
     */
    private static String URL = "url";
    private static String URL_ALTERNATIVE = "url_alternative";
    private static String USE_ALTERNATIVE_SERVER = "useAlternativeServer";
    /**
     * Millisecond values kept as strings because httpRequest passes them to System.setProperty.
     */
    private static String connectTimeout = "5000";
    private static String readTimeout = "5000";
    private static boolean bSslCertificateCheckEnabled = true;

    /**
     * Matches the basic Cyrillic letters А–Я and а–я. Ё and ё lie outside those contiguous ranges,
     * so they are tested separately. Latin letters, digits and other characters give false.
     */
    public static boolean isAsciiAlphaCyr(char ch) {
        return (ch >= 'А' && ch <= 'Я') || (ch >= 'а' && ch <= 'я') || ch == 'Ё' || ch == 'ё';
    }

    /**
     * Returns true as soon as one Cyrillic letter is found, so "Hello мир" yields true. An empty
     * string yields false, and null throws NullPointerException from toCharArray.
     */
    public static boolean isAsciiStringCyr(String str) {
        for (char ch : str.toCharArray()) {
            if (isAsciiAlphaCyr(ch)) return true;
        }
        return false;
    }

    /**
     * Builds new maps on every call, so the message and phones that sendSms adds to params never
     * carry over to another request. The params sub-map holds the gateway form fields, and the
     * top-level keys hold the two endpoints and the failover switch.
     */
    protected Map<String, Object> getConfigs() {
        try {
            Configuration configuration = AppBeans.get(Configuration.class);
            SmsTrafficConfig stc = configuration.getConfig(SmsTrafficConfig.class);
            SmsSenderConfig ssc = configuration.getConfig(SmsSenderConfig.class);

            Map<String, Object> map = new HashMap<>();
            Map<String, Object> params = new HashMap<>();

            map.put(URL, stc.getUrl());
            map.put(USE_ALTERNATIVE_SERVER, stc.getUseAlternativeServer());
            map.put(URL_ALTERNATIVE, stc.getUrlAlternative());
            params.put("login", stc.getLogin());
            params.put("password", stc.getPassword());
            params.put("originator", stc.getOriginator());
            params.put("max_parts", ssc.getSmsMaxParts());
            params.put("want_sms_ids", stc.getWantSmsIds());
            params.put("autotruncate", 1);

            map.put("params", params);

            return map;
        } catch (Exception e) {
            // Any failure while reading configuration, such as the bean lookup throwing, is logged
            // and replaced by defaults with empty URLs and failover enabled. With these defaults
            // getBalance returns an empty string, and the other operations fail when new URL
            // rejects the empty string.
            log.warn("Unable to get config, using defaults", e);
            Map<String, Object> map = new HashMap<>();

            map.put(URL, "");
            map.put(USE_ALTERNATIVE_SERVER, true);
            map.put(URL_ALTERNATIVE, "");
            Map<String, Object> params = new HashMap<>();
            params.put("login", "");
            params.put("password", "");
            params.put("originator", "THESIS");
            params.put("max_parts", 1);
            params.put("want_sms_ids", 1);
            params.put("autotruncate", 1);

            map.put("params", params);

            return map;
        }
    }

    /**
     * Sends one message as a POST form and returns the gateway's sms_id, or null when the reply
     * has none. Only TransientSmsException triggers the retry on the alternative URL. A
     * FatalSmsException from the primary, or any exception from the alternative, reaches the
     * caller.
     */
    public String sendSms(String phone, String message) throws SmsException {
        Map<String, Object> config = getConfigs();
        String url = (String) config.get(URL);
        boolean useAlternativeServer = (boolean) config.get(USE_ALTERNATIVE_SERVER);
        String urlAlternative = (String) config.get(URL_ALTERNATIVE);
        Map<String, Object> params = (Map<String, Object>) config.get("params");

        // These keys go into the fresh params map, so they join login, password and the other
        // configured fields in one form body.
        params.put("message", message);
        params.put("phones", phone);
        // rus=1 is sent only when the text contains a Cyrillic letter: "Привет" adds it and
        // "Hello" does not. A null message throws NullPointerException here.
        if (isAsciiStringCyr(message)) {
            params.put("rus", 1);
        }
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        // HashMap gives no fixed order, so the body may read login=u&phones=123&max_parts=1 or any
        // other order. The isFirst flag puts '&' only between pairs. String values are URL-encoded
        // in windows-1251, and other values, such as the integer 1, are appended through toString.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (isFirst)
                isFirst = false;
            else
                sb.append("&");
            sb.append(entry.getKey()).append("=");
            if (entry.getValue() instanceof String) {
                try {
                    sb.append(URLEncoder.encode((String) entry.getValue(), "windows-1251"));
                } catch (UnsupportedEncodingException e) {
                    // If the JVM lacks windows-1251, the raw value is appended unencoded.
                    sb.append(entry.getValue());
                }
            } else sb.append(entry.getValue());
        }
        try {
            return postAndParseXmlOfSend(url, sb.toString());
        } catch (TransientSmsException e) {
            //Если главный сервис не доступен, переключаемся на альтернативный при условии поддержки альтернативного сервиса
            if (useAlternativeServer) {
                // The same body is resent once, and its result or exception is final with no
                // further retry.
                return postAndParseXmlOfSend(urlAlternative, sb.toString());
            } else
                throw e;
        }
    }

    /**
     * Queries delivery status with a GET, appending the fields to the URL as a query string, and
     * returns the text of the reply's status element. smsId goes into the query unencoded.
     */
    public String checkStatus(String smsId) throws SmsException {
        Map<String, Object> config = getConfigs();
        String url = (String) config.get(URL);
        boolean useAlternativeServer = (boolean) config.get(USE_ALTERNATIVE_SERVER);
        String urlAlternative = (String) config.get(URL_ALTERNATIVE);
        Map<String, Object> params = (Map<String, Object>) config.get("params");

        StringBuilder sb = new StringBuilder();
        // As in sendSms, login and password are URL-encoded in windows-1251.
        sb.append("login=").append(encodeValue(params.get("login"))).
                append("&password=").append(encodeValue(params.get("password"))).
                append("&operation=").append("status").
                append("&sms_id=").append(smsId);
        try {
            return getAndParseXmlOfCheck(url, sb.toString());
        } catch (TransientSmsException e) {
            //Если главный сервис не доступен, переключаемся на альтернативный при условии поддержки альтернативного сервиса
            if (useAlternativeServer) {
                return getAndParseXmlOfCheck(urlAlternative, sb.toString());
            } else
                throw e;
        }
    }

    /**
     * Reads the account balance with a POST and returns the text of the reply's account element,
     * using the same failover rule as sendSms.
     */
    public String getBalance() throws SmsException {
        Map<String, Object> config = getConfigs();
        String url = (String) config.get(URL);
        boolean useAlternativeServer = (boolean) config.get(USE_ALTERNATIVE_SERVER);
        String urlAlternative = (String) config.get(URL_ALTERNATIVE);
        Map<String, Object> params = (Map<String, Object>) config.get("params");

        StringBuilder sb = new StringBuilder();
        sb.append("login=").append(encodeValue(params.get("login"))).
                append("&password=").append(encodeValue(params.get("password"))).
                append("&operation=").append("account");
        // The blank check covers only the primary URL and runs before any request. A blank
        // primary, as in the getConfigs defaults, therefore returns an empty string even when an
        // alternative URL is set.
        if (StringUtils.isBlank(url)) return "";

        try {
            return postAndParseXmlOfBalance(url, sb.toString());
        } catch (TransientSmsException e) {
            //Если главный сервис не доступен, переключаемся на альтернативный при условии поддержки альтернативного сервиса
            if (useAlternativeServer) {
                return postAndParseXmlOfBalance(urlAlternative, sb.toString());
            } else
                throw e;
        }
    }

    /**
     * String.valueOf turns null into the text "null", so a missing login is sent as login=null. On
     * UnsupportedEncodingException the value is returned unencoded, as in sendSms.
     */
    private static String encodeValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "windows-1251");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Swallows close errors so they neither replace the parsed document nor hide an exception
     * already thrown by parse.
     */
    private static void closeQuietly(InputStream is) {
        try {
            is.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * POSTs the form, parses the XML reply and returns the text of the first account element.
     * Without that element the reply is read as an error: result and code must exist and
     * description must have text. Code 1000 maps to TransientSmsException, and any other numeric
     * code becomes a FatalSmsException that carries that number.
     */
    private static String postAndParseXmlOfBalance(String scriptUrl, String params) throws SmsException {
        try {
            InputStream is = post(scriptUrl, params);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            disableXmlExternalEntityProcessing(factory);
            DocumentBuilder parser = factory.newDocumentBuilder();
            Document document;
            try {
                document = parser.parse(is);
            } finally {
                closeQuietly(is);
            }

            // getElementsByTagName searches the whole document, so the first account element is
            // used wherever it is nested, and item(0) is null when there is none.
            Node statusNode = document.getElementsByTagName("account").item(0);
            if (statusNode == null) {
                Node resultNode = document.getElementsByTagName("result").item(0);
                if (resultNode == null) throw new TransientSmsException(500, "result not found");

                // A code text such as "2005" becomes FatalSmsException(2005, description). A
                // non-numeric code makes Integer.valueOf throw NumberFormatException, which none
                // of the catch clauses handle.
                Node codeNode = document.getElementsByTagName("code").item(0);
                if (codeNode == null) throw new TransientSmsException(500, "code not found");
                // A missing description element, or one without text, makes this chain throw
                // NullPointerException, which the handler below reports as TransientSmsException
                // with code 500.
                String description = document.getElementsByTagName("description").item(0).getFirstChild().getNodeValue();

                // Проверяем код ошибки
                if (codeNode.getFirstChild().getNodeValue().equals("1000"))
                    throw new TransientSmsException(1000, description);
                else
                    throw new FatalSmsException(Integer.valueOf(codeNode.getFirstChild().getNodeValue()), description);
            } else return statusNode.getFirstChild().getNodeValue();

        } catch (SAXException e) {
            // Unparseable XML counts as permanent, so the public callers do not try the
            // alternative URL.
            throw new FatalSmsException(500, "SAXException: " + e.getMessage());
        } catch (IOException e) {
            // Network failures count as transient and lead to the alternative URL when failover is
            // enabled. These include an HTTP error status, which makes getInputStream throw.
            throw new TransientSmsException(500, "IOException: " + e.getMessage());
        } catch (FactoryConfigurationError e) {
            throw new FatalSmsException(500, "FactoryConfigurationError: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new FatalSmsException(500, "ParserConfigurationException: " + e.getMessage());
        } catch (NullPointerException e) {
            // Catches the NullPointerException raised by node chains when an element has no text
            // child, so an incomplete reply is treated as transient.
            throw new TransientSmsException(500, "NullPointerException: " + e.getMessage());
        }
    }

    /**
     * Follows the same flow as postAndParseXmlOfBalance, but sends a GET to scriptUrl?params and
     * reads the first status element instead of account.
     */
    private static String getAndParseXmlOfCheck(String scriptUrl, String params) throws SmsException {
        try {
            InputStream is = get(scriptUrl + "?" + params);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            disableXmlExternalEntityProcessing(factory);
            DocumentBuilder parser = factory.newDocumentBuilder();
            Document document;
            try {
                document = parser.parse(is);
            } finally {
                closeQuietly(is);
            }

            Node statusNode = document.getElementsByTagName("status").item(0);
            if (statusNode == null) {
                Node resultNode = document.getElementsByTagName("result").item(0);
                if (resultNode == null) throw new TransientSmsException(500, "result not found");

                Node codeNode = document.getElementsByTagName("code").item(0);
                if (codeNode == null) throw new TransientSmsException(500, "code not found");
                String description = document.getElementsByTagName("description").item(0).getFirstChild().getNodeValue();

                // Проверяем код ошибки
                if (codeNode.getFirstChild().getNodeValue().equals("1000"))
                    throw new TransientSmsException(1000, description);
                else
                    throw new FatalSmsException(Integer.valueOf(codeNode.getFirstChild().getNodeValue()), description);
            } else return statusNode.getFirstChild().getNodeValue();

        } catch (SAXException e) {
            throw new FatalSmsException(500, "SAXException: " + e.getMessage());
        } catch (IOException e) {
            throw new TransientSmsException(500, "IOException: " + e.getMessage());
        } catch (FactoryConfigurationError e) {
            throw new FatalSmsException(500, "FactoryConfigurationError: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new FatalSmsException(500, "ParserConfigurationException: " + e.getMessage());
        } catch (NullPointerException e) {
            throw new TransientSmsException(500, "NullPointerException: " + e.getMessage());
        }
    }

    /**
     * POSTs the send form and checks the first result element. If its text is OK, the text of the
     * first sms_id element is returned, or null when that element is absent. Any other text is
     * read as an error reply, where code 1000 is transient and other codes are fatal.
     */
    private static String postAndParseXmlOfSend(String scriptUrl, String params) throws SmsException {
        try {
            InputStream is = post(scriptUrl, params);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            disableXmlExternalEntityProcessing(factory);
            DocumentBuilder parser = factory.newDocumentBuilder();
            Document document;
            try {
                document = parser.parse(is);
            } finally {
                closeQuietly(is);
            }

            //Проверяем результат об успешности отсылки
            Node resultNode = document.getElementsByTagName("result").item(0);
            // A reply with no result element is transient, so sendSms retries it on the
            // alternative URL when failover is enabled.
            if (resultNode == null) throw new TransientSmsException(500, "result not found");

            // An empty result element has no first child, so this throws NullPointerException,
            // which is reported as a transient 500.
            if (!resultNode.getFirstChild().getNodeValue().equals("OK")) {
                Node codeNode = document.getElementsByTagName("code").item(0);
                if (codeNode == null) throw new TransientSmsException(500, "code not found");
                String description = document.getElementsByTagName("description").item(0).getFirstChild().getNodeValue();

                // Проверяем код ошибки
                if (codeNode.getFirstChild().getNodeValue().equals("1000"))
                    throw new TransientSmsException(1000, description);
                else
                    throw new FatalSmsException(Integer.valueOf(codeNode.getFirstChild().getNodeValue()), description);
            } else {
                Node smsIdNode = document.getElementsByTagName("sms_id").item(0);
                return smsIdNode == null ? null : smsIdNode.getFirstChild().getNodeValue();
            }

        } catch (SAXException e) {
            throw new FatalSmsException(500, "SAXException: " + e.getMessage());
        } catch (IOException e) {
            throw new TransientSmsException(500, "IOException: " + e.getMessage());
        } catch (FactoryConfigurationError e) {
            throw new FatalSmsException(500, "FactoryConfigurationError: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new FatalSmsException(500, "ParserConfigurationException: " + e.getMessage());
        } catch (NullPointerException e) {
            throw new TransientSmsException(500, "NullPointerException: " + e.getMessage());
        }
    }

    /**
     * Disables XML External Entity Processing
     */
    private static void disableXmlExternalEntityProcessing(DocumentBuilderFactory factory) {
        // Secure processing limits entity expansion and other resource usage
        try {
            // Each setting sits in its own try block, so a parser that rejects one feature or
            // attribute still receives the rest. Rejections are silently ignored.
            factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        } catch (Exception ignored) {
        }
        // Deny access to external DTDs and stylesheets
        try {
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (Exception ignored) {
        }
        try {
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        } catch (Exception ignored) {
        }
        // Do not resolve external entities on parsers that ignore the attributes above
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignored) {
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
    }

    private static InputStream get(String scriptUrl) throws IOException {
        // The null body makes httpRequest skip the output block, so the request is only sent when
        // getInputStream is called.
        return httpRequest("GET", scriptUrl, null);
    }

    private static InputStream post(String scriptUrl, String postParams) throws IOException {
        return httpRequest("POST", scriptUrl, postParams);
    }

    /**
     * Opens the connection, writes the body for POST and returns the response stream, which each
     * parse method closes through closeQuietly. The Connection: Close header asks the server not
     * to keep the connection alive.
     */
    private static InputStream httpRequest(String method, String scriptUrl, String postParams) throws IOException {
        HttpURLConnection connection = null;

        // Timeouts are given as millisecond strings through JVM-wide system properties rather than
        // on the connection object.
        System.setProperty("sun.net.client.defaultConnectTimeout", connectTimeout); // таймаут
        System.setProperty("sun.net.client.defaultReadTimeout", readTimeout);

        try {
            URL url = new URL(scriptUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Connection", "Close");

            if (method.equals("POST")) {
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                // getOutputStream throws ProtocolException unless doOutput is set first.
                connection.setDoOutput(true);

                connection.setRequestProperty("Content-Length", "" +
                        (postParams != null ? postParams.length() : ""));
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(postParams);
                writer.flush();
                // Closing the writer completes the body before getInputStream reads the response.
                writer.close();
            }
        } catch (MalformedURLException e) {
            // Malformed URLs, such as the empty string from the getConfigs defaults, are logged
            // with their stack trace and rethrown wrapped in RemoteException.
            log.error("MalformedURLException: " + ExceptionUtils.getStackTrace(e));
            throw new RemoteException(e);
        } catch (ProtocolException e) {
            log.error("ProtocolException: " + ExceptionUtils.getStackTrace(e));
            throw new RemoteException(e);
        }
        // For GET, the request goes out here, and an HTTP error status makes this call throw
        // IOException.
        return connection.getInputStream();
    }

    private static void disableSslHostVerification() {
        HostnameVerifier hv = new HostnameVerifier() {
            public boolean verify(String urlHostName, SSLSession session) {
                return (urlHostName != null);
            }
        };

        HttpsURLConnection.setDefaultHostnameVerifier(hv);
    }

    private static void trustAllHttpsCertificates() {
        TrustManager[] trustAllCerts = new TrustManager[1];
        TrustManager tm = new naiveTrustManager();
        trustAllCerts[0] = tm;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            log.error("NoSuchAlgorithmException: " + ExceptionUtils.getStackTrace(e));
            throw new RemoteException(e);
        } catch (KeyManagementException e) {
            log.error("KeyManagementException: " + ExceptionUtils.getStackTrace(e));
            throw new RemoteException(e);
        }
    }

    public static class naiveTrustManager implements TrustManager, X509TrustManager {
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public boolean isServerTrusted(X509Certificate[] certs) {
            return true;
        }

        public boolean isClientTrusted(X509Certificate[] certs) {
            return true;
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            if (certs != null && certs.length >= Integer.MAX_VALUE) {
                throw new CertificateException();
            }
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            if (certs != null && certs.length >= Integer.MAX_VALUE) {
                throw new CertificateException();
            }
        }
    }
}
