/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.constraint.edit;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.security.entity.Constraint;

import javax.inject.Inject;

/** The editor of an access-group constraint: its grid with the operation-type and check-type fields (from its descriptor). */
public class ConstraintEditor extends AbstractEditor<Constraint> {

    @Inject
    protected LookupField operationType;

    @Inject
    protected LookupField type;

    @Inject
    protected GridLayout grid;

    @Inject
    protected Metadata metadata;
}
