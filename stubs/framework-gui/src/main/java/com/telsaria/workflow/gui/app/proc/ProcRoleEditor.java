/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.proc;

import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.workflow.core.entity.ProcRole;

/** The editor of a process role. */
public class ProcRoleEditor extends AbstractEditor<ProcRole> {
}
