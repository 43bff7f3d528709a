/*
 * Builds the single workflow process of an XPDL document: it requires exactly one WorkflowProcess
 * element, then hands its Activities, Participants and Transitions children to the Activity,
 * Participant and Transition parsers and stores the resulting maps on one process object. Import
 * errors are raised as XPDLImportException with text from the cuba_Messages bean.
 */
package com.telsaria.thesis.core.app.workflow.xpdl;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.exception.XPDLImportException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class WorkflowProcess {
    public static final String NAME = "WorkflowProcess";
    public static final String NAMES = "WorkflowProcesses";

    public String id;

    public String name;

    public Map<String, Activity> activities;

    public Map<String, Participant> participants;

    public Map<String, Transition> transitions;

    public static WorkflowProcess processWfProcesses(List<Element> elements) {
        Messages messages = (Messages) AppBeans.get("cuba_Messages");
        // Zero elements also fail here, with the same message pair, since only a size of exactly
        // one passes.
        if(elements.size() != 1) {
            throw new XPDLImportException(messages.getMessage(WorkflowProcess.class, "multipleWorkflowProcesses"),
                    messages.getMessage(WorkflowProcess.class, "multipleWorkflowProcessesDescription"));
        }
        Map<String, WorkflowProcess> workflowProcesses = new HashMap<>();
        Element element = elements.get(0);

        WorkflowProcess wfProcess = new WorkflowProcess();
        wfProcess.id = element.attributeValue("Id");
        wfProcess.name = element.attributeValue("Name");

        Element activitiesElement = element.element("Activities");
        // The Activities child is dereferenced directly, so it must be present.
        wfProcess.activities = Activity.processActivities(activitiesElement.elements("Activity"));

        Element participantsElement = element.element("Participants");
        if(participantsElement != null) {
            wfProcess.participants = Participant.processParticipants(participantsElement.elements("Participant"));
        }
        else {
            // An absent Participants block gives an empty map, so participants is not null after
            // this step.
            wfProcess.participants = new HashMap<>();
        }

        Element transitionsElement = element.element("Transitions");
        // Unlike Participants, Transitions is mandatory and its absence aborts the import.
        if(transitionsElement == null) {
            throw new XPDLImportException(messages.getMessage(WorkflowProcess.class, "noTransitions"));
        }
        wfProcess.transitions = Transition.processTransitions(transitionsElement.elements("Transition"));
        
        workflowProcesses.put(wfProcess.id, wfProcess);

        // The map holds just the one process built above, so this returns wfProcess.
        return workflowProcesses.values().iterator().next();
    }
}
