/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

import com.telsaria.cuba.gui.model.DataContext;

/** The data of a screen: its data context. */
public interface ScreenData {

    DataContext getDataContext();
}
