/*
 * Holds the text of a confirmation dialog: title, body and captions for the cancel and OK buttons.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.process;

import java.io.Serializable;

public class ConfirmDialog implements Serializable {
    protected String title;

    protected String body;

    protected String cancelCaption;

    protected String okCaption;

    public String getTitle() {
        return title;
    }

    /**
     * Every setter returns the dialog, so one can be built in a single chain such as new
     * ConfirmDialog().setTitle(t).setBody(b).
     */
    public ConfirmDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getBody() {
        return body;
    }

    public ConfirmDialog setBody(String body) {
        this.body = body;
        return this;
    }

    public String getCancelCaption() {
        return cancelCaption;
    }

    public ConfirmDialog setCancelCaption(String cancelCaption) {
        this.cancelCaption = cancelCaption;
        return this;
    }

    public String getOkCaption() {
        return okCaption;
    }

    public ConfirmDialog setOkCaption(String okCaption) {
        this.okCaption = okCaption;
        return this;
    }
}
