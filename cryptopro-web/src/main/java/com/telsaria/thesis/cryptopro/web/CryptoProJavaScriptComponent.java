/*
 * Connects server code to a browser script for signing: three named callbacks from the script go
 * to the listener, the constructor starts the script with the web app URL, and sign passes a
 * certificate thumbprint plus the map's inputData and signedProperties values to it.
 */
package com.telsaria.thesis.cryptopro.web;

import com.vaadin.annotations.JavaScript;
import com.vaadin.ui.AbstractJavaScriptComponent;
import com.vaadin.ui.JavaScriptFunction;

import elemental.json.JsonArray;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@JavaScript("vaadin://resources/js/cryptopro.js")

public class CryptoProJavaScriptComponent extends AbstractJavaScriptComponent {

    protected CryptoProSignatureWindowListener cryptoProSignatureWindowListener;

    public CryptoProJavaScriptComponent(CryptoProSignatureWindowListener cryptoProSignatureWindowListener, String webAppUrl) {
        this.cryptoProSignatureWindowListener = cryptoProSignatureWindowListener;
        addFunction("pluginLoaded", new JavaScriptFunction() {
            @Override
            public void call(JsonArray arguments) throws JSONException {
                Map<String, Object> map = new HashMap<>();
                // The first argument is a list of [key, value] pairs describing the certificates
                JsonArray argumentsJsonArray = arguments.getArray(0);
                // A null first argument leaves the map empty, but the listener is still notified.
                if (argumentsJsonArray != null) {
                    for (int i = 0; argumentsJsonArray.length() > i; i++) {
                        JsonArray jsonArray = argumentsJsonArray.getArray(i);
                        // Entries with fewer than two elements are skipped; a repeated key keeps
                        // the last value seen.
                        if (jsonArray != null && jsonArray.length() >= 2) {
                            // The value is kept as a raw JSON value, not converted to a Java type.
                            map.put(jsonArray.getString(0), jsonArray.get(1));
                        }
                    }
                }
                cryptoProSignatureWindowListener.certListLoaded(map);
            }
        });
        addFunction("dataSigned", new JavaScriptFunction() {
            @Override
            public void call(JsonArray arguments) throws JSONException {
                cryptoProSignatureWindowListener.dataSigned(arguments.getString(0));
            }
        });
        addFunction("error", new JavaScriptFunction() {
            @Override
            public void call(JsonArray arguments) throws JSONException {
                cryptoProSignatureWindowListener.error();
            }
        });
        // Queued for the client after all callbacks are registered, once per instance.
        callFunction("init", webAppUrl);
    }

    public void sign(Map<String, String> openData, Object certThumbprint) {
        // A key absent from openData sends null to the script.
        callFunction("sign", certThumbprint, openData.get("inputData"), openData.get("signedProperties"));
    }
}
