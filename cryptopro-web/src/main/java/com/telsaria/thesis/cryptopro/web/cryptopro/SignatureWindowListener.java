/*
 * Callbacks through which the browser signing components report a certificate list, a finished
 * signature or a failure. The Certificate class holds the values in that list.
 */
package com.telsaria.thesis.cryptopro.web.cryptopro;

import java.util.Map;

public interface SignatureWindowListener {

    void certListLoaded(Map<String, Object> certList);

    void dataSigned(String signature);

    void error();

    /**
     * The thumbprint is an untyped Object because it holds whatever JSON value the script sent.
     */
    class Certificate {
        private String hashAlgorithmValue;
        private Object thumbprint;

        public String getHashAlgorithmValue() {
            return hashAlgorithmValue;
        }

        public void setHashAlgorithmValue(String hashAlgorithmValue) {
            this.hashAlgorithmValue = hashAlgorithmValue;
        }

        public Object getThumbprint() {
            return thumbprint;
        }

        public void setThumbprint(Object thumbprint) {
            this.thumbprint = thumbprint;
        }
    }
}
