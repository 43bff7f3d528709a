/* Stand-in for the framework's web client (JMX console), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.ui.jmxcontrol.inspect;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanInfo;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanOperation;

import java.util.Map;

import javax.inject.Inject;

/**
 * The window that inspects one managed bean (the "mbean" parameter): its object name in "objectName" and its
 * operations, one row each in list order, in the "operations" box.
 */
public class MbeanInspectWindow extends AbstractWindow {

    @Inject
    protected BoxLayout operations;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        ManagedBeanInfo mbean = (ManagedBeanInfo) params.get("mbean");
        if (mbean != null) {
            Label objectName = getComponent("objectName");
            if (objectName != null) {
                objectName.setValue(mbean.getObjectName());
            }
            initOperationsLayout(mbean);
        }
    }

    protected void initOperationsLayout(ManagedBeanInfo mbean) {
        for (ManagedBeanOperation operation : mbean.getOperations()) {
            Label label = (Label) componentsFactory.createComponent(Label.NAME);
            label.setValue(operation.getName());
            operations.add(label);
        }
    }
}
