/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

/** Hashes by a JDK message digest, as lower-case hex. */
public abstract class DigestEncryptionModule implements EncryptionModule {

    protected abstract String getAlgorithm();

    protected String digest(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance(getAlgorithm());
            return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getPlainHash(String content) {
        return digest(content);
    }

    @Override
    public String getPasswordHash(UUID userId, String password) {
        return getHash(getPlainHash(password), userId.toString());
    }
}
