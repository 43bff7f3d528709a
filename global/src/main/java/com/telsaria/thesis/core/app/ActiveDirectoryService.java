/*
 * Service contract to query and set, per login name, whether Active Directory is used.
 */
package com.telsaria.thesis.core.app;

public interface ActiveDirectoryService {

    String NAME = "thesis_ActiveDirectoryService";

    boolean isUseActiveDirectory(String loginName);

    void setUseActiveDirectory(String loginName);
}
