/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** How an options component captions its items. */
public enum CaptionMode {
    ITEM, PROPERTY, MAP_ENTRY
}
