/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A field that shows a hint while it is empty. */
public interface HasInputPrompt {

    String getInputPrompt();

    void setInputPrompt(String inputPrompt);
}
