/*
 * Lists the possible results of a connection attempt to the LDI service: one OK value and seven
 * error kinds, each carrying a fixed string key.
 */
package com.telsaria.thesis.core.legaldocintegration;

public enum ConnectionToLdiServiceResult {

    OK("ConnectionToLdiServiceResult.OK"),
    INCORRECT_CREDENTIALS_ERROR("ConnectionToLdiServiceResult.incorrectCredentials"),
    CONNECTION_PROBLEM_ERROR("ConnectionToLdiServiceResult.connectionProblem"),
    UNSUPPORTED_CRYPTOGRAPHIC_ALGORITHM_ERROR("ConnectionToLdiServiceResult.unsupportedCryptographicAlgorithm"),
    KEY_ERROR("ConnectionToLdiServiceResult.wrongKey"),
    UNKNOWN_BOX_ID_ERROR("ConnectionToLdiServiceResult.unknownBoxId"),
    ILLEGAL_BOX_ID_FORMAT_ERROR("ConnectionToLdiServiceResult.illegalBoxIdFormat"),
    UNKNOWN_ERROR("ConnectionToLdiServiceResult.unknownError");

    /**
     * Key of the form ConnectionToLdiServiceResult.<suffix>, set once by the constructor and
     * returned as is by getKey.
     */
    private String key;

    ConnectionToLdiServiceResult(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
