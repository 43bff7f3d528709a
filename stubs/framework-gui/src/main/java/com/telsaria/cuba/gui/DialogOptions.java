/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

/** Size and behaviour of a window shown as a dialog, kept in memory. */
public class DialogOptions {

    /**
     * The stub has no setters for forceDialog, closeOnClickOutside, maximized, positionX or
     * positionY, so the first three are never set and the two getters always return null (center()
     * only clears them); the framework's DialogOptions can set each of these.
     */
    private Float width;
    private String widthUnit;
    private Float height;
    private String heightUnit;
    private Boolean closeable;
    private Boolean resizable;
    private Boolean modal;
    private Boolean forceDialog;
    private Boolean closeOnClickOutside;
    private Boolean maximized;
    private Integer positionX;
    private Integer positionY;

    public Float getWidth() {
        return width;
    }

    /** "px" or "%". */
    public String getWidthUnit() {
        return widthUnit;
    }

    public DialogOptions setWidth(Number width) {
        this.width = width == null ? null : width.floatValue();
        this.widthUnit = "px";
        return this;
    }

    public DialogOptions setWidth(String width) {
        String w = width.trim();
        if (w.endsWith("%")) {
            this.width = Float.valueOf(w.substring(0, w.length() - 1));
            this.widthUnit = "%";
        } else {
            this.width = Float.valueOf(w.replace("px", ""));
            this.widthUnit = "px";
        }
        return this;
    }

    public DialogOptions setWidthAuto() {
        this.width = -1f;
        this.widthUnit = "px";
        return this;
    }

    public Float getHeight() {
        return height;
    }

    /** "px" or "%". */
    public String getHeightUnit() {
        return heightUnit;
    }

    public DialogOptions setHeight(Number height) {
        this.height = height == null ? null : height.floatValue();
        this.heightUnit = "px";
        return this;
    }

    public DialogOptions setHeight(String height) {
        String h = height.trim();
        if (h.endsWith("%")) {
            this.height = Float.valueOf(h.substring(0, h.length() - 1));
            this.heightUnit = "%";
        } else {
            this.height = Float.valueOf(h.replace("px", ""));
            this.heightUnit = "px";
        }
        return this;
    }

    public DialogOptions setCloseable(Boolean closeable) {
        this.closeable = closeable;
        return this;
    }

    public DialogOptions setResizable(Boolean resizable) {
        this.resizable = resizable;
        return this;
    }

    public DialogOptions setModal(Boolean modal) {
        this.modal = modal;
        return this;
    }

    public Integer getPositionX() {
        return positionX;
    }

    public Integer getPositionY() {
        return positionY;
    }

    public DialogOptions center() {
        this.positionX = null;
        this.positionY = null;
        return this;
    }
}
