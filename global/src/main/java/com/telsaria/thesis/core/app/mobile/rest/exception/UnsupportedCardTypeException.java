/*
 * REST API error for a card type that is not supported. The constructor fixes HTTP status 406 Not
 * Acceptable and passes the message to AbstractRestApiException, with brief logging.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

import org.springframework.http.HttpStatus;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class UnsupportedCardTypeException extends AbstractRestApiException {

    public UnsupportedCardTypeException(String message) {
        super(message, HttpStatus.NOT_ACCEPTABLE.value());
    }

}
