package com.telsaria.thesis.core.app.mobile.rest.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the mobile REST API exceptions. Each carries the HTTP status code
 * (a {@link org.springframework.http.HttpStatus} value) the REST resources answer with.
 */
public abstract class AbstractRestApiException extends RuntimeException {

    private static final long serialVersionUID = -2217366312860329514L;

    protected int httpStatusCode;

    public AbstractRestApiException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Body of the error response: "code" (the HTTP status) and "message".
     */
    public Map<String, Object> getResponseData() {
        Map<String, Object> responseData = new HashMap<>();
        responseData.put("code", httpStatusCode);
        responseData.put("message", getMessage());
        return responseData;
    }
}
