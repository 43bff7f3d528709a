/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import java.util.function.Consumer;

/** The Vaadin button of the framework's buttons: it can run a click interceptor before the listeners. */
public class CubaButton extends com.telsaria.cuba.web.toolkit.ui.CubaButton {

    protected Consumer<ClickEvent> clickHandler;
    protected String cubaId;

    /** The id the UI tests find the button by. */
    public void setCubaId(String cubaId) {
        this.cubaId = cubaId;
    }

    public String getCubaId() {
        return cubaId;
    }

    public CubaButton() {
    }

    public CubaButton(String caption) {
        super(caption);
    }

    @Override
    protected void fireClick(com.vaadin.shared.MouseEventDetails details) {
        if (clickHandler != null) {
            clickHandler.accept(new ClickEvent(this, details));
        }
        super.fireClick(details);
    }
}
