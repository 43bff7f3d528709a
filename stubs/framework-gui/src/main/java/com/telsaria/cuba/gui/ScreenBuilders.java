/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.MapScreenOptions;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.ScreenOptions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

/** Fluent opening of screens and lookups from a screen, through the window manager of the UI. */
public class ScreenBuilders {

    public static final String NAME = "cuba_ScreenBuilders";

    public ScreenBuilder screen(FrameOwner origin) {
        return new ScreenBuilder(origin);
    }

    public <E extends Entity> LookupBuilder<E> lookup(Class<E> entityClass, FrameOwner origin) {
        return new LookupBuilder<>(entityClass, origin);
    }

    public <E extends Entity> LookupBuilder<E> lookup(Class<E> entityClass, com.telsaria.cuba.gui.components.AbstractWindow origin) {
        return new LookupBuilder<>(entityClass, (FrameOwner) origin);
    }

    public <E extends Entity> LookupBuilder<E> lookup(Class<E> entityClass, com.telsaria.cuba.gui.components.AbstractFrame origin) {
        return new LookupBuilder<>(entityClass, (FrameOwner) origin);
    }

    public ScreenBuilder screen(com.telsaria.cuba.gui.components.AbstractWindow origin) {
        return new ScreenBuilder(origin);
    }

    public ScreenBuilder screen(com.telsaria.cuba.gui.components.AbstractFrame origin) {
        return new ScreenBuilder(origin);
    }

    public <E extends Entity> LookupBuilder<E> lookup(Class<E> entityClass, Frame origin) {
        return new LookupBuilder<>(entityClass, origin == null ? null : origin.getFrameOwner());
    }

    protected static WindowManager.OpenType openType(OpenMode mode) {
        if (mode == OpenMode.DIALOG) {
            return WindowManager.OpenType.DIALOG;
        }
        if (mode == OpenMode.THIS_TAB) {
            return WindowManager.OpenType.THIS_TAB;
        }
        return WindowManager.OpenType.NEW_TAB;
    }

    protected static Map<String, Object> params(ScreenOptions options) {
        return options instanceof MapScreenOptions ? ((MapScreenOptions) options).getParams() : Collections.emptyMap();
    }

    protected static WindowManager windowManager() {
        WindowManagerProvider provider = AppBeans.get(WindowManagerProvider.NAME);
        return provider.get();
    }

    /** Opens a screen by id. */
    public static class ScreenBuilder {
        protected final FrameOwner origin;
        protected String screenId;
        protected OpenMode openMode = OpenMode.NEW_TAB;
        protected ScreenOptions options;

        public ScreenBuilder(FrameOwner origin) {
            this.origin = origin;
        }

        public ScreenBuilder withScreenId(String screenId) {
            this.screenId = screenId;
            return this;
        }

        public ScreenBuilder withOpenMode(OpenMode openMode) {
            this.openMode = openMode;
            return this;
        }

        public ScreenBuilder withLaunchMode(OpenMode openMode) {
            return withOpenMode(openMode);
        }

        public ScreenBuilder withOptions(ScreenOptions options) {
            this.options = options;
            return this;
        }

        /** Opens the screen and gives it. */
        public Screen build() {
            WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
            Window window = windowManager().openWindow(windowConfig.getWindowInfo(screenId), openType(openMode), params(options));
            return window.getFrameOwner();
        }

        public Screen show() {
            return build();
        }
    }

    /** Opens the lookup screen of an entity and hands the picked instances to the select handler. */
    public static class LookupBuilder<E extends Entity> {
        protected final Class<E> entityClass;
        protected final FrameOwner origin;
        protected String screenId;
        protected OpenMode openMode = OpenMode.THIS_TAB;
        protected ScreenOptions options;
        protected Consumer<Collection<E>> selectHandler;
        protected com.telsaria.cuba.gui.components.HasValue<E> field;

        public LookupBuilder(Class<E> entityClass, FrameOwner origin) {
            this.entityClass = entityClass;
            this.origin = origin;
        }

        public LookupBuilder<E> withScreenId(String screenId) {
            this.screenId = screenId;
            return this;
        }

        public LookupBuilder<E> withOpenMode(OpenMode openMode) {
            this.openMode = openMode;
            return this;
        }

        public LookupBuilder<E> withLaunchMode(OpenMode openMode) {
            return withOpenMode(openMode);
        }

        public LookupBuilder<E> withOptions(ScreenOptions options) {
            this.options = options;
            return this;
        }

        public LookupBuilder<E> withSelectHandler(Consumer<Collection<E>> selectHandler) {
            this.selectHandler = selectHandler;
            return this;
        }

        /** The field that gets the first picked instance. */
        public LookupBuilder<E> withField(com.telsaria.cuba.gui.components.HasValue<E> field) {
            this.field = field;
            return this;
        }

        /**
         * As with ScreenBuilder, build() opens the lookup screen at once in this stub, whereas in
         * CUBA build() only creates the screen and show() displays it.
         */
        @SuppressWarnings("unchecked")
        public Screen build() {
            WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
            WindowInfo info = screenId != null ? windowConfig.getWindowInfo(screenId) : windowConfig.getLookupScreen(entityClass);
            Window.Lookup lookup = windowManager().openLookup(info, items -> {
                if (selectHandler != null) {
                    selectHandler.accept((Collection<E>) items);
                }
                if (field != null && items != null && !items.isEmpty()) {
                    field.setValue((E) items.iterator().next());
                }
            }, openType(openMode), params(options));
            return lookup.getFrameOwner();
        }

        public Screen show() {
            return build();
        }
    }
}
