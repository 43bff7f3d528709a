/*
 * REST API error for a card that could not be created. Unlike the fixed-status errors, the caller
 * picks the HTTP status code passed to AbstractRestApiException.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class CardCreationException extends AbstractRestApiException {

    public CardCreationException(String message, int httpStatusCode) {
        super(message, httpStatusCode);
    }

}
