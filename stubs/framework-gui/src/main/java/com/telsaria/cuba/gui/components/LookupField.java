/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.function.Consumer;

/** A drop-down field picking one option. */
public interface LookupField<V> extends OptionsField<V, V> {

    String NAME = "lookupField";

    Object getNullOption();

    void setNullOption(Object nullOption);

    void setNullOptionVisible(boolean nullOptionVisible);

    FilterMode getFilterMode();

    void setFilterMode(FilterMode mode);

    void setNewOptionAllowed(boolean newOptionAllowed);

    boolean isTextInputAllowed();

    void setTextInputAllowed(boolean textInputAllowed);

    void setNewOptionHandler(Consumer<String> newOptionHandler);

    String getInputPrompt();

    void setInputPrompt(String inputPrompt);

    void setPageLength(int pageLength);

    enum FilterMode {
        NO, STARTS_WITH, CONTAINS
    }

    /** Makes a value of the text the user typed in. */
    @FunctionalInterface
    interface NewOptionHandler extends Consumer<String> {
        void addNewOption(String caption);

        @Override
        default void accept(String caption) {
            addNewOption(caption);
        }
    }

    /** The caption of the empty option: the null option's text. */
    default String getNullSelectionCaption() {
        Object nullOption = getNullOption();
        return nullOption == null ? null : nullOption.toString();
    }

    /** The caption of the empty option: set as the null option's text. */
    default void setNullSelectionCaption(String caption) {
        setNullOption(caption);
    }
}
