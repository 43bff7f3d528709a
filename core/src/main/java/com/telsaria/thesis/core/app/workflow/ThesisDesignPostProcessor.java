/*
 * Adds to every compiled design, after the base post-processing, a cancel element. That element
 * opens the resolution form before cancelling, with attachments hidden and a comment required. It
 * also adds three cancellation message entries, read from the process message pack for the target
 * locale.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.app.design.DesignPostProcessor;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.error.DesignCompilationError;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.dom4j.Element;

public class ThesisDesignPostProcessor extends DesignPostProcessor {

    /**
     * Message pack from which the cancellation texts are read.
     */
    private static final String MESSAGE_PACK = "process";

    @Override
    public void processForms(Element rootElement, List<Module> modules, List<DesignCompilationError> errors) {
        super.processForms(rootElement, modules, errors);
        
        // Form for cancellation
        Element cancelEl = rootElement.addElement("cancel");
        Element screenEl = cancelEl.addElement("screen");
        screenEl.addAttribute("id", "resolution.form");
        // The before flag is set to true. The two param children that follow each carry name and
        // value attributes.
        screenEl.addAttribute("before", "true");
        Element attachmentsVisibleEl = screenEl.addElement("param");
        attachmentsVisibleEl.addAttribute("name", "attachmentsVisible");
        attachmentsVisibleEl.addAttribute("value", "false");
        Element commentRequiredEl = screenEl.addElement("param");
        commentRequiredEl.addAttribute("name", "commentRequired");
        commentRequiredEl.addAttribute("value", "true");
    }

    @Override
    public void processMessages(Properties properties, Locale locale) {
        super.processMessages(properties, locale);

        Messages messages = AppBeans.get(Messages.class);

        // put replaces any entry with the same key left by super.processMessages. Each locale gets
        // its own text from the pack.
        properties.put("Canceled.OkResult", messages.getMessage(MESSAGE_PACK, "Canceled.OkResult", locale));

        properties.put("canceledCard.msg", messages.getMessage(MESSAGE_PACK, "canceledCard.msg", locale));
        properties.put("canceledCard", messages.getMessage(MESSAGE_PACK, "canceledCard", locale));
    }
}
