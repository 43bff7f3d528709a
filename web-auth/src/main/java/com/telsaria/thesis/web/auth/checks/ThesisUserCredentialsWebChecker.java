package com.telsaria.thesis.web.auth.checks;

import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.global.LoginException;

/**
 * Interface to check the credentials before logging in.
 */
public interface ThesisUserCredentialsWebChecker {

    /**
     * Perform verification, in case of successful completion of it just return without throwing exception
     */
    void check(Credentials credentials) throws LoginException;

}
