/*
 * Declares the JMX contract that EndPointsManager implements, and NAME serves as its managed bean
 * name. Each operation returns readable text, either one result line per endpoint or bean names
 * separated by newlines, and a missing endpoint yields a message instead.
 */
package com.telsaria.thesis.portal.jmx;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(description = "Performs operations on EndPoints")
public interface EndPointsManagerMbean {
    String NAME = "thesis_EndPointsManagerMbean";

    @ManagedOperation(description = "Clears LoginEndPoints 'Blacklist'")
    String clearLoginEndPointsBlackList();

    @ManagedOperation(description = "Clears given LoginEndPoint 'Blacklist'")
    @ManagedOperationParameter(name = "loginEndPointName", description = "name of LoginEndPoint")
    String clearLoginEndPointBlackList(final String loginEndPointName);

    @ManagedOperation(description = "Returns names of registered LoginEndPoints")
    String getLoginEndPointNames();
}
