/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.WindowContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManager.OpenType;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.screen.FrameOwner;

import java.util.Map;

import javax.annotation.Nullable;

/** A frame: a container of components with its datasources, messages and the legacy screen-opening API. */
public interface Frame extends Component.OrderedContainer, Component.BelongToFrame, Component.HasCaption,
        Component.HasIcon, ActionsHolder, Component.Container, ComponentContainer, com.telsaria.cuba.gui.components.sys.FrameImplementation {

    String NAME = "frame";

    WindowContext getContext();

    void setContext(WindowContext ctx);

    DsContext getDsContext();

    void setDsContext(DsContext dsContext);

    String getMessagesPack();

    void setMessagesPack(String name);

    void registerComponent(Component component);

    void unregisterComponent(Component component);

    @Nullable
    Component getRegisteredComponent(String id);

    boolean isValid();

    void validate() throws ValidationException;

    boolean validateAll();

    FrameOwner getFrameOwner();

    WindowManager getWindowManager();

    Window openWindow(String windowAlias, OpenType openType, Map<String, Object> params);

    Window openWindow(String windowAlias, OpenType openType);

    Window.Editor openEditor(Entity item, OpenType openType);

    Window.Editor openEditor(Entity item, OpenType openType, Map<String, Object> params);

    Window.Editor openEditor(Entity item, OpenType openType, Map<String, Object> params, Datasource parentDs);

    Window.Editor openEditor(String windowAlias, Entity item, OpenType openType, Map<String, Object> params, Datasource parentDs);

    Window.Editor openEditor(String windowAlias, Entity item, OpenType openType, Map<String, Object> params);

    Window.Editor openEditor(String windowAlias, Entity item, OpenType openType, Datasource parentDs);

    Window.Editor openEditor(String windowAlias, Entity item, OpenType openType);

    Window.Lookup openLookup(Class<? extends Entity> entityClass, Window.Lookup.Handler handler, OpenType openType);

    Window.Lookup openLookup(Class<? extends Entity> entityClass, Window.Lookup.Handler handler, OpenType openType, Map<String, Object> params);

    Window.Lookup openLookup(String windowAlias, Window.Lookup.Handler handler, OpenType openType, Map<String, Object> params);

    Window.Lookup openLookup(String windowAlias, Window.Lookup.Handler handler, OpenType openType);

    Frame openFrame(@Nullable Component parent, String windowAlias);

    Frame openFrame(@Nullable Component parent, String windowAlias, Map<String, Object> params);

    void showMessageDialog(String title, String message, MessageType messageType);

    void showOptionDialog(String title, String message, MessageType messageType, Action[] actions);

    void showOptionDialog(String title, String message, MessageType messageType, java.util.List<Action> actions);

    void showNotification(String caption);

    void showNotification(String caption, NotificationType type);

    void showNotification(String caption, String description, NotificationType type);

    void showWebPage(String url, @Nullable Map<String, Object> params);

    enum NotificationType {
        TRAY, TRAY_HTML, HUMANIZED, HUMANIZED_HTML, WARNING, WARNING_HTML, ERROR, ERROR_HTML;
    }

    /** A message dialog type, with its optional width, modality and size behaviour. */
    final class MessageType {
        public static final MessageType CONFIRMATION = new MessageType(0);
        public static final MessageType CONFIRMATION_HTML = new MessageType(1);
        public static final MessageType WARNING = new MessageType(2);
        public static final MessageType WARNING_HTML = new MessageType(3);

        private final int id;
        private Float width;
        private SizeUnit widthUnit;
        private Boolean modal;
        private Boolean closeOnClickOutside;
        private Boolean maximized;

        private MessageType(int id) {
            this.id = id;
        }

        private MessageType copy() {
            MessageType t = new MessageType(id);
            t.width = width;
            t.widthUnit = widthUnit;
            t.modal = modal;
            t.closeOnClickOutside = closeOnClickOutside;
            t.maximized = maximized;
            return t;
        }

        public MessageType width(Float width) {
            MessageType t = copy();
            t.width = width;
            t.widthUnit = SizeUnit.PIXELS;
            return t;
        }

        public MessageType width(String width) {
            MessageType t = copy();
            String w = width.trim();
            if (w.endsWith("%")) {
                t.width = Float.valueOf(w.substring(0, w.length() - 1));
                t.widthUnit = SizeUnit.PERCENTAGE;
            } else {
                t.width = Float.valueOf(w.endsWith("px") ? w.substring(0, w.length() - 2) : w);
                t.widthUnit = SizeUnit.PIXELS;
            }
            return t;
        }

        public MessageType modal(Boolean modal) {
            MessageType t = copy();
            t.modal = modal;
            return t;
        }

        public MessageType closeOnClickOutside(Boolean closeOnClickOutside) {
            MessageType t = copy();
            t.closeOnClickOutside = closeOnClickOutside;
            return t;
        }

        public MessageType maximized(Boolean maximized) {
            MessageType t = copy();
            t.maximized = maximized;
            return t;
        }

        /**
         * Only the width can be read back in this stub, while the framework's message type also
         * returns its width unit, modality, close-on-click-outside and maximized settings.
         */
        public Float getWidth() {
            return width;
        }
    }
}
