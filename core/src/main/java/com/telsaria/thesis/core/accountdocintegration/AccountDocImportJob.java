/*
 * Holds the state of one account document import request: a random id, the request XML element,
 * the current status and any failure. Status and exception are volatile because a pool thread
 * writes them while another thread reads them.
 */
package com.telsaria.thesis.core.accountdocintegration;

import com.telsaria.thesis.core.enums.AccountDocImportJobStatus;

import java.util.UUID;

import org.dom4j.Element;

public class AccountDocImportJob {

    protected UUID jobId;
    protected Element requestElement;
    protected volatile AccountDocImportJobStatus status;
    protected volatile Exception exception;

    public UUID getJobId() {
        return jobId;
    }

    public void setJobId(UUID jobId) {
        this.jobId = jobId;
    }

    public Element getRequestElement() {
        return requestElement;
    }

    public void setRequestElement(Element requestElement) {
        this.requestElement = requestElement;
    }

    public AccountDocImportJobStatus getStatus() {
        return status;
    }

    public void setStatus(AccountDocImportJobStatus status) {
        this.status = status;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
