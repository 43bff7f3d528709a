/*
 * Exposes the base constructor unchanged as a prototype-scoped Spring bean, so each lookup gets a
 * fresh instance with its own roles map.
 */
package com.telsaria.thesis.web.ui.common.bpmn.constructors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SimpleBpmnRepositoryConstructor.NAME)
@Scope("prototype")
public class SimpleBpmnRepositoryConstructor extends BpmnRepositoryConstructor {

    public static final String NAME = "thesis_SimpleBpmnRepositoryConstructor";
    
}
