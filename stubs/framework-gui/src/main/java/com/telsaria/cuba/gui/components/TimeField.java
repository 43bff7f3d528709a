/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A time-of-day field. */
public interface TimeField<V> extends Field<V> {

    String NAME = "timeField";

    void setShowSeconds(boolean showSeconds);
}
