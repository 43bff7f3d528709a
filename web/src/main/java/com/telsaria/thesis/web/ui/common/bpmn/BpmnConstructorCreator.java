/*
 * Chooses and prepares the constructor that builds a BPMN repository for a process. The process
 * code selects a prototype bean name from a map that has to be set through the setter before use;
 * unmapped codes fall back to the simple constructor bean. The new instance is initialised with
 * the creation data and helper before it is returned.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.web.ui.common.bpmn.constructors.BpmnRepositoryConstructor;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component(BpmnConstructorCreator.NAME)
public class BpmnConstructorCreator {

    public static final String NAME = "thesis_BpmnConstructorCreator";

    protected Map<String, String> constructorBeanNames;

    public BpmnRepositoryConstructor getBpmnRepositoryConstructor(BpmnCreation creation, BpmnCreationHelper creationHelper) {
        try {
            String beanName = constructorBeanNames.get(creation.proc.getCode());
            if (beanName == null) {
                beanName = "thesis_SimpleBpmnRepositoryConstructor";
            }

            // A prototype lookup yields a new instance on every call. Any failure in the lookup,
            // the map access or init is rethrown as a RuntimeException with a fixed message.
            BpmnRepositoryConstructor constructor = AppBeans.getPrototype(beanName);
            constructor.init(creation, creationHelper);
            return constructor;
        } catch (Exception e) {
            throw new RuntimeException("Something wrong with bpmn constructor definition");
        }
    }

    public Map<String, String> getConstructorBeanNames() {
        return constructorBeanNames;
    }

    public void setConstructorBeanNames(Map<String, String> constructorBeanNames) {
        this.constructorBeanNames = constructorBeanNames;
    }
}
