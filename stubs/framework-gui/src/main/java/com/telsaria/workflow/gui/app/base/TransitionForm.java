/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base;

import com.telsaria.workflow.gui.base.action.AbstractForm;

/** The form a process transition opens before it is taken. */
public class TransitionForm extends AbstractForm {
}
