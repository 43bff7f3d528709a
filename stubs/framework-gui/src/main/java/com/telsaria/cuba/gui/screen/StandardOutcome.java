/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

/** The usual outcomes of closing a screen. */
public enum StandardOutcome {
    COMMIT(FrameOwner.WINDOW_COMMIT_AND_CLOSE_ACTION),
    DISCARD(FrameOwner.WINDOW_DISCARD_AND_CLOSE_ACTION),
    CLOSE(FrameOwner.WINDOW_CLOSE_ACTION);

    private final CloseAction closeAction;

    StandardOutcome(CloseAction closeAction) {
        this.closeAction = closeAction;
    }

    public CloseAction getCloseAction() {
        return closeAction;
    }
}
