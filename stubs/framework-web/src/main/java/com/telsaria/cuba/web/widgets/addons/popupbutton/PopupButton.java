/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.popupbutton;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * A button that shows its content in a popup: a click toggles the popup, which is a borderless Vaadin window
 * holding the content while the button is in a UI.
 */
public class PopupButton extends Button {

    protected Component content;
    protected boolean popupVisible;
    protected boolean autoClose = true;
    protected Window popup;
    protected final List<PopupVisibilityListener> popupVisibilityListeners = new ArrayList<>();

    public PopupButton() {
        addClickListener(event -> setPopupVisible(!popupVisible));
    }

    public Component getContent() {
        return content;
    }

    public void setContent(Component content) {
        this.content = content;
        if (popup != null) {
            popup.setContent(content);
        }
    }

    public boolean isPopupVisible() {
        return popupVisible;
    }

    public void setPopupVisible(boolean popupVisible) {
        if (this.popupVisible == popupVisible) {
            return;
        }
        this.popupVisible = popupVisible;
        UI ui = getUI();
        if (popupVisible && ui != null && content != null) {
            popup = new Window(null, content);
            popup.setResizable(false);
            popup.setDraggable(false);
            popup.setClosable(false);
            popup.addStyleName("popupbutton-popup");
            popup.addCloseListener(e -> {
                popup = null;
                setPopupVisible(false);
            });
            // the popup drops down under its button (not in the page's middle) and goes at a click elsewhere
            popup.setPositionX(0);
            popup.setPositionY(0);
            // found by its own style name: buttons of a window and of a dialog over it may share an id
            String key = "popupbutton-" + getConnectorId();
            addStyleName(key);
            popup.setId(key + "-popup");
            ui.addWindow(popup);
            ui.getPage().getJavaScript().execute("setTimeout(function() {"
                    + "var b = document.getElementsByClassName('" + key + "')[0], w = document.getElementById('" + popup.getId() + "');"
                    + "if (!b || !w) return;"
                    // placed again at each scroll (e.g. of its form's content): the button moves, the popup with it
                    + "var place = function() { if (!document.getElementById('" + popup.getId() + "')) {"
                    + " document.removeEventListener('scroll', place, true); return; }"
                    // moved by where it is drawn (the page's own scroll shifts it) to its button's bottom left on the screen
                    + " var r = b.getBoundingClientRect(), o = w.getBoundingClientRect();"
                    + " w.style.left = (parseFloat(w.style.left || 0) + r.left - o.left) + 'px';"
                    + " w.style.top = (parseFloat(w.style.top || 0) + r.bottom - o.top) + 'px'; };"
                    + "place(); document.addEventListener('scroll', place, true);"
                    + "var away = function(e) { if (!document.getElementById('" + popup.getId() + "')) {"
                    + " document.removeEventListener('mousedown', away, true); return; }"
                    + " if (!w.contains(e.target) && !b.contains(e.target)) {"
                    + " document.removeEventListener('mousedown', away, true); b.click(); setTimeout(keep, 0); } };"
                    // the popup's window, closing, focuses the window under it: the focus goes back where the press put it
                    + "var keep = function() { var f = document.activeElement, back = function(e) {"
                    + " if (e.target !== f && e.target.contains(f)) f.focus(); }, end = function() {"
                    + " if (document.getElementById('" + popup.getId() + "')) setTimeout(end, 100);"
                    + " else document.removeEventListener('focusin', back, true); };"
                    + " document.addEventListener('focusin', back, true); end(); };"
                    + "document.addEventListener('mousedown', away, true); }, 50);");
        } else if (!popupVisible && popup != null) {
            Window window = popup;
            popup = null;
            window.setContent(null);
            window.close();
        }
        PopupVisibilityEvent event = new PopupVisibilityEvent(this);
        for (PopupVisibilityListener listener : new ArrayList<>(popupVisibilityListeners)) {
            listener.popupVisibilityChange(event);
        }
    }

    /** The popup goes with its button (its dialog closed, its window replaced). */
    @Override
    public void detach() {
        if (!getUI().isClosing()) {
            setPopupVisible(false);
        }
        super.detach();
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    /** Whether a click in the popup closes it. */
    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public void addPopupVisibilityListener(PopupVisibilityListener listener) {
        popupVisibilityListeners.add(listener);
    }

    public void removePopupVisibilityListener(PopupVisibilityListener listener) {
        popupVisibilityListeners.remove(listener);
    }

    /** Told when the popup opens or closes. */
    public interface PopupVisibilityListener extends Serializable {
        void popupVisibilityChange(PopupVisibilityEvent event);
    }

    public static class PopupVisibilityEvent extends EventObject {
        public PopupVisibilityEvent(PopupButton source) {
            super(source);
        }

        public PopupButton getPopupButton() {
            return (PopupButton) getSource();
        }

        public boolean isPopupVisible() {
            return getPopupButton().isPopupVisible();
        }
    }
}
