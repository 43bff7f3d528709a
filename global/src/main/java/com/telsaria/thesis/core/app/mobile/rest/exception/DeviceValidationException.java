/*
 * REST API error for a device that fails validation. The constructor fixes HTTP status 400 Bad
 * Request and passes the message to AbstractRestApiException, with brief logging.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

import org.springframework.http.HttpStatus;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class DeviceValidationException extends AbstractRestApiException {

    public DeviceValidationException(String message) {
        super(message, HttpStatus.BAD_REQUEST.value());
    }

}
