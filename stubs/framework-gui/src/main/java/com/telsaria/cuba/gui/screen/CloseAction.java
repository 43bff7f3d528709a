/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

/** Why a screen is closed. */
public interface CloseAction {
}
