/*
 * Extends the security constraint editor so that, once the base setup has run, the operation-type
 * and check-type fields can be hidden together with the grid labels that caption them, under the
 * control of an application property.
 */
package com.telsaria.thesis.web.ui.constraint;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.app.security.constraint.edit.ConstraintEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.security.entity.Constraint;

import org.apache.commons.lang.StringUtils;

public class ThesisConstraintEditor extends ConstraintEditor {

    @Override
    public void postInit() {
        super.postInit();

        hideOperationAndCheckTypes();
    }

    protected void hideOperationAndCheckTypes() {
        // Only the exact string "true" turns hiding on; a missing property or any other value
        // leaves the editor as the base class built it.
        if (!"true".equals(AppContext.getProperty("thesis.hideConstraintOperationAndCheckTypes"))) return;

        operationType.setVisible(false);
        type.setVisible(false);

        // The labels are found by matching their text against the localized captions of the
        // Constraint properties operationType and checkType.
        MetaClass mc = metadata.getClass(Constraint.class);
        String operationTypeCaption = messages.getTools().getPropertyCaption(mc, "operationType");
        String checkTypeCaption = messages.getTools().getPropertyCaption(mc, "checkType");
        for (Component component : grid.getComponents()) {
            if (component instanceof Label) {
                String labelValue = (String) ((Label) component).getValue();
                // Empty labels are skipped, and any label whose text equals either caption is
                // hidden, so another label carrying the same text would be hidden too.
                if (StringUtils.isNotEmpty(labelValue) && (labelValue.equals(operationTypeCaption) || labelValue.equals(checkTypeCaption))) {
                    component.setVisible(false);
                }
            }
        }
    }
}
