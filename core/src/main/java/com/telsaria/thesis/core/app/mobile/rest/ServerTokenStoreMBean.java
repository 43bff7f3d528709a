/*
 * Declares a JMX-managed interface with one operation, which removes every REST API token of the
 * given user login and returns its outcome as a string.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(description = "Manages user REST API tokens")
public interface ServerTokenStoreMBean {

    String NAME = "ts_ServerTokenStoreMBean";

    /**
     * These annotations give the description texts that a JMX console shows for the operation and
     * its userLogin parameter.
     */
    @ManagedOperation(description = "Removes all REST API tokens for the specified user")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "userLogin", description = "user login, for which all tokens will be removed")
    })
    String removeTokensByUserLogin(String userLogin);
}
