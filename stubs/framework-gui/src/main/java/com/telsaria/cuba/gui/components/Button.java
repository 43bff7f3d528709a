/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.EventObject;
import java.util.function.Consumer;

/** A button that performs its action. */
public interface Button extends ActionOwner, Component.HasCaption, Component.HasIcon, Component.BelongToFrame,
        Component.Focusable, Component.HasXmlDescriptor {

    String NAME = "button";

    void setDisableOnClick(boolean value);

    boolean isDisableOnClick();

    void addClickListener(Consumer<ClickEvent> listener);

    void removeClickListener(Consumer<ClickEvent> listener);

    void click();

    @FunctionalInterface
    interface ClickListener {
        void buttonClick(ClickEvent event);
    }

    class ClickEvent extends EventObject {
        public ClickEvent(Button source) {
            super(source);
        }

        @Override
        public Button getSource() {
            return (Button) super.getSource();
        }

        public Button getButton() {
            return getSource();
        }
    }
}
