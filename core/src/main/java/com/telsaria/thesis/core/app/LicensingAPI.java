/*
 * License values as typed getters. Licensing implements every method and is registered under the
 * component name NAME, and LicensingServiceBean forwards each call to the bean injected for this
 * type.
 */
package com.telsaria.thesis.core.app;

public interface LicensingAPI {
    String NAME = "tm_Licensing";

    String getLicensedTo();

    String getUserLicenses();

    int getUserCount();

    int getMobileUserCount();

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
