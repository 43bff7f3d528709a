/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A field typed into as text. */
public interface TextInputField<V> extends Field<V> {

    interface MaxLengthLimited {
        int getMaxLength();

        void setMaxLength(int maxLength);
    }

    interface TrimSupported {
    }

    interface CaseConversionSupported {
    }

    enum CaseConversion {
        UPPER, LOWER, NONE
    }

    String getInputPrompt();

    void setInputPrompt(String inputPrompt);

    void selectAll();

    void setCursorPosition(int position);
}
