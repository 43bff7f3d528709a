/*
 * Returns a new server signature implementation on each call, chosen by the configured name. The
 * CryptoPro and KazakhstanDS variants also require the matching licensing flag.
 */
package com.telsaria.thesis.core.app.signature;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.exception.UnsupportedSignatureException;

/**
 * Chooses the signature implementation from the thesis.signatureSupport property.
 */
public class ServerSignatureSupportFactory {

    public static ServerSignatureSupport getServerSignatureSupport() {
        String s = AppContext.getProperty("thesis.signatureSupport");
        // A missing property falls back to the standard implementation.
        if (s == null || "standard".equals(s)) {
            return new StandardServerSignatureSupport();
        } else if ("CryptoPro".equals(s) && AppBeans.get(LicensingService.class).getCryptoProIntegrationEnabled()) {
            // The licensing check runs only when the name matches, because && short-circuits.
            return new CryptoProServerSignatureSupport();
        } else if ("KazakhstanDS".equals(s) && AppBeans.get(LicensingService.class).getKazakhstanDSIntegrationEnabled()) {
            return new KazakhstanServerSignatureSupport();
        }

        // A known name whose integration is disabled in licensing ends here too, just like an
        // unknown name or a case mismatch such as "cryptopro".
        throw new UnsupportedSignatureException("Unsupported SignatureSupport name");
    }
}
