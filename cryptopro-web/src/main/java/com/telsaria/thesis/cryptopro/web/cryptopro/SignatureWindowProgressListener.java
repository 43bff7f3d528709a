/*
 * Receives the values from the CryptoPro script's signingProgress callback.
 */
package com.telsaria.thesis.cryptopro.web.cryptopro;

public interface SignatureWindowProgressListener {
    void signingProgress(Integer progress);
}
