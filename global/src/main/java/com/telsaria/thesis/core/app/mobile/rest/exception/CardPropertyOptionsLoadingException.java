/*
 * REST API error for failed loading of a card property's options. The caller supplies both the
 * message and the HTTP status code, which go unchanged to AbstractRestApiException.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class CardPropertyOptionsLoadingException extends AbstractRestApiException {

    public  CardPropertyOptionsLoadingException(String message, int httpStatusCode) {
        super(message, httpStatusCode);
    }

}
