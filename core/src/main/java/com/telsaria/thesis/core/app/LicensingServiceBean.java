/*
 * Service bean that forwards each call to the injected LicensingAPI bean and returns its result
 * unchanged. The fallbacks Licensing uses when the license cannot be read (empty string, 0,
 * edition 3, false) therefore reach callers as they are.
 */
package com.telsaria.thesis.core.app;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("taskman_LicensingService")
public class LicensingServiceBean implements LicensingService {

    /**
     * Filled by type injection; Licensing implements LicensingAPI and is registered under
     * LicensingAPI.NAME.
     */
    @Inject
    private LicensingAPI licensing;

    public String getLicensedTo() {
        return licensing.getLicensedTo();
    }

    public int getUserCount() {
        return licensing.getUserCount();
    }

    public int getMobileUserCount() {
        return licensing.getMobileUserCount();
    }

    @Override
    public String getUserLicensesCount() {
        return licensing.getUserLicenses();
    }

    public int getEdition() {
        return licensing.getEdition();
    }

    public String getLicensedUntil() {
        return licensing.getLicensedUntil();
    }

    public boolean getAppIntegrationEnabled() {
        return licensing.getAppIntegrationEnabled();
    }

    public boolean getPortalIntegrationEnabled() {
        return licensing.getPortalIntegrationEnabled();
    }

    @Override
    public boolean getCryptoProIntegrationEnabled() {
        return licensing.getCryptoProIntegrationEnabled();
    }

    public boolean getComparisonAndRecognitionEnabled() {
        return licensing.getComparisonAndRecognitionEnabled();
    }

    public boolean getLegalDocIntegrationEnabled() {
        return licensing.getLegalDocIntegrationEnabled();
    }

    public boolean getNativeMobAppEnabled() {
        return licensing.getNativeMobAppEnabled();
    }

    @Override
    public boolean getAppointmentMatrixEnabled() {
        return licensing.getAppointmentMatrixEnabled();
    }

    public boolean getMobAppForAllEnabled() {
        return licensing.getMobAppForAllEnabled();
    }

    public boolean getKazakhstanDSIntegrationEnabled() {
        return licensing.getKazakhstanDSIntegrationEnabled();
    }

    public boolean getExternalDocEditingIntegrationEnabled() {
        return licensing.getExternalDocEditingIntegrationEnabled();
    }
}
