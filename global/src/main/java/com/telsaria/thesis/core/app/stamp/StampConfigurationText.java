package com.telsaria.thesis.core.app.stamp;

import java.io.Serializable;

/**
 * A text line of a stamp: the template (with ${...} parameters), its left/top position in pixels,
 * and the length after which it wraps to a second line (0 or less: never).
 */
public class StampConfigurationText implements Serializable {

    private static final long serialVersionUID = 6920177421063745851L;

    protected String value;

    protected int left;

    protected int top;

    protected int maxLength;

    public String getValue() {
        return value;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
