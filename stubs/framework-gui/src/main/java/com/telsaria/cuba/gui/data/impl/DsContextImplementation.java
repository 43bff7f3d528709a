/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;

/** The datasource context as its builders see it: datasources are registered in it. */
public interface DsContextImplementation extends DsContext {

    void register(Datasource datasource);
}
