/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.impl.FrameImpl;
import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.gui.screen.compatibility.LegacyFrame;
import com.telsaria.cuba.gui.settings.Settings;

import java.util.Map;


/**
 * The controller of a legacy frame: it is itself the frame component (all Frame members go to an
 * in-memory frame), with init(params), messages of its pack and settings.
 */
public class AbstractFrame extends ScreenFragment implements Frame, LegacyFrame, Frame.Wrapper {

    protected FrameImpl frame = new FrameImpl();
    protected Settings settings;

    @javax.inject.Inject
    protected Messages messages;

    public AbstractFrame() {
        frame.setWrapper(this);
        frame.setFrameOwner(this);
        if (frame.getMessagesPack() == null) {
            frame.setMessagesPack(getClass().getPackage().getName());
        }
    }

    /** Called once the frame and its components are loaded; params are the screen parameters. */
    public void init(Map<String, Object> params) {
    }

    @Override
    public Object getComposition() {
        return frame;
    }

    @Override
    public String getId() {
        return frame.getId();
    }

    @Override
    public void setId(String id) {
        frame.setId(id);
    }

    protected Messages getMessages() {
        return messages != null ? messages : AppBeans.get(Messages.NAME);
    }

    @Override
    public FrameOwner getFrameOwner() {
        return this;
    }

    public String getMessage(String key) {
        return frame.getMessage(key);
    }

    public String formatMessage(String key, Object... params) {
        return frame.formatMessage(key, params);
    }

    public String getMainMessage(String key) {
        Messages messages = AppBeans.get(Messages.NAME);
        return messages.getMainMessage(key);
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void applySettings(Settings settings) {
        this.settings = settings;
    }

    public void saveSettings() {
    }

    @Override
    public void add(com.telsaria.cuba.gui.components.Component p0) {
        frame.add(p0);
    }

    @Override
    public void add(com.telsaria.cuba.gui.components.Component p0, int p1) {
        frame.add(p0, p1);
    }

    @Override
    public void addAction(com.telsaria.cuba.gui.components.Action p0) {
        frame.addAction(p0);
    }

    @Override
    public void addAction(com.telsaria.cuba.gui.components.Action p0, int p1) {
        frame.addAction(p0, p1);
    }

    @Override
    public void addStyleName(java.lang.String p0) {
        frame.addStyleName(p0);
    }

    @Override
    public com.telsaria.cuba.gui.components.Action getAction(java.lang.String p0) {
        return frame.getAction(p0);
    }

    @Override
    public java.util.Collection<com.telsaria.cuba.gui.components.Action> getActions() {
        return frame.getActions();
    }

    @Override
    public com.telsaria.cuba.gui.components.Component.Alignment getAlignment() {
        return frame.getAlignment();
    }

    @Override
    public java.lang.String getCaption() {
        return frame.getCaption();
    }

    @Override
    public com.telsaria.cuba.gui.components.Component getComponent(int p0) {
        return frame.getComponent(p0);
    }

    @Override
    public <T extends com.telsaria.cuba.gui.components.Component> T getComponent(java.lang.String p0) {
        return frame.getComponent(p0);
    }

    @Override
    public java.util.Collection<com.telsaria.cuba.gui.components.Component> getComponents() {
        return frame.getComponents();
    }

    @Override
    public com.telsaria.cuba.gui.WindowContext getContext() {
        return frame.getContext();
    }

    @Override
    public java.lang.String getDebugId() {
        return frame.getDebugId();
    }

    @Override
    public java.lang.String getDescription() {
        return frame.getDescription();
    }

    @Override
    public com.telsaria.cuba.gui.data.DsContext getDsContext() {
        return frame.getDsContext();
    }

    /** The frame it is in; in a window, the window that one is shown as (a lookup only when it was opened to pick). */
    @Override
    public com.telsaria.cuba.gui.components.Frame getFrame() {
        Frame host = frame.getFrame();
        return host instanceof Window ? host.getFrame() : host;
    }

    @Override
    public float getHeight() {
        return frame.getHeight();
    }

    @Override
    public com.telsaria.cuba.gui.components.SizeUnit getHeightSizeUnit() {
        return frame.getHeightSizeUnit();
    }

    @Override
    public java.lang.String getIcon() {
        return frame.getIcon();
    }

    @Override
    public java.lang.String getMessagesPack() {
        return frame.getMessagesPack();
    }

    @Override
    public com.telsaria.cuba.gui.components.Component getOwnComponent(java.lang.String p0) {
        return frame.getOwnComponent(p0);
    }

    @Override
    public java.util.Collection<com.telsaria.cuba.gui.components.Component> getOwnComponents() {
        return frame.getOwnComponents();
    }

    @Override
    public com.telsaria.cuba.gui.components.Component getParent() {
        return frame.getParent();
    }

    @Override
    public com.telsaria.cuba.gui.components.Component getRegisteredComponent(java.lang.String p0) {
        return frame.getRegisteredComponent(p0);
    }

    @Override
    public java.lang.String getStyleName() {
        return frame.getStyleName();
    }

    @Override
    public float getWidth() {
        return frame.getWidth();
    }

    @Override
    public com.telsaria.cuba.gui.components.SizeUnit getWidthSizeUnit() {
        return frame.getWidthSizeUnit();
    }

    @Override
    public com.telsaria.cuba.gui.WindowManager getWindowManager() {
        return frame.getWindowManager();
    }

    @Override
    public int indexOf(com.telsaria.cuba.gui.components.Component p0) {
        return frame.indexOf(p0);
    }

    @Override
    public boolean isEnabled() {
        return frame.isEnabled();
    }

    @Override
    public boolean isResponsive() {
        return frame.isResponsive();
    }

    @Override
    public boolean isValid() {
        return frame.isValid();
    }

    @Override
    public boolean isVisible() {
        return frame.isVisible();
    }

    @Override
    public com.telsaria.cuba.gui.components.Window.Editor openEditor(com.telsaria.cuba.core.entity.Entity p0, com.telsaria.cuba.gui.WindowManager.OpenType p1) {
        return frame.openEditor(p0, p1);
    }

    @Override
    public com.telsaria.cuba.gui.components.Window.Editor openEditor(java.lang.String p0, com.telsaria.cuba.core.entity.Entity p1, com.telsaria.cuba.gui.WindowManager.OpenType p2) {
        return frame.openEditor(p0, p1, p2);
    }

    @Override
    public com.telsaria.cuba.gui.components.Window.Editor openEditor(com.telsaria.cuba.core.entity.Entity p0, com.telsaria.cuba.gui.WindowManager.OpenType p1, Map<String, Object> p2) {
        return frame.openEditor(p0, p1, p2);
    }

    @Override
    public com.telsaria.cuba.gui.components.Window.Editor openEditor(java.lang.String p0, com.telsaria.cuba.core.entity.Entity p1, com.telsaria.cuba.gui.WindowManager.OpenType p2, Map<String, Object> p3) {
        return frame.openEditor(p0, p1, p2, p3);
    }

    @Override
    public com.telsaria.cuba.gui.components.Window.Editor openEditor(java.lang.String p0, com.telsaria.cuba.core.entity.Entity p1, com.telsaria.cuba.gui.WindowManager.OpenType p2, com.telsaria.cuba.gui.data.Datasource p3) {
        return frame.openEditor(p0, p1, p2, p3);
    }

    @Override
    public com.telsaria.cuba.gui.components.Window.Editor openEditor(com.telsaria.cuba.core.entity.Entity p0, com.telsaria.cuba.gui.WindowManager.OpenType p1, Map<String, Object> p2, com.telsaria.cuba.gui.data.Datasource p3) {
        return frame.openEditor(p0, p1, p2, p3);
    }

    @Override
    public com.telsaria.cuba.gui.components.Window.Editor openEditor(java.lang.String p0, com.telsaria.cuba.core.entity.Entity p1, com.telsaria.cuba.gui.WindowManager.OpenType p2, Map<String, Object> p3, com.telsaria.cuba.gui.data.Datasource p4) {
        return frame.openEditor(p0, p1, p2, p3, p4);
    }

    @Override
    public com.telsaria.cuba.gui.components.Frame openFrame(com.telsaria.cuba.gui.components.Component p0, java.lang.String p1) {
        return frame.openFrame(p0, p1);
    }

    @Override
    public com.telsaria.cuba.gui.components.Frame openFrame(com.telsaria.cuba.gui.components.Component p0, java.lang.String p1, Map<String, Object> p2) {
        return frame.openFrame(p0, p1, p2);
    }

    @Override
    public AbstractLookup openLookup(java.lang.String p0, com.telsaria.cuba.gui.components.Window.Lookup.Handler p1, com.telsaria.cuba.gui.WindowManager.OpenType p2) {
        return (AbstractLookup) frame.openLookup(p0, p1, p2);
    }

    @Override
    public com.telsaria.cuba.gui.components.Window.Lookup openLookup(java.lang.Class<? extends com.telsaria.cuba.core.entity.Entity> p0, com.telsaria.cuba.gui.components.Window.Lookup.Handler p1, com.telsaria.cuba.gui.WindowManager.OpenType p2) {
        return frame.openLookup(p0, p1, p2);
    }

    @Override
    public AbstractLookup openLookup(java.lang.String p0, com.telsaria.cuba.gui.components.Window.Lookup.Handler p1, com.telsaria.cuba.gui.WindowManager.OpenType p2, Map<String, Object> p3) {
        return (AbstractLookup) frame.openLookup(p0, p1, p2, p3);
    }

    @Override
    public com.telsaria.cuba.gui.components.Window.Lookup openLookup(java.lang.Class<? extends com.telsaria.cuba.core.entity.Entity> p0, com.telsaria.cuba.gui.components.Window.Lookup.Handler p1, com.telsaria.cuba.gui.WindowManager.OpenType p2, Map<String, Object> p3) {
        return frame.openLookup(p0, p1, p2, p3);
    }

    @Override
    public com.telsaria.cuba.gui.components.Window openWindow(java.lang.String p0, com.telsaria.cuba.gui.WindowManager.OpenType p1) {
        return frame.openWindow(p0, p1);
    }

    @Override
    public com.telsaria.cuba.gui.components.Window openWindow(java.lang.String p0, com.telsaria.cuba.gui.WindowManager.OpenType p1, Map<String, Object> p2) {
        return frame.openWindow(p0, p1, p2);
    }

    @Override
    public void registerComponent(com.telsaria.cuba.gui.components.Component p0) {
        frame.registerComponent(p0);
    }

    @Override
    public void remove(com.telsaria.cuba.gui.components.Component p0) {
        frame.remove(p0);
    }

    @Override
    public void removeAction(com.telsaria.cuba.gui.components.Action p0) {
        frame.removeAction(p0);
    }

    @Override
    public void removeAction(java.lang.String p0) {
        frame.removeAction(p0);
    }

    @Override
    public void removeAll() {
        frame.removeAll();
    }

    @Override
    public void removeAllActions() {
        frame.removeAllActions();
    }

    @Override
    public void removeStyleName(java.lang.String p0) {
        frame.removeStyleName(p0);
    }

    @Override
    public void setAlignment(com.telsaria.cuba.gui.components.Component.Alignment p0) {
        frame.setAlignment(p0);
    }

    @Override
    public void setCaption(java.lang.String p0) {
        frame.setCaption(p0);
    }

    @Override
    public void setContext(com.telsaria.cuba.gui.WindowContext p0) {
        frame.setContext(p0);
    }

    @Override
    public void setDebugId(java.lang.String p0) {
        frame.setDebugId(p0);
    }

    @Override
    public void setDescription(java.lang.String p0) {
        frame.setDescription(p0);
    }

    @Override
    public void setDsContext(com.telsaria.cuba.gui.data.DsContext p0) {
        frame.setDsContext(p0);
    }

    @Override
    public void setEnabled(boolean p0) {
        frame.setEnabled(p0);
    }

    @Override
    public void setFrame(com.telsaria.cuba.gui.components.Frame p0) {
        frame.setFrame(p0);
    }

    @Override
    public void setHeight(java.lang.String p0) {
        frame.setHeight(p0);
    }

    @Override
    public void setIcon(java.lang.String p0) {
        frame.setIcon(p0);
    }

    @Override
    public void setIconFromSet(com.telsaria.cuba.gui.components.Icons.Icon p0) {
        frame.setIconFromSet(p0);
    }

    @Override
    public void setMessagesPack(java.lang.String p0) {
        frame.setMessagesPack(p0);
    }

    @Override
    public void setParent(com.telsaria.cuba.gui.components.Component p0) {
        frame.setParent(p0);
    }

    @Override
    public void setResponsive(boolean p0) {
        frame.setResponsive(p0);
    }

    @Override
    public void setStyleName(java.lang.String p0) {
        frame.setStyleName(p0);
    }

    @Override
    public void setVisible(boolean p0) {
        frame.setVisible(p0);
    }

    @Override
    public void setWidth(java.lang.String p0) {
        frame.setWidth(p0);
    }

    @Override
    public void showMessageDialog(java.lang.String p0, java.lang.String p1, com.telsaria.cuba.gui.components.Frame.MessageType p2) {
        frame.showMessageDialog(p0, p1, p2);
    }

    @Override
    public void showNotification(java.lang.String p0) {
        frame.showNotification(p0);
    }

    @Override
    public void showNotification(java.lang.String p0, com.telsaria.cuba.gui.components.Frame.NotificationType p1) {
        frame.showNotification(p0, p1);
    }

    @Override
    public void showNotification(java.lang.String p0, java.lang.String p1, com.telsaria.cuba.gui.components.Frame.NotificationType p2) {
        frame.showNotification(p0, p1, p2);
    }

    @Override
    public void showOptionDialog(java.lang.String p0, java.lang.String p1, com.telsaria.cuba.gui.components.Frame.MessageType p2, java.util.List<com.telsaria.cuba.gui.components.Action> p3) {
        frame.showOptionDialog(p0, p1, p2, p3);
    }

    @Override
    public void showOptionDialog(java.lang.String p0, java.lang.String p1, com.telsaria.cuba.gui.components.Frame.MessageType p2, com.telsaria.cuba.gui.components.Action[] p3) {
        frame.showOptionDialog(p0, p1, p2, p3);
    }

    @Override
    public void showWebPage(java.lang.String p0, Map<String, Object> p1) {
        frame.showWebPage(p0, p1);
    }

    @Override
    public void unregisterComponent(com.telsaria.cuba.gui.components.Component p0) {
        frame.unregisterComponent(p0);
    }

    @Override
    public <X> X unwrap(java.lang.Class<X> p0) {
        return frame.unwrap(p0);
    }

    @Override
    public <X> X unwrapComposition(java.lang.Class<X> p0) {
        return frame.unwrapComposition(p0);
    }

    @Override
    public void validate() throws com.telsaria.cuba.gui.components.ValidationException {
        frame.validate();
    }

    @Override
    public boolean validateAll() {
        return frame.validateAll();
    }


    /** Adds a timer that lives as long as the frame's window. */
    public void addFacet(Timer timer) {
        Frame window = getFrame();
        if (window instanceof Window) {
            ((Window) window).addTimer(timer);
        } else {
            timer.setFrame(this);
        }
    }

    private com.telsaria.bali.events.EventHub eventHub;

    /** The hub of the frame's own events (a frame that is a component delivers its events through it). */
    protected com.telsaria.bali.events.EventHub getEventHub() {
        if (eventHub == null) {
            eventHub = new com.telsaria.bali.events.EventHub();
        }
        return eventHub;
    }

    /** Delivers an event to the listeners subscribed to its type. */
    protected <E> void fireEvent(Class<E> eventType, E event) {
        if (eventHub != null) {
            eventHub.publish(eventType, event);
        }
    }
}
