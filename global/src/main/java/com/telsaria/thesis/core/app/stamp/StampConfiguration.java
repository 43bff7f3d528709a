package com.telsaria.thesis.core.app.stamp;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;

/**
 * One stamp definition, read by Gson from a "*configuration.json" file of the stamp configurations
 * directory. The stamp is drawn either on the image {@code file} (relative to the resources
 * directory), as one line of {@code simpleText}, or on a blank canvas of {@code width} x
 * {@code height}; {@code data} holds the text lines with their positions.
 */
public class StampConfiguration implements Serializable {

    private static final long serialVersionUID = -4410378745829912231L;

    protected String name;

    protected StampConfigurationType type;

    protected String file;

    protected Boolean simpleText;

    protected Integer width;

    protected Integer height;

    protected String fontName;

    /**
     * Name of a font style: plain, bold or italic.
     */
    protected String fontStyle;

    protected Integer fontSize;

    /**
     * Font colour as "#RRGGBB" (or any form {@link Color#decode} reads).
     */
    protected String fontColor;

    protected List<StampConfigurationText> data;

    public String getName() {
        return name;
    }

    public StampConfigurationType getType() {
        return type;
    }

    public String getFile() {
        return file;
    }

    public Boolean getSimpleText() {
        return simpleText;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public String getFontColor() {
        return fontColor;
    }

    /**
     * The font colour decoded; null when none is configured.
     */
    public Color getColor() {
        return fontColor == null ? null : Color.decode(fontColor.trim());
    }

    public List<StampConfigurationText> getData() {
        return data;
    }
}
