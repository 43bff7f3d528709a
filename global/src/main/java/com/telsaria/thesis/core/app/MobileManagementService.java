/*
 * Declares a login check for mobile access that returns an Integer; the interface defines four
 * such result codes.
 */
package com.telsaria.thesis.core.app;

public interface MobileManagementService {
    String NAME = "thesis_MobileManagementService";

    Integer LOGIN_ACCESS_DENIED = 0;

    Integer LOGIN_ACCESS_ENABLE = 1;

    Integer LOGIN_NOT_EXISTS = 10;

    Integer MAX_ACTIVE_USER_COUNT_EXCEEDED = 20;

    Integer checkLogin(String login);
}
