/*
 * REST API error for card signing data. The caller supplies the message and the HTTP status code,
 * which are handed to AbstractRestApiException.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class CardSignDataException extends AbstractRestApiException {

    public CardSignDataException(String message, int httpStatusCode) {
        super(message, httpStatusCode);
    }

}
