/*
 * Management interface implemented by Licensing. It adds activationInfo and the current-count
 * getters, which LicensingAPI lacks, and leaves out the feature flags.
 */
package com.telsaria.thesis.core.app;

public interface LicensingMBean {

    String getLicensedTo();

    String getUserLicenses();

    int getUserCount();

    int getMobileUserCount();

    int getEdition();

    String getLicensedUntil();

    String activationInfo();

    String getCurrentUserLicensesCount();

    int getCurrentUserCount();

    int getCurrentMobileUserCount();
}
