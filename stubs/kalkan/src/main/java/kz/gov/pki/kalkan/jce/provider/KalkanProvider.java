/*
 * Stand-in for the Kalkan security provider ("KALKAN"). It offers the algorithms of the
 * BouncyCastle provider (certificate factory, cert stores, signatures, digests) under its own
 * name; the Kazakh national GOST algorithms are not among them.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.Provider;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {

    public static final String PROVIDER_NAME = "KALKAN";

    public KalkanProvider() {
        super(PROVIDER_NAME, "1.0", "Kalkan stand-in (BouncyCastle algorithms)");
        for (Map.Entry<Object, Object> entry : new BouncyCastleProvider().entrySet()) {
            if (!String.valueOf(entry.getKey()).startsWith("Provider.")) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }
}
