/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.encryption;

import org.springframework.stereotype.Component;

/** SHA-1 salted with the user's id: the stored hash is sha1(sha1(password) + userId). */
@Component(Sha1EncryptionModule.NAME)
public class Sha1EncryptionModule extends DigestEncryptionModule {

    public static final String NAME = "cuba_Sha1EncryptionModule";

    @Override
    protected String getAlgorithm() {
        return "SHA-1";
    }

    @Override
    public String getHashMethod() {
        return "sha1";
    }

    @Override
    public String getHash(String content, String salt) {
        return digest(content + salt);
    }
}
