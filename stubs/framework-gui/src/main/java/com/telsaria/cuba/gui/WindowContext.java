/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.gui.WindowManager.OpenType;
import com.telsaria.cuba.gui.components.Frame;

import java.util.Map;

/** What a window was opened with: its open type and parameters. */
public interface WindowContext extends FrameContext {

    Frame getFrame();

    OpenType getOpenType();

    Map<String, Object> getParams();

    <T> T getParamValue(String param);

    /** How the window was opened (its open mode). */
    default Screens.LaunchMode getLaunchMode() {
        return getOpenType() == null ? null : getOpenType().getOpenMode();
    }

    /** The value of the window's component of that id (null when it has none). */
    @Override
    @SuppressWarnings("unchecked")
    default <T> T getValue(String property) {
        com.telsaria.cuba.gui.components.Component c = getFrame() == null ? null : getFrame().getComponent(property);
        return c instanceof com.telsaria.cuba.gui.components.HasValue ? (T) ((com.telsaria.cuba.gui.components.HasValue) c).getValue() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    default void setValue(String property, Object value) {
        com.telsaria.cuba.gui.components.Component c = getFrame() == null ? null : getFrame().getComponent(property);
        if (c instanceof com.telsaria.cuba.gui.components.HasValue) {
            ((com.telsaria.cuba.gui.components.HasValue) c).setValue(value);
        }
    }
}
