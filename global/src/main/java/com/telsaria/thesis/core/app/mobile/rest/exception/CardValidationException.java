/*
 * REST API error that carries a list of validation errors, each one a map of named fields. It has
 * a fixed message and HTTP status 412 Precondition Failed, and its logging is turned off.
 */
package com.telsaria.thesis.core.app.mobile.rest.exception;

import com.google.common.collect.Maps;
import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

@SupportedByClient
@Logging(Logging.Type.NONE)
public class CardValidationException extends AbstractRestApiException {

    protected List<Map<String, Object>> errorMessages;

    public CardValidationException(List<Map<String, Object>> errorMessages) {
        super("Card validation failed", HttpStatus.PRECONDITION_FAILED.value());
        this.errorMessages = errorMessages;
    }

    /**
     * Builds a new map on every call: "code" comes from the inherited httpStatusCode field and
     * "errors" holds the stored list as it is, so a null list gives a null entry.
     */
    public Map<String, Object> getResponseData() {
        Map<String, Object> responseData = Maps.newHashMap();
        responseData.put("code", httpStatusCode);
        responseData.put("errors", errorMessages);
        return responseData;
    }

    public List<Map<String, Object>> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<Map<String, Object>> errorMessages) {
        this.errorMessages = errorMessages;
    }
}
