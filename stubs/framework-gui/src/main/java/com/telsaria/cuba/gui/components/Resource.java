/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Where an image or other resource a component shows comes from. */
public interface Resource {
}
