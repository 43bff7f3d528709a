/* Stand-in for the framework's web client (JMX console), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.ui.jmxcontrol.inspect;

import com.telsaria.cuba.core.global.AppBeans;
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
 * operations, one row each in list order, in the "operations" box: its name, a field per parameter and an Invoke
 * button that runs it and shows its result.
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
            BoxLayout row = (BoxLayout) componentsFactory.createComponent(com.telsaria.cuba.gui.components.HBoxLayout.NAME);
            row.setSpacing(true);
            Label label = (Label) componentsFactory.createComponent(Label.NAME);
            label.setValue(operation.getName());
            row.add(label);
            java.util.List<com.telsaria.cuba.gui.components.TextField> fields = new java.util.ArrayList<>();
            for (String type : operation.getSignature()) {
                com.telsaria.cuba.gui.components.TextField field = (com.telsaria.cuba.gui.components.TextField)
                        componentsFactory.createComponent(com.telsaria.cuba.gui.components.TextField.NAME);
                field.setCaption(type);
                fields.add(field);
                row.add(field);
            }
            com.telsaria.cuba.gui.components.Button invoke = (com.telsaria.cuba.gui.components.Button)
                    componentsFactory.createComponent(com.telsaria.cuba.gui.components.Button.NAME);
            invoke.setAction(new com.telsaria.cuba.gui.components.AbstractAction("invoke_" + operation.getName()) {
                @Override
                public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                    invokeOperation(operation, fields);
                }

                @Override
                public String getCaption() {
                    return "Invoke";
                }
            });
            row.add(invoke);
            operations.add(row);
        }
    }

    /** Runs the operation with the fields' values (converted to its parameters' types) and shows its result. */
    protected void invokeOperation(ManagedBeanOperation operation, java.util.List<com.telsaria.cuba.gui.components.TextField> fields) {
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            String text = (String) fields.get(i).getValue();
            String type = operation.getSignature()[i];
            values[i] = text == null ? null
                    : "int".equals(type) || Integer.class.getName().equals(type) ? Integer.valueOf(text.trim())
                    : "long".equals(type) || Long.class.getName().equals(type) ? Long.valueOf(text.trim())
                    : "boolean".equals(type) || Boolean.class.getName().equals(type) ? Boolean.valueOf(text.trim())
                    : text;
        }
        String result;
        try {
            result = String.valueOf(AppBeans.<com.telsaria.cuba.web.jmx.JmxControlAPI>get(
                    com.telsaria.cuba.web.jmx.JmxControlAPI.NAME).invokeOperation(operation, values));
        } catch (RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            result = cause.getCause() != null ? String.valueOf(cause.getCause()) : String.valueOf(cause);
        }
        // This stub shows the result in a message dialog, while the framework's console opens its
        // operation result window with the result or the exception.
        showMessageDialog(operation.getName(), result, com.telsaria.cuba.gui.components.Frame.MessageType.CONFIRMATION);
    }
}
