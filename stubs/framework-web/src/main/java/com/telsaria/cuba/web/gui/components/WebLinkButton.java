/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.LinkButton;

/** A button drawn as a link (Vaadin's "link" button style). */
public class WebLinkButton extends WebButton implements LinkButton {

    protected boolean wordWrap;

    public WebLinkButton() {
        component.addStyleName("link");
    }

    @Override
    public boolean isWordWrap() {
        return wordWrap;
    }

    @Override
    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
    }
}
