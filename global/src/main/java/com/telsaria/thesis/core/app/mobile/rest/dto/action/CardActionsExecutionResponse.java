/*
 * Holds the outcome of running card actions: the resulting card payload and card difference,
 * success and resolvable flags, an error message and a numeric code.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.action;

import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardDifference;

import java.io.Serializable;

public class CardActionsExecutionResponse implements Serializable {

    protected CardPayload cardPayload;

    protected CardDifference difference;

    /**
     * Both flags default to false, so a freshly built response reads as failed and not resolvable
     * until a caller sets them.
     */
    protected boolean successful;

    protected boolean resolvable;

    protected String errorMessage;

    /**
     * Defaults to 0 when never set, and no value range is checked here.
     */
    protected int code;

    public CardPayload getCardPayload() {
        return cardPayload;
    }

    public void setCardPayload(CardPayload cardPayload) {
        this.cardPayload = cardPayload;
    }

    public CardDifference getDifference() {
        return difference;
    }

    public void setDifference(CardDifference difference) {
        this.difference = difference;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isResolvable() {
        return resolvable;
    }

    public void setResolvable(boolean resolvable) {
        this.resolvable = resolvable;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
