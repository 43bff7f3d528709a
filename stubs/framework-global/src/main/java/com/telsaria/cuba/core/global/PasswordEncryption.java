/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.UUID;

/** Hashes of user passwords, by the module named in "cuba.passwordEncryptionModule". */
public interface PasswordEncryption {

    String NAME = "cuba_PasswordEncryption";

    /** The hash of a password as it is stored for the user of that id. */
    String getPasswordHash(UUID userId, String password);

    /** The plain (unsalted) hash of a text. */
    String getPlainHash(String content);

    /** A new random password (letters and digits). */
    String generateRandomPassword();

    /** Whether the plain password matches the user's stored hash, by the user's own hash method. */
    boolean checkPassword(com.telsaria.cuba.security.entity.User user, String password);

    /** The name of the configured hash method (kept with a user whose password it hashes). */
    String getHashMethod();

    /** The hash of a text with a salt, by the configured method. */
    String getHash(String content, String salt);
}
