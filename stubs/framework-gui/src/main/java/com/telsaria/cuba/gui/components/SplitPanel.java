/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Two components side by side or one above the other, with a movable split. */
public interface SplitPanel extends ComponentContainer, Component.BelongToFrame, Component.HasCaption, Component.HasIcon {

    String NAME = "split";

    int ORIENTATION_VERTICAL = 0;
    int ORIENTATION_HORIZONTAL = 1;

    int getOrientation();

    void setOrientation(int orientation);

    void setSplitPosition(int pos);

    void setSplitPosition(int pos, int unit);

    void setSplitPosition(int pos, int unit, boolean reversePosition);

    float getSplitPosition();

    int getSplitPositionUnit();

    boolean isSplitPositionReversed();

    void setLocked(boolean locked);

    boolean isLocked();

    void setMinSplitPosition(int pos, int unit);

    void setMaxSplitPosition(int pos, int unit);

    /** Listens to the user's moves of the split. */
    void addSplitPositionChangeListener(java.util.function.Consumer<SplitPositionChangeEvent> listener);

    /** The split was moved. */
    class SplitPositionChangeEvent extends java.util.EventObject {
        private final float prevPosition;
        private final float position;

        public SplitPositionChangeEvent(SplitPanel source, float prevPosition, float position) {
            super(source);
            this.prevPosition = prevPosition;
            this.position = position;
        }
    }
}
