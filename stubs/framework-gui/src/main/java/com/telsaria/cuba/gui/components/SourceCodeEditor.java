/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.gui.components.autocomplete.Suggester;

/** A text field for source code, with highlighting and suggestions. */
public interface SourceCodeEditor extends Field<String> {

    String NAME = "sourceCodeEditor";

    enum Mode {
        Java, HTML, XML, Groovy, SQL, JavaScript, Properties, CSS, SCSS, Text
    }

    Mode getMode();

    void setMode(Mode mode);

    void setSuggester(Suggester suggester);

    com.telsaria.cuba.gui.components.autocomplete.AutoCompleteSupport getAutoCompleteSupport();

    void setShowGutter(boolean showGutter);

    boolean isShowGutter();

    void setHighlightActiveLine(boolean highlightActiveLine);

    boolean isHighlightActiveLine();

    /** The text as shown in the field, unconverted. */
    default String getRawValue() {
        Object value = getValue();
        return value == null ? "" : value.toString();
    }
}
