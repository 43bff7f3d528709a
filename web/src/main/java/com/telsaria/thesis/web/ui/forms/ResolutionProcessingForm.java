/*
 * Shows the card's resolution and planned finish date as read-only fields and offers buttons that
 * process the resolution. The create popup and the complete button get actions from
 * createProcessResolutionAction, keyed by action name. Cancel just closes the form. The doc field
 * used here is inherited and must already be set by super.init.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.ResizableTextArea;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Map;

import javax.inject.Inject;

public class ResolutionProcessingForm extends AbstractResolutionForm {

    @Inject
    protected UserSession userSession;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        ResizableTextArea resolution = (ResizableTextArea) getComponent("resolution");
        DateField finishDatePlan = (DateField) getComponent("finishDatePlan");
        // The values are copied into the fields and not bound, so they show the state at opening
        // and cannot be edited.
        resolution.setValue(doc.getResolution());
        finishDatePlan.setValue(doc.getFinishDatePlan());
        finishDatePlan.setDateFormat("dd.MM.yyyy");
        resolution.setEditable(false);
        finishDatePlan.setEditable(false);

        initCreateButton();

        Button completeResolution = (Button) getComponent("completeResolution");
        completeResolution.setAction(createProcessResolutionAction("completeResolution"));

        Button cancel = (Button) getComponent("cancel");
        cancel.setAction(new AbstractAction("actions.Cancel") {
            @Override
            public void actionPerform(Component component) {
                close("cancel", true);
            }
        });
    }

    /**
     * Adds four create options to the popup button, each one a resolution processing action keyed
     * by its name.
     */
    protected void initCreateButton() {
        PopupButton createButton = (PopupButton) getComponent("createButton");
        createButton.addAction(createProcessResolutionAction("createTask"));
        createButton.addAction(createProcessResolutionAction("createDoc"));
        createButton.addAction(createProcessResolutionAction("createTaskGroup"));
        createButton.addAction(createProcessResolutionAction("createContract"));
    }

    public String getComment() {
        return null;
    }
}
