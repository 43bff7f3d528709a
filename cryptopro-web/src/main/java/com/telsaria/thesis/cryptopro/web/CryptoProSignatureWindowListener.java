/*
 * Callbacks receiving a certificate list, a signature string, or a failure notice.
 */
package com.telsaria.thesis.cryptopro.web;

import java.util.Map;

public interface CryptoProSignatureWindowListener {
    void certListLoaded(Map<String, Object> certs);

    void dataSigned(String sign);

    void error();

}
