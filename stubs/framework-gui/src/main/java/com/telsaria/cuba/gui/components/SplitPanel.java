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
}
