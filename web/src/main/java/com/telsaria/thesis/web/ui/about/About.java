/*
 * Fills the About dialog's labels from the server release number and the licensing service. init
 * sizes the dialog, writes the release and license lines, then calls one helper per remaining
 * label. Each helper either sets that label's text or hides it. Texts come from message keys, with
 * counts and names inserted through String.format.
 */
package com.telsaria.thesis.web.ui.about;

import com.telsaria.cuba.core.app.ServerInfoService;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.thesis.core.app.LicensingService;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class About extends AbstractWindow {

    /**
     * Labels of the About dialog; most are filled or hidden during init.
     */
    @Inject
    protected Label<String> release;
    @Inject
    protected Label<String> license;
    @Inject
    protected Label<String> licenseTo;
    @Inject
    protected Label<String> licenseUntil;
    @Inject
    protected Label<String> licenseCount;
    @Inject
    protected Label<String> licenseMobileCount;
    @Inject
    protected Label<String> licenseVIP;
    @Inject
    protected Label<String> appIntegration;
    @Inject
    protected Label<String> portalIntegration;
    @Inject
    protected Label<String> cryptoProIntegration;
    @Inject
    protected Label<String> comparisonAndRecognition;
    @Inject
    protected Label<String> nativeMobApp;
    @Inject
    protected Label<String> legalDocIntegration;
    @Inject
    protected Label<String> kazakhstanDSIntegration;
    @Inject
    protected Label<String> appointmentMatrix;
    @Inject
    protected Label<String> externalDocumentEditing;

    @Inject
    protected LicensingService ls;
    @Inject
    protected ServerInfoService serverInfoService;


    @Override
    public void init(Map<String, Object> params) {
        // Fixed dialog size in pixels: 500 wide, 440 high.
        getDialogOptions().setWidth(500f).setHeight(440f);

        final String releaseNumber = serverInfoService.getReleaseNumber();
        release.setValue(getMessage("About.release") + " " + releaseNumber);
        // The message key is "About.license." followed by whatever edition string the service
        // returns, so every edition needs its own key.
        license.setValue(getMessage("About.license." + ls.getEdition()));
        licenseTo.setValue(String.format(getMessage("About.licenseTo"), ls.getLicensedTo()));
        licenseUntil.setValue(String.format(getMessage("About.licenseUntil"), ls.getLicensedUntil()));
        // The value is set first and then hidden when blank, so an empty licensed-until date never
        // shows.
        if (StringUtils.isBlank(ls.getLicensedUntil())) {
            licenseUntil.setVisible(false);
        }
        initLicenseCount();
        initNativeMobAppLabel();
        licenseMobileCount();
        initAppIntegrationLabel();
        initPortalIntegrationLabel();
        initCryptoProIntegrationLabel();
        initKazakhstanDSIntegrationLabel();
        initComparisonAndRecognitionLabel();
        initLegalDocIntegrationLabel();
        initAppointmentMatrixLabel();
        initExternalDocEditingLabel();
    }


    /**
     * Picks one of three message keys from the last digit and last two digits, the pattern of
     * languages with three count forms. For example, 21 gives D, 22 gives B, and 12 or 25 give C.
     * A million or more counts as unlimited. A negative count has a negative remainder in Java, so
     * it falls to C.
     */
    private void initLicenseCount() {
        String licenseCountStr;
        final int count = ls.getUserCount();
        if (count >= 1000000) {
            licenseCountStr = "About.licenseUnlimited";
        } else {

            if ((count % 10 == 1) && (count % 100 != 11)) {
                licenseCountStr = "About.licenseCountD";
            } else if ((count % 10 == 2 || count % 10 == 3 || count % 10 == 4) &&
                    ((count % 100) != 12 && (count % 100) != 13 && (count % 100) != 14)) {
                licenseCountStr = "About.licenseCountB";
            } else {
                licenseCountStr = "About.licenseCountC";
            }
        }
        // The count is still passed for the unlimited key; String.format ignores extra arguments
        // if that message has no placeholder.
        licenseCount.setValue(String.format(getMessage(licenseCountStr), ls.getUserCount()));
    }


    /**
     * Uses the same three-way key choice as initLicenseCount, with the mobile keys. The label is
     * hidden when no mobile users are licensed.
     */
    private void licenseMobileCount() {
        String licenceCount;
        final int count = ls.getMobileUserCount();
        if (count >= 1000000) {
            licenceCount = "About.licenseMobileUnlimited";
        } else {
            if ((count % 10 == 1) && (count % 100 != 11)) {
                licenceCount = "About.licenseMobileCountD";
            } else if ((count % 10 == 2 || count % 10 == 3 || count % 10 == 4) &&
                    ((count % 100) != 12 && (count % 100) != 13 && (count % 100) != 14)) {
                licenceCount = "About.licenseMobileCountB";
            } else {
                licenceCount = "About.licenseMobileCountC";
            }
        }

        if (ls.getMobileUserCount() == 0) {
            licenseMobileCount.setVisible(false);
        }

        // The text is set even when the label was just hidden, so making it visible later would
        // show it with zero.
        licenseMobileCount.setValue(String.format(getMessage(licenceCount), ls.getMobileUserCount()));
    }

    private void initLicenseVIP() {
        String licenceCount = "About.licenseVIP";
        if ("[]".equals(ls.getUserLicensesCount())){
            licenseVIP.setVisible(false);
        }
        licenseVIP.setValue(String.format(getMessage(licenceCount),ls.getUserLicensesCount()));
    }

    /**
     * Shown only when the license enables application integration; otherwise the label stays
     * hidden with no text.
     */
    private void initAppIntegrationLabel() {
        if (ls.getAppIntegrationEnabled()) {
            appIntegration.setValue(getMessage("About.appIntegration"));
        } else {
            appIntegration.setVisible(false);
        }
    }

    private void initPortalIntegrationLabel() {
        if (ls.getPortalIntegrationEnabled()) {
            portalIntegration.setValue(getMessage("About.portalIntegration"));
        } else {
            portalIntegration.setVisible(false);
        }
    }

    /**
     * Like the other integration helpers, this one fills the label only when the licensing service
     * reports the feature enabled, and hides it otherwise.
     */
    private void initCryptoProIntegrationLabel() {
        if (ls.getCryptoProIntegrationEnabled()) {
            cryptoProIntegration.setValue(getMessage("About.cryptoProIntegration"));
        } else {
            cryptoProIntegration.setVisible(false);
        }
    }

    private void initKazakhstanDSIntegrationLabel() {
        if (ls.getKazakhstanDSIntegrationEnabled()) {
            kazakhstanDSIntegration.setValue(getMessage("About.kazakhstanDSIntegration"));
        } else {
            kazakhstanDSIntegration.setVisible(false);
        }
    }

    private void initComparisonAndRecognitionLabel() {
        if (ls.getComparisonAndRecognitionEnabled()) {
            comparisonAndRecognition.setValue(getMessage("About.comparisonAndRecognition"));
        } else {
            comparisonAndRecognition.setVisible(false);
        }
    }

    private void initLegalDocIntegrationLabel() {
        if (ls.getLegalDocIntegrationEnabled()) {
            legalDocIntegration.setValue(getMessage("About.legalDocIntegration"));
        } else {
            legalDocIntegration.setVisible(false);
        }
    }

    /**
     * Called before licenseMobileCount, so the native app line comes before the mobile user count.
     */
    private void initNativeMobAppLabel() {
        if (ls.getNativeMobAppEnabled()) {
            nativeMobApp.setValue(getMessage("About.nativeMobApp"));
        } else {
            nativeMobApp.setVisible(false);
        }
    }

    private void initAppointmentMatrixLabel() {
        if (ls.getAppointmentMatrixEnabled()) {
            appointmentMatrix.setValue(getMessage("About.appointmentMatrix"));
        } else {
            appointmentMatrix.setVisible(false);
        }
    }

    /**
     * The last helper called by init; it follows the same show-or-hide rule for external document
     * editing.
     */
    private void initExternalDocEditingLabel() {
        if (ls.getExternalDocEditingIntegrationEnabled()) {
            externalDocumentEditing.setValue(getMessage("About.externalDocumentEditing"));
        } else {
            externalDocumentEditing.setVisible(false);
        }
    }
}
