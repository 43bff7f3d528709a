/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.ui.jmxcontrol.inspect.operation;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.ScrollBoxLayout;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;

import java.util.Map;

import javax.inject.Inject;

/**
 * The result of a JMX operation run from the JMX console: the "result" parameter's text in the result
 * container, or the "exception" parameter's message.
 */
public class OperationResultWindow extends AbstractWindow {

    @Inject
    protected ScrollBoxLayout resultContainer;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        Object result = params.get("result");
        Throwable exception = (Throwable) params.get("exception");
        Label label = componentsFactory.createComponent(Label.class);
        label.setValue(exception != null ? String.valueOf(exception.getMessage()) : String.valueOf(result));
        resultContainer.add(label);
    }
}
