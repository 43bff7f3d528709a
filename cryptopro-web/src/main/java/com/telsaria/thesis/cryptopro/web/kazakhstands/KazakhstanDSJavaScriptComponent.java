/*
 * Vaadin component for the Kazakhstan signing script. The constructor passes the data to sign to
 * init and forwards the script's dataSigned reply to the listener.
 */
package com.telsaria.thesis.cryptopro.web.kazakhstands;

import com.telsaria.thesis.cryptopro.web.cryptopro.SignatureWindowListener;
import com.vaadin.annotations.JavaScript;
import com.vaadin.ui.AbstractJavaScriptComponent;
import com.vaadin.ui.JavaScriptFunction;

import elemental.json.JsonArray;

import java.util.Map;

@JavaScript("vaadin://resources/js/kazakhstands/kazakhstan_ds.js")
public class KazakhstanDSJavaScriptComponent extends AbstractJavaScriptComponent {

    public KazakhstanDSJavaScriptComponent(SignatureWindowListener signatureWindowListener, Map<String, String> openData) {
        // Unlike the CryptoPro component, the data goes in at init. No error or certificate-list
        // callback is registered, so the listener only learns about signed data.
        callFunction("init", openData.get("inputData"), openData.get("signedProperties"));

        addFunction("dataSigned", new JavaScriptFunction() {
            @Override
            public void call(JsonArray arguments) {
                signatureWindowListener.dataSigned(arguments.getString(0));
            }
        });
    }
}
