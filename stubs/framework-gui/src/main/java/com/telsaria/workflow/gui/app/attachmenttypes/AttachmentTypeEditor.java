/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.attachmenttypes;

import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.workflow.core.entity.AttachmentType;

/** The editor of an attachment type. */
public class AttachmentTypeEditor extends AbstractEditor<AttachmentType> {
}
