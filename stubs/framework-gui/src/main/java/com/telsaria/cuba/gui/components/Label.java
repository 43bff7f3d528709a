/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A text label, plain or HTML, optionally bound to a datasource property. */
public interface Label<V> extends DatasourceComponent<V>, Component.HasCaption, Component.HasIcon,
        Component.BelongToFrame, Component.HasXmlDescriptor, HasValue<V> {

    String NAME = "label";

    boolean isHtmlEnabled();

    void setHtmlEnabled(boolean htmlEnabled);

    void setHtmlSanitizerEnabled(boolean htmlSanitizerEnabled);

    Formatter getFormatter();

    void setFormatter(Formatter formatter);

    /** The text the label shows. */
    default String getRawValue() {
        Object value = getValue();
        return value == null ? "" : value.toString();
    }
}
