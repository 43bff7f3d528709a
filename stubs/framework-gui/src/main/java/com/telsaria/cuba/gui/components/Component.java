/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.Collection;

import javax.annotation.Nullable;

import org.dom4j.Element;

/** A visual component: identity, place in the tree, visibility, size and style, kept in memory. */
public interface Component {

    int AUTO_SIZE_PX = -1;
    String AUTO_SIZE = "-1px";
    String FULL_SIZE = "100%";

    String getId();

    void setId(String id);

    Component getParent();

    void setParent(Component parent);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isResponsive();

    void setResponsive(boolean responsive);

    String getDebugId();

    void setDebugId(String id);

    float getHeight();

    SizeUnit getHeightSizeUnit();

    void setHeight(String height);

    float getWidth();

    SizeUnit getWidthSizeUnit();

    void setWidth(String width);

    default void setWidthFull() {
        setWidth(FULL_SIZE);
    }

    default void setSizeFull() {
        setWidth(FULL_SIZE);
        setHeight(FULL_SIZE);
    }

    default void setWidthAuto() {
        setWidth(AUTO_SIZE);
    }

    Alignment getAlignment();

    void setAlignment(Alignment alignment);

    String getStyleName();

    void setStyleName(String styleName);

    void addStyleName(String styleName);

    void removeStyleName(String styleName);

    <X> X unwrap(Class<X> internalComponentClass);

    <X> X unwrapComposition(Class<X> internalCompositionClass);

    enum Alignment {
        TOP_RIGHT, TOP_LEFT, TOP_CENTER, MIDDLE_RIGHT, MIDDLE_LEFT, MIDDLE_CENTER, BOTTOM_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER
    }

    interface Container extends Component {
        void add(Component childComponent);

        void remove(Component childComponent);

        void removeAll();

        @Nullable
        default Component getOwnComponent(String id) {
            for (Component c : getOwnComponents()) {
                if (id.equals(c.getId())) {
                    return c;
                }
            }
            return null;
        }

        @Nullable
        <T extends Component> T getComponent(String id);

        default <T extends Component> T getComponentNN(String id) {
            T component = getComponent(id);
            if (component == null) {
                throw new IllegalArgumentException("Unable to find component with id " + id);
            }
            return component;
        }

        Collection<Component> getOwnComponents();

        default java.util.stream.Stream<Component> getOwnComponentsStream() {
            return getOwnComponents().stream();
        }

        /** The own components and, in order, those of the containers among them. */
        default Collection<Component> getComponents() {
            java.util.List<Component> all = new java.util.ArrayList<>();
            for (Component c : getOwnComponents()) {
                all.add(c);
                if (c instanceof Container) {
                    all.addAll(((Container) c).getComponents());
                }
            }
            return all;
        }
    }

    interface OrderedContainer extends Container {
        void add(Component childComponent, int index);

        int indexOf(Component component);

        @Nullable
        Component getComponent(int index);
    }

    interface HasCaption extends Component {
        String getCaption();

        void setCaption(String caption);

        String getDescription();

        void setDescription(String description);
    }

    interface HasIcon extends Component {
        String getIcon();

        void setIcon(String icon);

        void setIconFromSet(Icons.Icon icon);
    }

    interface BelongToFrame extends Component {
        Frame getFrame();

        void setFrame(Frame frame);
    }

    interface HasXmlDescriptor extends Component {
        Element getXmlDescriptor();

        void setXmlDescriptor(Element element);
    }

    interface Editable extends Component {
        boolean isEditable();

        void setEditable(boolean editable);
    }

    /** Moves the input focus to the component, when it can take it. */
    default void requestFocus() {
        if (this instanceof Focusable) {
            ((Focusable) this).focus();
        }
    }

    interface Focusable extends Component {
        void focus();

        default void requestFocus() {
            focus();
        }

        int getTabIndex();

        void setTabIndex(int tabIndex);
    }

    interface Wrapper extends Component {
        Object getComposition();
    }

    interface Disposable {
        void dispose();
    }

    /** Visible, and so are all its parents. */
    default boolean isVisibleRecursive() {
        return isVisible() && (getParent() == null || getParent().isVisibleRecursive());
    }

    /** Enabled, and so are all its parents. */
    default boolean isEnabledRecursive() {
        return isEnabled() && (getParent() == null || getParent().isEnabledRecursive());
    }
}
