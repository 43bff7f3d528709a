/*
 * Reports the result of running a transition handler: whether it succeeded and whether the card
 * must be updated afterwards.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.process;

public class TransitionHandlerExecutionResult extends ActionResult {

    protected boolean successful;

    /**
     * Both flags default to false, so a new result reads as failed with no card update until set.
     */
    protected boolean cardUpdateNeeded;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isCardUpdateNeeded() {
        return cardUpdateNeeded;
    }

    public void setCardUpdateNeeded(boolean cardUpdateNeeded) {
        this.cardUpdateNeeded = cardUpdateNeeded;
    }
}
