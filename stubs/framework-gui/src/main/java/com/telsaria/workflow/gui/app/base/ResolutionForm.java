/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base;

import com.telsaria.workflow.gui.base.action.AbstractForm;

/** The form an assignment's transition opens for the resolution (comment and attachments). */
public class ResolutionForm extends AbstractForm {
}
