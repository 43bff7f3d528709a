package com.telsaria.thesis.web.proxy;

import java.security.Principal;

/**
 * The user a reverse proxy authenticated with Basic authentication: the login (the principal's name)
 * and the password the proxy passed on.
 */
public class ReverseProxyPrincipal implements Principal {

    private final String name;
    private final String pass;

    public ReverseProxyPrincipal(String name, String pass) {
        this.name = name;
        this.pass = pass;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPass() {
        return pass;
    }

    @Override
    public String toString() {
        return name;
    }
}
