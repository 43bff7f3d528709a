/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.encryption;

import java.util.UUID;

/** A method of hashing user passwords; the method's name is kept with the user (User.passwordEncryption). */
public interface EncryptionModule {

    /** The name of the hash method, e.g. "sha1". */
    String getHashMethod();

    /** The hash of a text with a salt, as stored (a salt-less method ignores the salt). */
    String getHash(String content, String salt);

    /** The hash of a text without salt. */
    String getPlainHash(String content);

    /** The password hash stored for the user of that id: getHash(getPlainHash(password), userId). */
    String getPasswordHash(UUID userId, String password);
}
