/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen.compatibility;

import com.telsaria.cuba.gui.data.DsContext;

/** A legacy (datasource-based) frame controller. */
public interface LegacyFrame extends com.telsaria.cuba.gui.components.Frame {

    DsContext getDsContext();
}
