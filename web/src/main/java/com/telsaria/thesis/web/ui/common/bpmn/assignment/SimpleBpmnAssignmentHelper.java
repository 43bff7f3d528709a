/*
 * Default assignment helper, a prototype-scoped Spring bean so each lookup gets a new instance,
 * with process code "Default".
 */
package com.telsaria.thesis.web.ui.common.bpmn.assignment;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SimpleBpmnAssignmentHelper.NAME)
@Scope("prototype")
public class SimpleBpmnAssignmentHelper extends BpmnAssignmentHelper {
    public static final String NAME = "thesis_SimpleBpmnAssignmentHelper";

    @Override
    public String getProcessCode() {
        return "Default";
    }
}
