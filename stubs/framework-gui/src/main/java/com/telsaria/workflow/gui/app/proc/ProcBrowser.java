/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.proc;

import com.telsaria.cuba.gui.components.AbstractLookup;

/** The browser of the processes. */
public class ProcBrowser extends AbstractLookup {
}
