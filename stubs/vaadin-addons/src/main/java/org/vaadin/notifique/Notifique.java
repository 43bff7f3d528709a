/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package org.vaadin.notifique;

import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A stack of messages (newest at the top or bottom); a hidden message is removed and reported. */
public class Notifique extends CustomComponent {

    protected final VerticalLayout root = new VerticalLayout();
    protected final List<Message> messages = new ArrayList<>();
    protected final boolean autoScroll;
    protected boolean fillFromTop = true;
    protected int visibleCount;
    protected HideListener hideListener;

    public Notifique(boolean autoScroll) {
        this.autoScroll = autoScroll;
        root.setMargin(false);
        root.setSpacing(false);
        setCompositionRoot(root);
    }

    public void setFillFromTop(boolean fillFromTop) {
        this.fillFromTop = fillFromTop;
    }

    /**
     * This stub only stores the count and never applies it, so every added message stays shown;
     * the add-on uses it to limit how many messages are visible at once.
     */
    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
    }

    public void setHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    /** Adds a message showing the layout. */
    public Message addCssLayoutMessage(CssLayout layout) {
        Message message = new Message(layout);
        messages.add(message);
        if (fillFromTop) {
            root.addComponent(layout);
        } else {
            root.addComponent(layout, 0);
        }
        return message;
    }

    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public void clear() {
        messages.clear();
        root.removeAllComponents();
    }

    public interface HideListener extends Serializable {
        void messageHide(Message message);
    }

    /** One message: its content and the data the caller attached. */
    public class Message implements Serializable {
        private final Component content;
        private Object data;
        private boolean visible = true;

        protected Message(Component content) {
            this.content = content;
        }

        public Component getComponent() {
            return content;
        }

        public Component getAnimatedContent() {
            return content;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * The stub removes the message at once, with no hiding animation.
         */
        public void hide() {
            if (!visible) {
                return;
            }
            visible = false;
            messages.remove(this);
            root.removeComponent(content);
            if (hideListener != null) {
                hideListener.messageHide(this);
            }
        }
    }
}
