/*
 * Implements HttpClient's TrustStrategy by answering false for every chain, which leaves
 * certificate validation to the configured trust manager.
 */
package org.apache.commons.http.conn.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class TrustAllStrategy implements TrustStrategy {
	
	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		return false;
	}

}
