/*
 * Connects a server-side Vaadin component to the two CryptoPro browser scripts named in the
 * annotation. The constructor registers the callbacks the scripts call (pluginLoaded, dataSigned,
 * error) and then asks the client to run init with the web application URL. Results go to the
 * SignatureWindowListener, and sign() sends a request built from a certificate that pluginLoaded
 * delivered.
 */
package com.telsaria.thesis.cryptopro.web.cryptopro;

import com.vaadin.annotations.JavaScript;
import com.vaadin.ui.AbstractJavaScriptComponent;
import com.vaadin.ui.JavaScriptFunction;

import elemental.json.JsonArray;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@JavaScript({"vaadin://resources/js/cryptopro/cadesplugin_api.js", "vaadin://resources/js/cryptopro/cryptopro.js"})
public class CryptoProJavaScriptComponent extends AbstractJavaScriptComponent {

    protected SignatureWindowListener signatureWindowListener;
    // Stays null until setProgressListener is called.
    protected SignatureWindowProgressListener signatureWindowProgressListener;

    public CryptoProJavaScriptComponent(SignatureWindowListener signatureWindowListener, String webAppUrl) {
        this.signatureWindowListener = signatureWindowListener;

        // Reads arguments[0] as a list of [key, hashAlgorithm, thumbprint] entries. For example,
        // [["cert1","alg","AB12"]] yields key cert1 with hashAlgorithmValue alg and thumbprint
        // AB12. A missing list still reaches the listener as an empty map.
        addFunction("pluginLoaded", new JavaScriptFunction() {
            @Override
            public void call(JsonArray arguments) throws JSONException {
                Map<String, Object> map = new HashMap<>();
                JsonArray argumentsJsonArray = arguments.getArray(0);

                if (argumentsJsonArray != null) {
                    for (int i = 0; argumentsJsonArray.length() > i; i++) {
                        JsonArray jsonArray = argumentsJsonArray.getArray(i);

                        // Entries with fewer than three elements are skipped, so a short entry
                        // cannot fail on a missing index.
                        if (jsonArray == null || jsonArray.length() < 3) {
                            continue;
                        }

                        SignatureWindowListener.Certificate certificate = new SignatureWindowListener.Certificate();

                        certificate.setHashAlgorithmValue(jsonArray.getString(1));
                        // The thumbprint is kept as the raw JSON value, not a string, so it can be
                        // handed to sign() unchanged.
                        certificate.setThumbprint(jsonArray.get(2));
                        // A repeated key replaces the earlier certificate.
                        map.put(jsonArray.getString(0), certificate);
                    }
                }

                signatureWindowListener.certListLoaded(map);
            }
        });

        addFunction("dataSigned", new JavaScriptFunction() {
            @Override
            public void call(JsonArray arguments) throws JSONException {
                signatureWindowListener.dataSigned(arguments.getString(0));
            }
        });

        addFunction("error", new JavaScriptFunction() {
            @Override
            public void call(JsonArray arguments) throws JSONException {
                signatureWindowListener.error();
            }
        });

        callFunction("init", new Object[]{webAppUrl});
    }

    // The callback uses the listener passed to this call, which is the parameter, not the field.
    public void setProgressListener(SignatureWindowProgressListener signatureWindowProgressListener) {
        this.signatureWindowProgressListener = signatureWindowProgressListener;

        addFunction("signingProgress", new JavaScriptFunction() {
            @Override
            public void call(JsonArray arguments) throws JSONException {
                // The cast truncates a fraction, so 42.7 becomes 42.
                signatureWindowProgressListener.signingProgress((int) arguments.getNumber(0));
            }
        });
    }

    // A missing inputData or signedProperties key is sent as null.
    public void sign(Map<String, String> openData, Object certThumbprint, String hashAlgorithmValue) {
        callFunction("sign", certThumbprint, openData.get("inputData"),
                openData.get("signedProperties"), hashAlgorithmValue);
    }
}
