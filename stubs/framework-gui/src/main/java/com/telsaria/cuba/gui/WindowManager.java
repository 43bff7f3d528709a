/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.screen.OpenMode;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

/** The legacy screen manager: opens and closes windows and shows notifications and dialogs. */
public interface WindowManager extends Screens {

    Collection<Window> getOpenWindows();

    void selectWindowTab(Window window);

    void setWindowCaption(Window window, String caption, @Nullable String description);

    Window openWindow(WindowInfo windowInfo, OpenType openType, Map<String, Object> params);

    Window openWindow(WindowInfo windowInfo, OpenType openType);

    Window.Editor openEditor(WindowInfo windowInfo, Entity item, OpenType openType);

    Window.Editor openEditor(WindowInfo windowInfo, Entity item, OpenType openType, Map<String, Object> params);

    Window.Editor openEditor(WindowInfo windowInfo, Entity item, OpenType openType, Datasource parentDs);

    Window.Editor openEditor(WindowInfo windowInfo, Entity item, OpenType openType, Map<String, Object> params, Datasource parentDs);

    Window.Lookup openLookup(WindowInfo windowInfo, Window.Lookup.Handler handler, OpenType openType, Map<String, Object> params);

    Window.Lookup openLookup(WindowInfo windowInfo, Window.Lookup.Handler handler, OpenType openType);

    Frame openFrame(Frame parentFrame, @Nullable Component parent, WindowInfo windowInfo, Map<String, Object> params);

    Window reopen(Window window, Map<String, Object> params);

    void close(Window window);

    void closeAllWindowsWithSaving();

    void showNotification(String caption);

    void showNotification(String caption, Frame.NotificationType type);

    void showNotification(String caption, String description, Frame.NotificationType type);

    void showMessageDialog(String title, String message, Frame.MessageType messageType);

    void showOptionDialog(String title, String message, Frame.MessageType messageType, Action[] actions);

    void showWebPage(String url, @Nullable Map<String, Object> params);

    /** How a window opens; DIALOG carries its size and behaviour. */
    final class OpenType {
        public static final OpenType NEW_TAB = new OpenType(OpenMode.NEW_TAB, false);
        public static final OpenType THIS_TAB = new OpenType(OpenMode.THIS_TAB, false);
        public static final OpenType DIALOG = new OpenType(OpenMode.DIALOG, false);
        public static final OpenType NEW_WINDOW = new OpenType(OpenMode.NEW_WINDOW, false);

        private final OpenMode openMode;
        private final boolean mutable;
        private Float width;
        private Float height;
        private Boolean closeable;
        private Boolean resizable;
        private Boolean modal;
        private Boolean maximized;
        private com.telsaria.cuba.gui.components.SizeUnit widthUnit;
        private com.telsaria.cuba.gui.components.SizeUnit heightUnit;

        public OpenType(OpenMode openMode) {
            this(openMode, true);
        }

        private OpenType(OpenMode openMode, boolean mutable) {
            this.openMode = openMode;
            this.mutable = mutable;
        }

        private OpenType edit() {
            if (mutable) {
                return this;
            }
            OpenType t = new OpenType(openMode, true);
            t.width = width;
            t.height = height;
            t.closeable = closeable;
            t.resizable = resizable;
            t.modal = modal;
            t.maximized = maximized;
            t.widthUnit = widthUnit;
            t.heightUnit = heightUnit;
            return t;
        }

        public OpenMode getOpenMode() {
            return openMode;
        }

        public Float getWidth() {
            return width;
        }

        public OpenType setWidth(Number width) {
            OpenType t = edit();
            t.width = width == null ? null : width.floatValue();
            return t;
        }

        /**
         * This stub strips only "px" and leaves widthUnit as it was, so "50%" throws
         * NumberFormatException, whereas the framework's OpenType parses the unit and stores it in
         * widthUnit.
         */
        public OpenType setWidth(String width) {
            return setWidth(Float.valueOf(width.replace("px", "").trim()));
        }

        public OpenType width(Number width) {
            return setWidth(width);
        }

        public OpenType setWidthUnit(com.telsaria.cuba.gui.components.SizeUnit widthUnit) {
            OpenType t = edit();
            t.widthUnit = widthUnit;
            return t;
        }

        public OpenType setHeightUnit(com.telsaria.cuba.gui.components.SizeUnit heightUnit) {
            OpenType t = edit();
            t.heightUnit = heightUnit;
            return t;
        }

        public Float getHeight() {
            return height;
        }

        public OpenType setHeight(Number height) {
            OpenType t = edit();
            t.height = height == null ? null : height.floatValue();
            return t;
        }

        /**
         * As in setWidth(String), only "px" is stripped and heightUnit is not set here, unlike the
         * framework's OpenType, which parses and keeps the unit.
         */
        public OpenType setHeight(String height) {
            return setHeight(Float.valueOf(height.replace("px", "").trim()));
        }

        public OpenType height(Number height) {
            return setHeight(height);
        }

        public OpenType closeable(Boolean closeable) {
            OpenType t = edit();
            t.closeable = closeable;
            return t;
        }

        public OpenType setCloseable(Boolean closeable) {
            return closeable(closeable);
        }

        public OpenType resizable(Boolean resizable) {
            OpenType t = edit();
            t.resizable = resizable;
            return t;
        }

        public OpenType setResizable(Boolean resizable) {
            return resizable(resizable);
        }

        public OpenType modal(Boolean modal) {
            OpenType t = edit();
            t.modal = modal;
            return t;
        }

        public OpenType maximized(Boolean maximized) {
            OpenType t = edit();
            t.maximized = maximized;
            return t;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OpenType && ((OpenType) o).openMode == openMode;
        }

        @Override
        public int hashCode() {
            return openMode.hashCode();
        }

        @Override
        public String toString() {
            return openMode.name();
        }
    }
}
