/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.constraint.edit;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.security.entity.Constraint;
import com.telsaria.cuba.security.entity.ConstraintCheckType;
import com.telsaria.cuba.security.entity.ConstraintOperationType;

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

    /** The operation types and check types a constraint takes (the enums' captions). */
    @Override
    public void init(java.util.Map<String, Object> params) {
        super.init(params);
        operationType.setOptionsEnum(ConstraintOperationType.class);
        type.setOptionsEnum(ConstraintCheckType.class);
    }

    /** A new constraint reads rows, checked in the database, unless set otherwise. */
    @Override
    protected void initNewItem(Constraint item) {
        super.initNewItem(item);
        if (item.getOperationType() == null) {
            item.setOperationType(ConstraintOperationType.READ);
        }
        if (item.getCheckType() == null) {
            item.setCheckType(ConstraintCheckType.DATABASE);
        }
    }
}
