/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.encryption;

import org.springframework.stereotype.Component;

/** The legacy method: an unsalted MD5, so the stored hash is the plain hash of the password. */
@Component(Md5EncryptionModule.NAME)
public class Md5EncryptionModule extends DigestEncryptionModule {

    public static final String NAME = "cuba_Md5EncryptionModule";

    @Override
    protected String getAlgorithm() {
        return "MD5";
    }

    @Override
    public String getHashMethod() {
        return "md5";
    }

    @Override
    public String getHash(String content, String salt) {
        return digest(content);
    }

    @Override
    public String getPasswordHash(java.util.UUID userId, String password) {
        return getPlainHash(password);
    }
}
