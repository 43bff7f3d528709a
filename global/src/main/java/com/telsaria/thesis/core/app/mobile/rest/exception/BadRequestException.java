/*
 * REST API error for a malformed request. The constructor fixes the HTTP status to 400 Bad Request
 * and passes the message to AbstractRestApiException, with brief logging.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

import org.springframework.http.HttpStatus;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class BadRequestException extends AbstractRestApiException {

    public BadRequestException(String message) {
        super(message, HttpStatus.BAD_REQUEST.value());
    }

}
