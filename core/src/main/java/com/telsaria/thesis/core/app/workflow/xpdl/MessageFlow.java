/*
 * Reads XPDL MessageFlow elements into records with id, source, target and name, keyed by Id.
 */
package com.telsaria.thesis.core.app.workflow.xpdl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class MessageFlow {
    public static final String NAME = "MessageFlow";
    public static final String NAMES = "MessageFlows";

    public String id;

    public String source;

    public String target;

    public String name;

    /**
     * processMessageFlows never sets this, so it stays null after parsing.
     */
    public Activity targetActivity;

    public static Map<String, MessageFlow> processMessageFlows(List<Element> elements) {
        Map<String, MessageFlow> messageFlows = new HashMap<>();

        for (Element element : elements) {
            MessageFlow messageFlow = new MessageFlow();

            messageFlow.id = element.attributeValue("Id");
            messageFlow.source = element.attributeValue("Source");
            messageFlow.target = element.attributeValue("Target");
            messageFlow.name = element.attributeValue("Name");
            
            // A repeated Id overwrites the earlier flow in the map.
            messageFlows.put(messageFlow.id, messageFlow);
        }

        return messageFlows;
    }
}
