package com.telsaria.thesis.mobile.rest.resources.exception;

import org.springframework.http.HttpStatus;

/**
 * A file upload of the mobile REST API failed; carries the HTTP status the resource answers with.
 */
public class FileUploadingException extends RuntimeException {

    protected HttpStatus httpStatus;

    public FileUploadingException(String message, HttpStatus httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
