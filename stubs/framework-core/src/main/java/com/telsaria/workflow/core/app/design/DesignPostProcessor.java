/* Stand-in for the framework (workflow core tier): the last pass of a design's compilation, written from the project's callers. */
package com.telsaria.workflow.core.app.design;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.error.DesignCompilationError;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/** Writes the modules' forms into forms.xml and adds the standard states' captions to the messages. */
@Component(DesignPostProcessor.NAME)
public class DesignPostProcessor {

    public static final String NAME = "workflow_DesignPostProcessor";

    /** The card states every process has. */
    protected static final String[] STANDARD_STATES = {"Started", "Finished", "Canceled"};

    @Inject
    protected Messages messages;

    public void processForms(Element rootElement, List<Module> modules, List<DesignCompilationError> errors) {
        for (Module module : modules) {
            try {
                module.writeFormsXml(rootElement);
            } catch (DesignCompilationException e) {
                errors.add(new DesignCompilationError(module.getName(), e.getMessage()));
            }
        }
    }

    public void processMessages(Properties properties, Locale locale) {
        for (String state : STANDARD_STATES) {
            if (!properties.containsKey(state)) {
                properties.put(state, messages.getMessage(DesignPostProcessor.class, state, locale));
            }
        }
    }
}
