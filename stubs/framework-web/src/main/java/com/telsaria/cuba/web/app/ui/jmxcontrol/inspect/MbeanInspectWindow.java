/* Stand-in for the framework's web client (JMX console), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.ui.jmxcontrol.inspect;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanInfo;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanOperation;

import javax.inject.Inject;

/** The window that inspects one managed bean: its operations, one row each in list order, in the "operations" box. */
public class MbeanInspectWindow extends AbstractWindow {

    @Inject
    protected BoxLayout operations;

    @Inject
    protected ComponentsFactory componentsFactory;

    protected void initOperationsLayout(ManagedBeanInfo mbean) {
        for (ManagedBeanOperation operation : mbean.getOperations()) {
            Label label = (Label) componentsFactory.createComponent(Label.NAME);
            label.setValue(operation.getName());
            operations.add(label);
        }
    }
}
