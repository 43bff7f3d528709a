/*
 * Builds a notification subject and body for a card change in two Groovy passes. A script at the
 * configured path produces a summary text, then a per-process ChangesNotification script turns it
 * into subject and body. If the second pass fails, a plain fallback built from the card's
 * description and localized state is used and the stack trace is logged.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.workflow.core.app.NotificationMatrixMessage;
import com.telsaria.workflow.core.entity.Card;

import groovy.lang.Binding;

import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.LogFactory;

public class ChangeActionMessageGenerator implements NotificationMatrixMessage.MessageGenerator {

    /**
     * Holds the summary from the most recent call, so an instance keeps state between
     * generateMessage invocations.
     */
    private String message;
    private String messageScriptPath;

    public ChangeActionMessageGenerator(String messageScriptPath) {
        this.messageScriptPath = messageScriptPath;
    }


    public NotificationMatrixMessage generateMessage(Map<String, Object> parameters) {
        Scripting scripting = AppBeans.get("cuba_Scripting");
        Resources resources = AppBeans.get("cuba_Resources");
        Binding attrMessageBinding = new Binding(parameters);

        // The first script must assign attrsMessage. Errors in this pass are not caught and
        // propagate to the caller.
        scripting.evaluateGroovy(resources.getResourceAsString(messageScriptPath), attrMessageBinding);
        message = (String) attrMessageBinding.getVariable("attrsMessage");

        NotificationMatrixMessage _message = new NotificationMatrixMessage(null, null);
        // The parameters must contain a Card under "card" whose process has a messages pack; the
        // cast is unchecked.
        Card c = (Card) parameters.get("card");

        // Turns the dotted pack name into a resource path; for example, "a.b.c" becomes
        // "a/b/c/ChangesNotification.groovy".
        String script = c.getProc().getMessagesPack().replaceAll("\\.", "/") + "/ChangesNotification.groovy";

        // Writes into the caller's map, so the second script can read the summary as message and
        // the current time as currentTs.
        parameters.put("message", message);
        parameters.put("currentTs", AppBeans.get(TimeSource.class).currentTimestamp());

        try {
            Binding binding = new Binding(parameters);

            scripting.evaluateGroovy(resources.getResourceAsString(script), binding);
            // The second script must define subject and body. A missing or null value raises an
            // exception that lands in the fallback below.
            _message.setSubject(binding.getVariable("subject").toString());
            _message.setBody(binding.getVariable("body").toString());
        } catch (Exception e) {
            _message.setSubject(String.format("%s - %s", c.getDescription(), c.getLocState()));
            _message.setBody(String.format("Card %s has become %s", c.getDescription(), c.getLocState()));
            LogFactory.getLog(ChangeActionMessageGenerator.class).error(ExceptionUtils.getStackTrace(e));
        }

        return _message;
    }
}
