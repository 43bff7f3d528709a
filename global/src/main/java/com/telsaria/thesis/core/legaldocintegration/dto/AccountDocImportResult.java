/*
 * Serializable holder for an account-document import result: the job id, whether the job ran
 * asynchronously, its status, and error details kept as plain strings (message, element text and
 * stack trace).
 */
package com.telsaria.thesis.core.legaldocintegration.dto;

import com.telsaria.thesis.core.enums.AccountDocImportJobStatus;

import java.io.Serializable;
import java.util.UUID;

public class AccountDocImportResult implements Serializable {

    protected UUID jobId;
    /**
     * Defaults to false for a freshly constructed result until setAsync is called.
     */
    protected boolean async;
    /**
     * Null until setStatus is called; the getters and setters do no checks, so any field may be
     * read before it is filled.
     */
    protected AccountDocImportJobStatus status;
    protected String errorMsg;
    protected String errorElementString;
    protected String stackTrace;

    public AccountDocImportJobStatus getStatus() {
        return status;
    }

    public void setStatus(AccountDocImportJobStatus status) {
        this.status = status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getErrorElementString() {
        return errorElementString;
    }

    public void setErrorElementString(String errorElementString) {
        this.errorElementString = errorElementString;
    }

    public UUID getJobId() {
        return jobId;
    }

    public void setJobId(UUID jobId) {
        this.jobId = jobId;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }
}
