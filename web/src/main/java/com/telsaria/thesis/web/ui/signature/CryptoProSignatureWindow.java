/*
 * Signs data supplied by a DataSignatureHandler with a certificate chosen by the user, using a
 * browser-side CryptoPro JavaScript component added to this window's Vaadin layout. The component
 * reports back through this window's methods: certListLoaded fills the certificate lookup,
 * signingProgress updates progress, and dataSigned or error ends the run. setDataSignatureHandler
 * must be called before sign, because sign asks the handler for the data and dataSigned passes the
 * result back to it. The progress window is created in sign and shared with the callbacks.
 */
package com.telsaria.thesis.web.ui.signature;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.cryptopro.web.cryptopro.CryptoProJavaScriptComponent;
import com.telsaria.thesis.cryptopro.web.cryptopro.SignatureWindowListener;
import com.telsaria.thesis.cryptopro.web.cryptopro.SignatureWindowProgressListener;
import com.telsaria.thesis.gui.backgroundwork.DependentWorkProgressWindow;
import com.vaadin.ui.AbstractOrderedLayout;

import java.util.Map;

import javax.inject.Inject;

public class CryptoProSignatureWindow extends AbstractWindow implements SignatureWindowListener, SignatureWindowProgressListener {

    @Inject
    protected LookupField<Certificate> certList;

    /**
     * Stays null until setDataSignatureHandler is called. sign and dataSigned dereference it
     * without a check.
     */
    protected DataSignatureHandler dataSignatureHandler;
    protected CryptoProJavaScriptComponent cryptoProComponent;
    /**
     * Null until sign runs, so every callback checks it before use.
     */
    protected DependentWorkProgressWindow progressWindow;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Passing this registers the window as the component's SignatureWindowListener, while
        // progress goes through the separate listener set below.
        cryptoProComponent = new CryptoProJavaScriptComponent(this, AppContext.getProperty("cuba.webAppUrl"));
        cryptoProComponent.setProgressListener(this);
        // unwrap exposes the Vaadin layout behind the window so the Vaadin component can be added
        // to it. The cast requires an ordered layout.
        AbstractOrderedLayout ooLayout = (AbstractOrderedLayout) WebComponentsHelper.unwrap(this);
        ooLayout.addComponent(cryptoProComponent);
    }

    public void sign() {
        if (!validateAll()) {
            return;
        }
        Certificate signatureCertificate = certList.getValue();
        Object thumbprint = signatureCertificate.getThumbprint();
        String hashAlgorithmValue = signatureCertificate.getHashAlgorithmValue();

        // The total of 1 holds until the data size is known below.
        progressWindow = DependentWorkProgressWindow.show(
                this,
                getMessage("signingProgressWindow.title"),
                getMessage("signingProgressWindow.message"),
                1, false, true
        );

        Map<String, String> openData = dataSignatureHandler.getOpenData(hashAlgorithmValue);
        String inputData = openData.get("inputData");
        if (inputData != null) {
            // inputData is comma-separated, so "a,b,c" sets a total of 3 for the counts
            // signingProgress reports.
            progressWindow.setTotal(openData.get("inputData").split(",").length);
        }
        // Signing is asynchronous: this returns at once and the outcome arrives via dataSigned or
        // error.
        cryptoProComponent.sign(openData, thumbprint, hashAlgorithmValue);
    }

    public void cancel() {
        close("close");
    }

    public void certListLoaded(Map<String, Object> certListOptionsMap) {
        certList.setOptionsMap(certListOptionsMap);
        if (!certListOptionsMap.isEmpty()) {
            // Preselects the first option in the map's iteration order, so the user can sign
            // without choosing.
            certList.setValue((Certificate) certList.getOptionsMap().values().iterator().next());
        }
    }

    public void signingProgress(Integer processedDataCount) {
        if (progressWindow != null) {
            progressWindow.showProgress(processedDataCount);
        }
    }

    public void dataSigned(String signedData) {
        try {
            // finally closes the progress window even if saving throws, but close("commit") is
            // reached only when saving succeeds.
            dataSignatureHandler.saveSignatures(signedData);
        } finally {
            if (progressWindow != null) {
                progressWindow.close();
            }
        }
        close("commit");
    }

    public void error() {
        if (progressWindow != null) {
            progressWindow.close();
        }
        // A failed signing closes this window the same way as cancel, with "close".
        cancel();
    }

    public void setDataSignatureHandler(DataSignatureHandler dataSignatureHandler) {
        this.dataSignatureHandler = dataSignatureHandler;
    }
}
