/*
 * Reads XPDL Transition elements into records keyed by Id, with from and to activity ids, a name
 * and a success flag taken from the Condition child.
 */
package com.telsaria.thesis.core.app.workflow.xpdl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class Transition {
    public static final String NAME = "Transition";
    public static final String NAMES = "Transitions";

    public String id;

    public String from;

    public String to;

    public String name;

    public boolean success = true;

    /**
     * fromActivity, toActivity and outTransitionName are not set by processTransitions and stay
     * null after parsing.
     */
    public Activity fromActivity;

    public Activity toActivity;

    public String outTransitionName;

    public static Map<String, Transition> processTransitions(List<Element> elements) {
        Map<String, Transition> transitions = new HashMap<>();

        for (Element element : elements) {
            Transition transition = new Transition();

            transition.id = element.attributeValue("Id");
            transition.from = element.attributeValue("From");
            transition.to = element.attributeValue("To");
            transition.name = element.attributeValue("Name");

            Element condition = element.element("Condition");
            if(condition != null) {
                String type = condition.attributeValue("Type");
                // Only a Condition of Type OTHERWISE, in any case, marks the transition
                // unsuccessful; a Condition without Type gives equalsIgnoreCase(null), which is
                // false, so success stays true, as it does with no Condition at all.
                transition.success = !"OTHERWISE".equalsIgnoreCase(type);
            }

            transitions.put(transition.id, transition);
        }
        return transitions;
    }
}
