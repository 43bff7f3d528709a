/*
 * Stand-in for the CryptoPro JCP security provider ("JCP"). Only the GOST hash algorithms that the
 * callers ask for by name (thesis.cryptopro.global.cryptopro.HashAlgorithm) are offered; the
 * digests are computed by BouncyCastle. Installed like the real one: by name in java.security
 * (security.provider.N=JCP, found through META-INF/services), or by Security.addProvider.
 */
package ru.CryptoPro.JCP;

import java.security.Provider;

public final class JCP extends Provider {

    public static final String PROVIDER_NAME = "JCP";

    private static final String BC_GOST3411 = "org.bouncycastle.jcajce.provider.digest.GOST3411";

    public JCP() {
        super(PROVIDER_NAME, "1.0", "GOST R 34.11 digests (BouncyCastle)");
        put("MessageDigest.GOST3411", BC_GOST3411 + "$Digest");
        put("Alg.Alias.MessageDigest.1.2.643.2.2.9", "GOST3411");
        put("MessageDigest.GOST3411_2012_256", BC_GOST3411 + "$Digest2012_256");
        put("Alg.Alias.MessageDigest.1.2.643.7.1.1.2.2", "GOST3411_2012_256");
        put("MessageDigest.GOST3411_2012_512", BC_GOST3411 + "$Digest2012_512");
        put("Alg.Alias.MessageDigest.1.2.643.7.1.1.2.3", "GOST3411_2012_512");
    }
}
