/* Stand-in for the framework (cuba global tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;


import java.util.UUID;

/** Administration of users and access groups. */
public interface UserManagementService {

    String NAME = "cuba_UserManagementService";

    /** Whether the plain hash of a password (PasswordEncryption.getPlainHash) is the user's current password. */
    boolean checkPassword(UUID userId, String passwordHash);

    /** Stores a new password hash (PasswordEncryption.getPasswordHash) for the user. */
    void changeUserPassword(UUID userId, String newPasswordHash);
}
