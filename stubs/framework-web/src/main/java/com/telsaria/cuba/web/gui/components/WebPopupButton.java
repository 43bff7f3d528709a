/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.cuba.web.widgets.CubaPopupButton;
import com.vaadin.ui.Layout;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A popup button over the Vaadin popup button: its popup is a column of buttons, one per action. */
public class WebPopupButton extends WebAbstractComponent<CubaPopupButton> implements PopupButton {

    protected com.vaadin.ui.Component vPopupComponent;
    protected Component popupContent;
    protected final List<Action> actionOrder = new ArrayList<>();
    protected final Map<Action, CubaButton> actionButtons = new HashMap<>();
    protected final ActionsPermissions actionsPermissions = new ActionsPermissions();
    protected final Map<PopupVisibilityListener, CubaPopupButton.PopupVisibilityListener> visibilityListeners =
            new HashMap<>();
    protected boolean showActionIcons;
    protected boolean togglePopupVisibilityOnClick = true;

    public WebPopupButton() {
        component = new CubaPopupButton();
        component.addStyleName("c-popupbutton");
        VerticalLayout actionsLayout = new VerticalLayout();
        actionsLayout.setMargin(false);
        actionsLayout.setSpacing(false);
        actionsLayout.setStyleName("c-popupbutton-layout");
        vPopupComponent = actionsLayout;
        component.setContent(vPopupComponent);
    }

    /** The button of an action in the popup: performs it and closes the popup when auto-close is on. */
    protected CubaButton createActionButton(Action action) {
        CubaButton button = new CubaButton(action.getCaption());
        button.setWidth(100, com.vaadin.server.Sizeable.Unit.PERCENTAGE);
        button.setEnabled(action.isEnabled());
        button.setVisible(action.isVisible());
        if (showActionIcons && action.getIcon() != null) {
            button.setIcon(getIconResource(action.getIcon()));
        }
        button.addClickListener(event -> {
            action.actionPerform(this);
            if (component.isAutoClose()) {
                component.setPopupVisible(false);
            }
        });
        return button;
    }

    @Override
    public void addAction(Action action, int index) {
        removeAction(getAction(action.getId()));
        CubaButton button = createActionButton(action);
        index = Math.min(index, actionOrder.size());
        if (vPopupComponent instanceof Layout) {
            if (vPopupComponent instanceof com.vaadin.ui.AbstractOrderedLayout) {
                ((com.vaadin.ui.AbstractOrderedLayout) vPopupComponent).addComponent(button, index);
            } else {
                ((Layout) vPopupComponent).addComponent(button);
            }
        }
        actionOrder.add(index, action);
        actionButtons.put(action, button);
        actionsPermissions.apply(action);
    }

    @Override
    public void removeAction(Action action) {
        if (action != null && actionOrder.remove(action)) {
            action.removePropertyChangeListener(actionsPermissions);
            CubaButton button = actionButtons.remove(action);
            if (button != null && vPopupComponent instanceof Layout) {
                ((Layout) vPopupComponent).removeComponent(button);
            }
        }
    }

    @Override
    public Collection<Action> getActions() {
        return Collections.unmodifiableList(actionOrder);
    }

    /** Whether any of the popup's actions is visible. */
    protected boolean hasVisibleActions() {
        for (Action action : actionOrder) {
            if (action.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPopupVisible() {
        return component.isPopupVisible();
    }

    @Override
    public void setPopupVisible(boolean popupVisible) {
        component.setPopupVisible(popupVisible && (popupContent != null || hasVisibleActions()));
    }

    @Override
    public boolean isAutoClose() {
        return component.isAutoClose();
    }

    @Override
    public void setAutoClose(boolean autoClose) {
        component.setAutoClose(autoClose);
    }

    @Override
    public Component getPopupContent() {
        return popupContent;
    }

    @Override
    public void setPopupContent(Component popupContent) {
        this.popupContent = popupContent;
        vPopupComponent = popupContent == null ? vPopupComponent : WebComponentsHelper.getComposition(popupContent);
        component.setContent(vPopupComponent);
    }

    @Override
    public void addPopupVisibilityListener(PopupVisibilityListener listener) {
        CubaPopupButton.PopupVisibilityListener vListener =
                event -> listener.popupVisibilityChange(new PopupVisibilityEvent(this));
        visibilityListeners.put(listener, vListener);
        component.addPopupVisibilityListener(vListener);
    }

    @Override
    public void removePopupVisibilityListener(PopupVisibilityListener listener) {
        CubaPopupButton.PopupVisibilityListener vListener = visibilityListeners.remove(listener);
        if (vListener != null) {
            component.removePopupVisibilityListener(vListener);
        }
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

    /** Keeps an action's button in step with the action's state: when it is added and as the action changes. */
    protected class ActionsPermissions implements java.beans.PropertyChangeListener {
        public void apply(Action action) {
            CubaButton button = actionButtons.get(action);
            if (button != null) {
                button.setEnabled(action.isEnabled());
                button.setVisible(action.isVisible());
            }
            action.removePropertyChangeListener(this);
            action.addPropertyChangeListener(this);
        }

        @Override
        public void propertyChange(java.beans.PropertyChangeEvent evt) {
            Action action = (Action) evt.getSource();
            CubaButton button = actionButtons.get(action);
            if (button != null && Action.PROP_CAPTION.equals(evt.getPropertyName())) {
                button.setCaption(action.getCaption());
            } else if (button != null) {
                button.setEnabled(action.isEnabled());
                button.setVisible(action.isVisible());
            }
        }
    }
}
