package com.telsaria.thesis.security.app;

import java.util.Date;
import java.util.UUID;

/**
 * Supports remember-me logins for users.
 */
public interface ThesisAdditionalUserManagementService {
    String NAME = "thesis_AdditionalUserManagementService";

    /**
     * Creates token for Remember me functionality.
     *
     * @param userId         user's id
     * @param expirationDate token expiration date
     * @return token
     */
    String generateRememberMeToken(UUID userId, Date expirationDate);
}
