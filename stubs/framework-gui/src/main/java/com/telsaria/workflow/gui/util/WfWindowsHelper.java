/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.util;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.UiControllerUtils;

/** Finds frames and screens from a frame. */
public class WfWindowsHelper {

    /** The nested frame of that id (the frame component itself, or the frame it wraps). */
    @SuppressWarnings("unchecked")
    public static <T extends Frame> T getFrameById(Frame frame, String frameId) {
        Component component = frame.getComponent(frameId);
        return component instanceof Frame ? (T) component : null;
    }

    /** The screen a frame belongs to. */
    public static Screen getScreen(Frame frame) {
        FrameOwner owner = frame.getFrameOwner();
        return owner == null ? null : UiControllerUtils.getScreen(owner);
    }
}
