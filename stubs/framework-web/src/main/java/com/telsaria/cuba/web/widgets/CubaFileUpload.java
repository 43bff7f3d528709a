/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The Vaadin upload of the framework's upload fields, with the file types the chooser offers. */
public class CubaFileUpload extends com.vaadin.ui.Upload {

    protected String accept;

    public String getAccept() {
        return accept;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }
}
