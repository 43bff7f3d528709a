/*
 * Replaces the base JMX operation result with the full stack trace when params carry an exception
 * under the key "exception". With no exception, the base result stays as it is.
 */
package com.telsaria.thesis.web.app.jmxcontrol;

import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.web.app.ui.jmxcontrol.inspect.operation.OperationResultWindow;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.vaadin.shared.ui.ContentMode;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ThesisJmxOperationResultWindow extends OperationResultWindow {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        Throwable ex = (Throwable) params.get("exception");
        if (ex != null) {
            // Proxy calls wrap undeclared checked exceptions this way, so the cause is shown
            // instead of the wrapper.
            if (ex instanceof UndeclaredThrowableException) {
                ex = ex.getCause();
            }
            Label traceLabel = (Label) AppConfig.getFactory().createComponent("label");
            traceLabel.setValue(ExceptionUtils.getStackTrace(ex));

            com.vaadin.ui.Label vaadinLbl = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(traceLabel);
            // Preformatted mode keeps the trace's line breaks and indentation.
            vaadinLbl.setContentMode(ContentMode.PREFORMATTED);

            traceLabel.setValue(ExceptionUtils.getStackTrace(ex));

            resultContainer.removeAll();
            resultContainer.add(traceLabel);
        }
    }

}
