/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.impl;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Icons;
import com.telsaria.cuba.gui.components.SizeUnit;
import com.telsaria.cuba.gui.components.Validatable;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.screen.FrameOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An in-memory frame: holds its child components (and every component registered in it by id), its
 * actions, datasources and messages pack. Opening screens and showing messages go to the window manager
 * of the current UI.
 */
public class FrameImpl implements Frame {

    protected String id;
    protected Component parent;
    protected Frame frame;
    protected boolean enabled = true;
    protected boolean visible = true;
    protected boolean responsive;
    protected String debugId;
    protected float width = -1;
    protected SizeUnit widthUnit = SizeUnit.PIXELS;
    protected float height = -1;
    protected SizeUnit heightUnit = SizeUnit.PIXELS;
    protected Alignment alignment = Alignment.TOP_LEFT;
    protected final Set<String> styles = new LinkedHashSet<>();
    protected String caption;
    protected String description;
    protected String icon;

    protected final List<Component> ownComponents = new ArrayList<>();
    protected final Map<String, Component> registered = new LinkedHashMap<>();
    protected final List<Action> actions = new ArrayList<>();

    protected WindowContext context;
    protected DsContext dsContext;
    protected String messagesPack;
    protected FrameOwner frameOwner;
    protected Frame wrapper;

    /** The frame (controller) that the outside sees for this one: the screen controller wrapping it. */
    public void setWrapper(Frame wrapper) {
        this.wrapper = wrapper;
    }

    protected Frame self() {
        return wrapper != null ? wrapper : this;
    }

    public void setFrameOwner(FrameOwner frameOwner) {
        this.frameOwner = frameOwner;
    }

    @Override
    public FrameOwner getFrameOwner() {
        return frameOwner;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Component getParent() {
        return parent;
    }

    @Override
    public void setParent(Component parent) {
        this.parent = parent;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isResponsive() {
        return responsive;
    }

    @Override
    public void setResponsive(boolean responsive) {
        this.responsive = responsive;
    }

    @Override
    public String getDebugId() {
        return debugId;
    }

    @Override
    public void setDebugId(String id) {
        this.debugId = id;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public SizeUnit getHeightSizeUnit() {
        return heightUnit;
    }

    @Override
    public void setHeight(String height) {
        float[] v = parseSize(height);
        this.height = v[0];
        this.heightUnit = v[1] == 1 ? SizeUnit.PERCENTAGE : SizeUnit.PIXELS;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public SizeUnit getWidthSizeUnit() {
        return widthUnit;
    }

    @Override
    public void setWidth(String width) {
        float[] v = parseSize(width);
        this.width = v[0];
        this.widthUnit = v[1] == 1 ? SizeUnit.PERCENTAGE : SizeUnit.PIXELS;
    }

    /** A size text ("100%", "200px", "200", null/"" for auto) as value and unit (1 for percent). */
    public static float[] parseSize(String size) {
        if (size == null || size.trim().isEmpty() || "-1px".equals(size.trim()) || "AUTO".equalsIgnoreCase(size.trim())) {
            return new float[]{-1, 0};
        }
        String s = size.trim();
        if (s.endsWith("%")) {
            return new float[]{Float.parseFloat(s.substring(0, s.length() - 1)), 1};
        }
        // Any trailing letters are dropped and the number is kept as pixels, so "2em" gives 2
        // pixels with the PIXELS unit here, while a component of the framework keeps such a unit
        // as it is given.
        return new float[]{Float.parseFloat(s.replaceAll("[a-zA-Z]+$", "")), 0};
    }

    @Override
    public Alignment getAlignment() {
        return alignment;
    }

    @Override
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    @Override
    public String getStyleName() {
        return styles.isEmpty() ? null : String.join(" ", styles);
    }

    @Override
    public void setStyleName(String styleName) {
        styles.clear();
        if (styleName != null) {
            styles.addAll(Arrays.asList(styleName.trim().split("\\s+")));
            styles.remove("");
        }
    }

    @Override
    public void addStyleName(String styleName) {
        if (styleName != null) {
            styles.addAll(Arrays.asList(styleName.trim().split("\\s+")));
            styles.remove("");
        }
    }

    @Override
    public void removeStyleName(String styleName) {
        if (styleName != null) {
            styles.removeAll(Arrays.asList(styleName.trim().split("\\s+")));
        }
    }

    @Override
    public <X> X unwrap(Class<X> internalComponentClass) {
        if (internalComponentClass.isInstance(this)) {
            return internalComponentClass.cast(this);
        }
        // No toolkit widget stands behind this frame, unlike in the framework, where unwrap gives
        // the underlying widget. Here it gives the frame itself when it is of the asked class,
        // otherwise it asks the component that shows it, and it gives null when neither applies.
        return shownBy != null ? shownBy.unwrap(internalComponentClass) : null;
    }

    @Override
    public <X> X unwrapComposition(Class<X> internalCompositionClass) {
        return unwrap(internalCompositionClass);
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public void setIconFromSet(Icons.Icon icon) {
        this.icon = icon == null ? null : icon.source();
    }

    @Override
    public Frame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    // containers

    /** Told when the frame's own components change (the web tier lays a nested frame's components out again). */
    protected Runnable ownComponentsListener;

    /** The component that shows a frame without a composition of its own (a nested frame's box), or null. */
    protected Component shownBy;

    public Component getShownBy() {
        return shownBy;
    }

    public void setShownBy(Component shownBy) {
        this.shownBy = shownBy;
    }

    public void setOwnComponentsListener(Runnable ownComponentsListener) {
        this.ownComponentsListener = ownComponentsListener;
    }

    @Override
    public void add(Component childComponent) {
        add(childComponent, ownComponents.size());
    }

    @Override
    public void add(Component childComponent, int index) {
        ownComponents.remove(childComponent);
        ownComponents.add(Math.min(index, ownComponents.size()), childComponent);
        childComponent.setParent(self());
        if (childComponent.getId() != null) {
            registerComponent(childComponent);
        }
        if (childComponent instanceof BelongToFrame && ((BelongToFrame) childComponent).getFrame() == null) {
            ((BelongToFrame) childComponent).setFrame(self());
        }
        if (ownComponentsListener != null) {
            ownComponentsListener.run();
        }
    }

    @Override
    public void remove(Component childComponent) {
        ownComponents.remove(childComponent);
        if (childComponent.getId() != null) {
            registered.remove(childComponent.getId());
        }
        childComponent.setParent(null);
        if (ownComponentsListener != null) {
            ownComponentsListener.run();
        }
    }

    @Override
    public void removeAll() {
        for (Component c : new ArrayList<>(ownComponents)) {
            remove(c);
        }
    }

    @Override
    public int indexOf(Component component) {
        return ownComponents.indexOf(component);
    }

    @Override
    public Component getComponent(int index) {
        return index >= 0 && index < ownComponents.size() ? ownComponents.get(index) : null;
    }

    /** A component by id, or by a dotted path through nested containers ("frame.field"). */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Component> T getComponent(String id) {
        return (T) findComponent(id);
    }

    protected Component findComponent(String id) {
        Component c = registered.get(id);
        if (c != null) {
            return c;
        }
        int dot = id.indexOf('.');
        if (dot > 0) {
            Component head = getComponent(id.substring(0, dot));
            if (head instanceof Container) {
                return ((Container) head).getComponent(id.substring(dot + 1));
            }
            return null;
        }
        for (Component own : ownComponents) {
            if (id.equals(own.getId())) {
                return own;
            }
            if (own instanceof Container && !(own instanceof Frame)) {
                Component nested = ((Container) own).getComponent(id);
                if (nested != null) {
                    return nested;
                }
            }
        }
        // a nested frame's lookup of what it does not hold goes on to the frame it is in
        return frame != null && frame != this && frame != self() ? frame.getComponent(id) : null;
    }

    @Override
    public Collection<Component> getOwnComponents() {
        return Collections.unmodifiableList(ownComponents);
    }

    @Override
    public Collection<Component> getComponents() {
        List<Component> all = new ArrayList<>();
        for (Component c : ownComponents) {
            all.add(c);
            if (c instanceof Container) {
                all.addAll(((Container) c).getComponents());
            }
        }
        // the components of the nested frames (laid out in boxes of their own), validated with the window's
        for (Component c : registered.values()) {
            if (c instanceof Frame && c != self() && c != wrapper && !all.contains(c)) {
                all.addAll(((Frame) c).getComponents());
            }
        }
        return all;
    }

    @Override
    public void registerComponent(Component component) {
        if (component.getId() != null) {
            registered.put(component.getId(), component);
        }
    }

    @Override
    public void unregisterComponent(Component component) {
        if (component.getId() != null) {
            registered.remove(component.getId());
        }
    }

    @Override
    public Component getRegisteredComponent(String id) {
        return registered.get(id);
    }

    // actions

    @Override
    public void addAction(Action action, int index) {
        Action existing = getAction(action.getId());
        if (existing != null) {
            actions.set(actions.indexOf(existing), action);
        } else {
            actions.add(Math.min(index, actions.size()), action);
        }
    }

    @Override
    public void removeAction(Action action) {
        actions.remove(action);
    }

    @Override
    public Collection<Action> getActions() {
        return Collections.unmodifiableList(actions);
    }

    // context

    @Override
    public WindowContext getContext() {
        return context;
    }

    @Override
    public void setContext(WindowContext ctx) {
        this.context = ctx;
    }

    @Override
    public DsContext getDsContext() {
        return dsContext;
    }

    @Override
    public void setDsContext(DsContext dsContext) {
        this.dsContext = dsContext;
    }

    @Override
    public String getMessagesPack() {
        return messagesPack;
    }

    @Override
    public void setMessagesPack(String name) {
        this.messagesPack = name;
    }

    // validation

    @Override
    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (ValidationException e) {
            return false;
        }
    }

    @Override
    public void validate() throws ValidationException {
        for (Component c : getComponents()) {
            if (c instanceof Validatable && c.isVisible() && c.isEnabled()) {
                ((Validatable) c).validate();
            }
        }
    }

    @Override
    public boolean validateAll() {
        // This only reports the result and shows nothing for the fields that fail. A window of the
        // framework differs: its validateAll also shows the validation errors to the user before
        // it returns false.
        return isValid();
    }

    // opening screens and messages

    @Override
    public WindowManager getWindowManager() {
        WindowManagerProvider provider = AppBeans.get(WindowManagerProvider.NAME);
        return provider.get();
    }

    protected WindowConfig windowConfig() {
        return AppBeans.get(WindowConfig.NAME);
    }

    protected static Map<String, Object> params(Map<String, Object> params) {
        return params == null ? Collections.emptyMap() : params;
    }

    @Override
    public Window openWindow(String windowAlias, WindowManager.OpenType openType, Map<String, Object> params) {
        return getWindowManager().openWindow(windowConfig().getWindowInfo(windowAlias), openType, params(params));
    }

    @Override
    public Window openWindow(String windowAlias, WindowManager.OpenType openType) {
        return openWindow(windowAlias, openType, Collections.emptyMap());
    }

    @Override
    public Window.Editor openEditor(Entity item, WindowManager.OpenType openType) {
        return openEditor(item, openType, Collections.emptyMap(), null);
    }

    @Override
    public Window.Editor openEditor(Entity item, WindowManager.OpenType openType, Map<String, Object> params) {
        return openEditor(item, openType, params, null);
    }

    @Override
    public Window.Editor openEditor(Entity item, WindowManager.OpenType openType, Map<String, Object> params, Datasource parentDs) {
        return openEditor(windowConfig().getEditorScreenId(item.getMetaClass()), item, openType, params, parentDs);
    }

    @Override
    public Window.Editor openEditor(String windowAlias, Entity item, WindowManager.OpenType openType, Map<String, Object> params, Datasource parentDs) {
        return getWindowManager().openEditor(windowConfig().getWindowInfo(windowAlias), item, openType, params(params), parentDs);
    }

    @Override
    public Window.Editor openEditor(String windowAlias, Entity item, WindowManager.OpenType openType, Map<String, Object> params) {
        return openEditor(windowAlias, item, openType, params, null);
    }

    @Override
    public Window.Editor openEditor(String windowAlias, Entity item, WindowManager.OpenType openType, Datasource parentDs) {
        return openEditor(windowAlias, item, openType, Collections.emptyMap(), parentDs);
    }

    @Override
    public Window.Editor openEditor(String windowAlias, Entity item, WindowManager.OpenType openType) {
        return openEditor(windowAlias, item, openType, Collections.emptyMap(), null);
    }

    @Override
    public Window.Lookup openLookup(Class<? extends Entity> entityClass, Window.Lookup.Handler handler, WindowManager.OpenType openType) {
        return openLookup(entityClass, handler, openType, Collections.emptyMap());
    }

    @Override
    public Window.Lookup openLookup(Class<? extends Entity> entityClass, Window.Lookup.Handler handler, WindowManager.OpenType openType, Map<String, Object> params) {
        return getWindowManager().openLookup(windowConfig().getLookupScreen(entityClass), handler, openType, params(params));
    }

    @Override
    public Window.Lookup openLookup(String windowAlias, Window.Lookup.Handler handler, WindowManager.OpenType openType, Map<String, Object> params) {
        return getWindowManager().openLookup(windowConfig().getWindowInfo(windowAlias), handler, openType, params(params));
    }

    @Override
    public Window.Lookup openLookup(String windowAlias, Window.Lookup.Handler handler, WindowManager.OpenType openType) {
        return openLookup(windowAlias, handler, openType, Collections.emptyMap());
    }

    @Override
    public Frame openFrame(Component parent, String windowAlias) {
        return openFrame(parent, windowAlias, Collections.emptyMap());
    }

    @Override
    public Frame openFrame(Component parent, String windowAlias, Map<String, Object> params) {
        return getWindowManager().openFrame(self(), parent, windowConfig().getWindowInfo(windowAlias), params(params));
    }

    @Override
    public void showMessageDialog(String title, String message, MessageType messageType) {
        getWindowManager().showMessageDialog(title, message, messageType);
    }

    @Override
    public void showOptionDialog(String title, String message, MessageType messageType, Action[] actions) {
        getWindowManager().showOptionDialog(title, message, messageType, actions);
    }

    @Override
    public void showOptionDialog(String title, String message, MessageType messageType, List<Action> actions) {
        showOptionDialog(title, message, messageType, actions.toArray(new Action[0]));
    }

    @Override
    public void showNotification(String caption) {
        getWindowManager().showNotification(caption);
    }

    @Override
    public void showNotification(String caption, NotificationType type) {
        getWindowManager().showNotification(caption, type);
    }

    @Override
    public void showNotification(String caption, String description, NotificationType type) {
        getWindowManager().showNotification(caption, description, type);
    }

    @Override
    public void showWebPage(String url, Map<String, Object> params) {
        getWindowManager().showWebPage(url, params);
    }

    /** A message of this frame's pack. */
    public String getMessage(String key) {
        Messages messages = AppBeans.get(Messages.NAME);
        return messages.getMessage(messagesPack, key);
    }

    public String formatMessage(String key, Object... params) {
        Messages messages = AppBeans.get(Messages.NAME);
        return messages.formatMessage(messagesPack, key, params);
    }
}
