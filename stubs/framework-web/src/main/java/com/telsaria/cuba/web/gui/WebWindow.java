/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.impl.WindowImpl;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.toolkit.ui.CubaButton;
import com.telsaria.cuba.web.toolkit.ui.CubaVerticalActionsLayout;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;

/** The window of the web client: the in-memory window with the Vaadin layout it is shown in. */
public class WebWindow extends WindowImpl {

    protected ComponentContainer layout;

    /** The Vaadin layout of the window, built on first use. */
    public ComponentContainer getLayout() {
        if (layout == null) {
            layout = createLayout();
        }
        return layout;
    }

    protected ComponentContainer createLayout() {
        return new CubaVerticalActionsLayout();
    }

    /**
     * A lookup window: its layout holds the content (index 0) and a row of the Select and Cancel buttons
     * (index 1). Select passes the lookup component's selected items to the lookup handler and closes the window.
     */
    public static class Lookup extends WebWindow implements Window.Lookup {

        protected Component lookupComponent;
        protected Handler lookupHandler;
        protected Validator lookupValidator;
        protected VerticalLayout contentLayout;

        @Override
        protected ComponentContainer createLayout() {
            CubaVerticalActionsLayout layout = (CubaVerticalActionsLayout) super.createLayout();
            contentLayout = new VerticalLayout();
            contentLayout.setMargin(false);
            layout.addComponent(contentLayout);

            CubaButton selectButton = new CubaButton(mainMessage("actions.Select"));
            selectButton.addClickListener(e -> select());
            CubaButton cancelButton = new CubaButton(mainMessage("actions.Cancel"));
            cancelButton.addClickListener(e -> close(Window.CLOSE_ACTION_ID));
            layout.addComponent(new HorizontalLayout(selectButton, cancelButton));
            return layout;
        }

        protected String mainMessage(String key) {
            return com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.core.global.Messages>get(
                    com.telsaria.cuba.core.global.Messages.NAME).getMainMessage(key);
        }

        @SuppressWarnings("unchecked")
        protected void select() {
            if (lookupValidator != null && !lookupValidator.validate()) {
                return;
            }
            Collection<Entity> selected = new ArrayList<>();
            if (lookupComponent instanceof ListComponent) {
                selected.addAll(((ListComponent<Entity>) lookupComponent).getSelected());
            }
            if (lookupHandler != null) {
                lookupHandler.handleLookup(selected);
            }
            close(Window.SELECT_ACTION_ID);
        }

        @Override
        public Component getLookupComponent() {
            return lookupComponent;
        }

        @Override
        public void setLookupComponent(Component lookupComponent) {
            this.lookupComponent = lookupComponent;
            getLayout();
            contentLayout.removeAllComponents();
            com.vaadin.ui.Component vComponent = WebComponentsHelper.getComposition(lookupComponent);
            if (vComponent != null) {
                contentLayout.addComponent(vComponent);
            }
        }

        @Override
        public void setLookupHandler(Handler handler) {
            this.lookupHandler = handler;
        }

        @Override
        public void setLookupValidator(Validator validator) {
            this.lookupValidator = validator;
        }
    }
}
