/*
 * Enum with two constants, CLIENT and SERVER, naming who initiates a token revocation.
 */
package com.telsaria.thesis.mobile.rest.auth;

public enum TokenRevocationInitiator {
    CLIENT, SERVER
}
