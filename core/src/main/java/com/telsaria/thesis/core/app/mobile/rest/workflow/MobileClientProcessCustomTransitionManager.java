/*
 * For a TaskManagement process, builds one transition per supported custom action and stores the
 * list in the definition. Any other process gets an empty list, which still replaces whatever
 * custom transitions the definition held.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.app.mobile.rest.app.action.custom.TaskManCustomActionHandler;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.MobileClientProcessDefinition;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ProcessTransition;
import com.telsaria.thesis.core.process.TaskManagementConstants;
import com.telsaria.workflow.core.entity.Proc;

import javax.annotation.ManagedBean;
import javax.inject.Inject;
import java.util.List;

/**
 * Adds to a process definition the transitions that are not in its forms but run through the custom
 * action handlers ("executeCustomAction"): the observer actions of the TaskManagement process.
 */
@ManagedBean(MobileClientProcessCustomTransitionManager.NAME)
public class MobileClientProcessCustomTransitionManager {

    public static final String NAME = "thesis_MobileClientProcessCustomTransitionManager";

    @Inject
    protected Messages messages;

    public void addCustomTransitions(Proc proc, MobileClientProcessDefinition processDefinition) {
        List<ProcessTransition> transitions = Lists.newArrayList();
        if (TaskManagementConstants.PROC_NAME.equals(proc.getCode())) {
            for (String actionName : TaskManCustomActionHandler.SUPPORTED_ACTION_NAMES) {
                // For example, CustomTransitionName.<process code>.<action name>, looked up in
                // this class's message pack.
                String key = "CustomTransitionName." + proc.getCode() + "." + actionName;
                String locName = messages.getMessage(getClass(), key);
                transitions.add(new ProcessTransition()
                        .setName(actionName)
                        .setLocName(key.equals(locName) ? actionName : locName)
                        .setActionId("executeCustomAction")
                        .setRemoveCardFromAppFolder(false));
            }
        }
        processDefinition.setCustomTransitions(transitions);
    }
}
