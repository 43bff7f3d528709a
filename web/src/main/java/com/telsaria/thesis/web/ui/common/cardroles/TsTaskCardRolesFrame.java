/*
 * Card roles frame for tasks that shows the start-task-type option only when at least two role
 * rows have the executor code. setCard binds that option to "cardDs" once and listens to
 * tmpCardRolesDs changes, ignoring those made while the datasource is filling. procChanged
 * refreshes visibility before marking procSet. When the option is hidden after a process has been
 * set, the card's start type is reset to MANY_TASKS.
 */
package com.telsaria.thesis.web.ui.common.cardroles;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.Validatable;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.UUID;

import javax.inject.Inject;

public class TsTaskCardRolesFrame extends TsCardRolesFrame implements Validatable {

    @Inject
    protected Messages messages;
    @Inject
    protected OptionsGroup startTaskType;

    @Inject
    protected BoxLayout startTaskTypeHBox;
    /**
     * Stays false until the first procChanged, so the refresh from setCard cannot overwrite the
     * card's saved start type.
     */
    protected boolean procSet = false;

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        startTaskType.setEnabled(enabled);
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        startTaskType.setEditable(editable);
    }

    /**
     * Counts rows with code "20-Executor" and becomes visible on the second one: one executor
     * hides the option, two show it and end the loop.
     */
    protected void refreshVisibleTaskStartType() {
        boolean visible = false;
        int countExecutors = 0;
        for (UUID roleId : tmpCardRolesDs.getItemIds()) {
            if (!tmpCardRolesDs.getItemNN(roleId).getCode().equals("20-Executor")) {
                continue;
            }

            if (countExecutors > 0) {
                visible = true;
                break;
            }

            countExecutors++;
        }

        startTaskTypeHBox.setVisible(visible);

        if (!visible && procSet) {
            ((AbstractTask) card).setStartTaskType(StartTaskType.MANY_TASKS);
            startTaskType.setValue(StartTaskType.MANY_TASKS);
        }
    }

    protected void initTaskStartType() {
        // An attached datasource means initialisation already ran, so repeated setCard calls do
        // not add more listeners.
        if (startTaskType.getDatasource() != null) {
            return;
        }

        final Datasource cardDs = getDsContext().get("cardDs");
        startTaskType.setDatasource(cardDs, "startTaskType");

        refreshVisibleTaskStartType();

        tmpCardRolesDs.addCollectionChangeListener(e -> {
            if (tmpCardRolesDs.fill) {
                return;
            }
            refreshVisibleTaskStartType();
        });
    }

    @Override
    public void procChanged(Proc proc, Card card) {
        super.procChanged(proc, card);
        // Refresh runs before procSet is set, so the first process choice never resets the start
        // type; later process changes can.
        refreshVisibleTaskStartType();
        procSet = true;
    }

    @Override
    public void setCard(Card card) {
        super.setCard(card);
        initTaskStartType();
    }

    @Override
    public void validate() throws ValidationException {
        super.validate();
    }

}
