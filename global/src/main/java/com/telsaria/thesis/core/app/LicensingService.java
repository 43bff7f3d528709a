/*
 * Declares read-only license information: the holder, user counts, edition, the licensed-until
 * value and one boolean getter per integration or feature.
 */
package com.telsaria.thesis.core.app;

public interface LicensingService {

    String NAME = "taskman_LicensingService";

    String getLicensedTo();

    int getUserCount();

    int getMobileUserCount();

    /**
     * Returns the license count as a String, unlike the int counts above.
     */
    String getUserLicensesCount();

    int getEdition();

    String getLicensedUntil();

    boolean getAppIntegrationEnabled();

    boolean getPortalIntegrationEnabled();

    boolean getCryptoProIntegrationEnabled();

    boolean getComparisonAndRecognitionEnabled();

    boolean getLegalDocIntegrationEnabled();

    boolean getNativeMobAppEnabled();

    boolean getAppointmentMatrixEnabled();

    boolean getMobAppForAllEnabled();

    boolean getKazakhstanDSIntegrationEnabled();

    boolean getExternalDocEditingIntegrationEnabled();
}
