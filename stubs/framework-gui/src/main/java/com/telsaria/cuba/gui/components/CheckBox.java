/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A yes/no field. */
public interface CheckBox extends Field<Boolean> {

    String NAME = "checkBox";
}
