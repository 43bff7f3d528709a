/*
 * Supplies the data to sign for a chosen hash algorithm and receives the resulting signatures.
 */
package com.telsaria.thesis.web.ui.signature;

import java.util.Map;

import javax.annotation.Nullable;

public interface DataSignatureHandler {

    Map<String, String> getOpenData(@Nullable String hashingAlgorithmValue);

    public void saveSignatures(String signature);

}
