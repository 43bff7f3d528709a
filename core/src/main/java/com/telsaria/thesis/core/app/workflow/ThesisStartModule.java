/*
 * Extends the start block of a design with an optional "mark" option. When mark is set, the start
 * node's single "Ok" transition leads to a custom "Started" activity, and that activity carries
 * the module's own transitions. writeMessages adds the captions for that activity in the requested
 * language.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.app.design.modules.StartModule;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import java.util.Locale;
import java.util.Properties;

import org.dom4j.Element;

public class ThesisStartModule extends StartModule {

    protected boolean mark;

    @Override
    public void init(Module.Context context) throws DesignCompilationException {
        super.init(context);
        if (jsOptions != null) {
            // mark stays false when the module has no options or the "mark" key is absent.
            mark = jsOptions.optBoolean("mark", false);
        }
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        if (!mark) {
            return super.writeJpdlXml(parentEl);
        } else {
            // The start element gets only the "Ok" transition. The custom "Started" element is
            // added beside it under parentEl and is the element returned.
            final Element startEl = writeJpdlMainEl(parentEl);

            final Element transitionEl = startEl.addElement("transition");
            transitionEl.addAttribute("name", "Ok");
            transitionEl.addAttribute("to", "Started");

            final Element markEl = parentEl.addElement("custom");
            markEl.addAttribute("name", "Started");
            markEl.addAttribute("class", "com.telsaria.thesis.core.activity.task.StartActivity");

            writeJpdlTransitions(markEl);
            return markEl;
        }
    }

    @Override
    public void writeMessages(Properties properties, String lang) {
        super.writeMessages(properties, lang);

        if (mark) {
            Locale locale = new Locale(lang);
            Messages messages = AppBeans.get(Messages.class);
            // The property key "Started.Ok.Result" is filled from the message key
            // "Started.OkResult", resolved for the Locale built from lang.
            properties.setProperty("Started", messages.getMessage(getClass(), "Started", locale));
            properties.setProperty("Started.Ok.Result", messages.getMessage(getClass(), "Started.OkResult", locale));
        }
    }
}
