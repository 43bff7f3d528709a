/*
 * REST API error for a card property value that could not be parsed. The caller supplies the
 * message and the HTTP status code passed to AbstractRestApiException.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class CardPropertyParseException extends AbstractRestApiException {

    public CardPropertyParseException(String message, int httpStatusCode) {
        super(message, httpStatusCode);
    }

}
