/*
 * Supplies the NTLM domain, workstation, username and password for ABBYY connections.
 */
package com.telsaria.thesis.core.abbyy.auth;

public interface AbbyyAuthConfig {

    String getDomain();

    String getWorkstation();

    String getUsername();

    String getPassword();
}
