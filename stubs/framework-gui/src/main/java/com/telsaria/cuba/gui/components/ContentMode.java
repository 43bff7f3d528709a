/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** How text is shown: plain, preformatted or HTML. */
public enum ContentMode {
    TEXT, PREFORMATTED, HTML
}
