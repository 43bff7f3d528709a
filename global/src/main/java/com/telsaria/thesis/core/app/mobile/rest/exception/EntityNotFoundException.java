/*
 * REST API error for an entity that was not found. The constructor fixes HTTP status 404 Not Found
 * and passes the message to AbstractRestApiException, with brief logging.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

import org.springframework.http.HttpStatus;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class EntityNotFoundException extends AbstractRestApiException {

    public EntityNotFoundException(String message) {
        super(message, HttpStatus.NOT_FOUND.value());
    }

}
