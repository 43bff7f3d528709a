/*
 * Serializable holder for the outcome of reservation number recognition. It carries the recognized
 * numbers, an error flag with an optional error file, counters for failed, not found and
 * successful items, and a flag for a missing QR code.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.entity.ReservationNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecognitionReservationNumberResult implements Serializable {
    /**
     * Starts as an empty list, so getNumbers returns a non-null list until setNumbers replaces it.
     */
    private List<ReservationNumber> numbers = new ArrayList<>();
    private boolean error = false;
    private FileDescriptor errorFile;
    /**
     * The three counters start at zero and change only through their setters; nothing here keeps
     * them consistent with the size of numbers.
     */
    private int errorCount;
    private int notFindCount;
    private int successCount;
    /**
     * Unlike the other fields this one is protected, so subclasses can set it directly.
     */
    protected boolean qrNotFound;

    public List<ReservationNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ReservationNumber> numbers) {
        this.numbers = numbers;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public FileDescriptor getErrorFile() {
        return errorFile;
    }

    public void setErrorFile(FileDescriptor errorFile) {
        this.errorFile = errorFile;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public int getNotFindCount() {
        return notFindCount;
    }

    public void setNotFindCount(int notFindCount) {
        this.notFindCount = notFindCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public boolean isQrNotFound() {
        return qrNotFound;
    }

    public void setQrNotFound(boolean qrNotFound) {
        this.qrNotFound = qrNotFound;
    }
}
