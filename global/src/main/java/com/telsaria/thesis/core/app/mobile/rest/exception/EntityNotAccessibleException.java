/*
 * REST API error for an entity the user may not reach. The constructor fixes HTTP status 403
 * Forbidden and passes the message to AbstractRestApiException, with brief logging.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

import org.springframework.http.HttpStatus;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class EntityNotAccessibleException extends AbstractRestApiException {

    public EntityNotAccessibleException(String message) {
        super(message, HttpStatus.FORBIDDEN.value());
    }

}
