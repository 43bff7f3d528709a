/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.export;

import java.io.InputStream;

/** Gives the content of a download. */
public interface ExportDataProvider {

    InputStream provide();
}
