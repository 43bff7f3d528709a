/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

/** The controller that owns a frame or window: a {@link Screen} or a {@link ScreenFragment}. */
public interface FrameOwner {

    CloseAction WINDOW_CLOSE_ACTION = new StandardCloseAction("close");
    CloseAction WINDOW_DISCARD_AND_CLOSE_ACTION = new StandardCloseAction("windowDiscardAndClose");
    CloseAction WINDOW_COMMIT_AND_CLOSE_ACTION = new StandardCloseAction("windowCommitAndClose");
}
