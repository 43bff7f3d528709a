/*
 * REST API error for a refused request. The constructor fixes the HTTP status to 403 Forbidden and
 * passes the message to AbstractRestApiException, with brief logging.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

import org.springframework.http.HttpStatus;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class AccessDeniedException extends AbstractRestApiException {

    public AccessDeniedException(String message) {
        super(message, HttpStatus.FORBIDDEN.value());
    }

}
