/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A formatted-text field. */
public interface RichTextArea extends Field<String> {

    String NAME = "richTextArea";
}
