/*
 * Chooses the HTTP transport for each Spring-WS request from the current client configuration.
 * With Windows login it uses the JDK URL connection sender, setting a JVM-wide SSL socket factory
 * for https URLs and a shared cookie handler. Otherwise it uses the inherited HttpClient path,
 * passing the URI through addAnonimParametrToUrl when neither a domain nor a domain separator in
 * the login is present.
 */
package com.telsaria.thesis.reminder.ws.common;

import com.telsaria.thesis.reminder.ws.ReminderWSClient;
import com.telsaria.thesis.reminder.ws.helpers.WebHelper;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;
import org.springframework.ws.transport.http.HttpUrlConnectionMessageSender;

public class ReminderHttpMessageSender extends HttpComponentsMessageSender implements InitializingBean, DisposableBean {
	private static Logger log = Logger.getLogger(ReminderHttpMessageSender.class);

	/**
	 * Static, so every instance installs the same handler; the null store argument makes
	 * CookieManager use its default in-memory store.
	 */
	private static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	@Override
	public WebServiceConnection createConnection(URI uri) throws IOException {
		WebServiceConnection connection;
		ReminderWSClient reminderWSClient = null;

		try {
			reminderWSClient = ReminderWSClient.getInstance();
		} catch (MalformedURLException e) {
			log.error(e.getMessage(), e);
			// MalformedURLException is already an IOException and is rethrown as is, while
			// URISyntaxException must be wrapped to fit the method's throws clause.
			throw e;
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
			throw new IOException(e);
		}

		if (reminderWSClient.getConfig().isUseWindowsLogin()) {
			if (reminderWSClient.getConfig().getUrlString().startsWith("https")) {
				// Replaces the default factory for every HttpsURLConnection in the JVM, and does
				// so on each call.
				HttpsURLConnection.setDefaultSSLSocketFactory(WebHelper.getSSLContext()
						.getSocketFactory());
			}
			// Installs one shared process-wide cookie handler that accepts all cookies, before the
			// connection object is created, so session cookies carry over between requests.
			if (CookieHandler.getDefault() != cookieManager) {
				CookieHandler.setDefault(cookieManager);
			}
			HttpUrlConnectionMessageSender urlConnectionSender = new HttpUrlConnectionMessageSender();
			connection = urlConnectionSender.createConnection(uri);
		} else {
			if (StringUtils.containsAny(reminderWSClient.getConfig().getLogin(),
					WebHelper.DOMAIN_SEPARATORS) || StringUtils.isNotEmpty(reminderWSClient.getConfig().getDomain())) {
				// A login containing a separator or a set domain keeps the URI unchanged.
				connection = super.createConnection(uri);
			} else {
				uri = URI.create(WebHelper.addAnonimParametrToUrl(uri.toString()));
				connection = super.createConnection(uri);
			}
		}
		return connection;
	}

	@Override
	public void destroy() throws Exception {
		HttpClient httpClient = getHttpClient();
		// Shutting down the connection manager closes the HttpClient's pooled connections when the
		// bean is destroyed.
		httpClient.getConnectionManager().shutdown();
	}
}
