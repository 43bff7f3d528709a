/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.gui.WindowManager.OpenType;
import com.telsaria.cuba.gui.components.Frame;

import java.util.Map;

/** What a window was opened with: its open type and parameters. */
public interface WindowContext {

    Frame getFrame();

    OpenType getOpenType();

    Map<String, Object> getParams();

    <T> T getParamValue(String param);

    /** How the window was opened (its open mode). */
    default Screens.LaunchMode getLaunchMode() {
        return getOpenType() == null ? null : getOpenType().getOpenMode();
    }
}
