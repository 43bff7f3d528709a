/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.web.widgets.CubaButton;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A button over a Vaadin button: a click performs its action and tells the click listeners. */
public class WebButton extends WebAbstractComponent<CubaButton> implements Button {

    protected Action action;
    protected final List<Consumer<ClickEvent>> clickListeners = new ArrayList<>();
    protected boolean useResponsePending;
    protected final PropertyChangeListener actionPropertyChangeListener = evt -> {
        if (Action.PROP_CAPTION.equals(evt.getPropertyName())) {
            setCaption(action.getCaption());
        } else if (Action.PROP_ENABLED.equals(evt.getPropertyName())) {
            setEnabled(action.isEnabled());
        } else if (Action.PROP_VISIBLE.equals(evt.getPropertyName())) {
            setVisible(action.isVisible());
        } else if (Action.PROP_ICON.equals(evt.getPropertyName())) {
            setIcon(action.getIcon());
        } else if (Action.PROP_DESCRIPTION.equals(evt.getPropertyName())) {
            setDescription(action.getDescription());
        }
    };

    public WebButton() {
        component = createComponent();
        component.addClickListener(e -> click());
    }

    protected CubaButton createComponent() {
        return new CubaButton();
    }

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public void setAction(Action action) {
        if (this.action != null) {
            this.action.removeOwner(this);
            this.action.removePropertyChangeListener(actionPropertyChangeListener);
        }
        this.action = action;
        if (action != null) {
            action.addOwner(this);
            action.addPropertyChangeListener(actionPropertyChangeListener);
            if (action.getCaption() != null && getCaption() == null) {
                setCaption(action.getCaption());
            }
            if (action.getIcon() != null) {
                setIcon(action.getIcon());
            }
            setEnabled(action.isEnabled());
            setVisible(action.isVisible());
        }
    }

    @Override
    public void click() {
        if (action != null && isEnabled()) {
            beforeActionPerformed();
            action.actionPerform(this);
        }
        ClickEvent event = new ClickEvent(this);
        for (Consumer<ClickEvent> l : new ArrayList<>(clickListeners)) {
            l.accept(event);
        }
    }

    /** Runs before the button performs its action. */
    protected void beforeActionPerformed() {
    }

    @Override
    public void addClickListener(Consumer<ClickEvent> listener) {
        clickListeners.add(listener);
    }

    @Override
    public void removeClickListener(Consumer<ClickEvent> listener) {
        clickListeners.remove(listener);
    }

    @Override
    public void setDisableOnClick(boolean value) {
        component.setDisableOnClick(value);
    }

    @Override
    public boolean isDisableOnClick() {
        return component.isDisableOnClick();
    }

    @Override
    public void focus() {
        component.focus();
    }

    @Override
    public int getTabIndex() {
        return component.getTabIndex();
    }

    @Override
    public void setTabIndex(int tabIndex) {
        component.setTabIndex(tabIndex);
    }
}
