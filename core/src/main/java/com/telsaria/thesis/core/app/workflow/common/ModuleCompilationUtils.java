/*
 * Static helpers that build or extend dom4j XML trees for process definitions: one group finds or
 * creates activity and transition elements by name, the others append form and jPDL elements with
 * their attributes. Each write method adds a new child to the given parent and returns it, so
 * callers can chain further children onto the result. Nothing is cached; every call walks or
 * changes the passed element directly.
 */
package com.telsaria.thesis.core.app.workflow.common;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.workflow.core.app.WfUtils;

import org.dom4j.Element;

public class ModuleCompilationUtils {
    /**
     * Joins prefix, underscore and activity name; for prefix "Review" and activity "Start" the
     * result is "Review_Start". A null argument is appended as the text "null".
     */
    public static String getActivityNameWithPrefix(String activityName, String prefixName){
        return new StringBuilder().append(prefixName)
                .append("_")
                .append(activityName)
                .toString();
    }

    /*JBPM functions*/

    public static Element getTransitionEl(Element rootEl, String activityName, String transitionName) {

        // The activity is resolved first, so a missing activity is created before the transition
        // search, and the returned transition always sits under an activity with that name.
        Element activityEl = getActivityEl(rootEl, activityName);

        for (Element element : Dom4j.elements(activityEl, "transition")){
            if (element.attributeValue("name").equals(transitionName))
                return element;
        }

        // No transition with that name existed, so one is appended; repeated calls with the same
        // name then return this element instead of adding duplicates.
        Element transitionEl = activityEl.addElement("transition");
        transitionEl.addAttribute("name", transitionName);
        return transitionEl;
    }

    public static Element getActivityEl(Element rootEl, String activityName) {

        for (Element element : Dom4j.elements(rootEl, "activity")){
            if (element.attributeValue("name").equals(activityName))
                return element;
        }

        Element activityEl = rootEl.addElement("activity");
        activityEl.addAttribute("name", activityName);
        return activityEl;
    }

    /*FORMS function*/

    public static Element writeFormActivity(Element parentEl, String name) {
        Element el = parentEl.addElement("activity");
        el.addAttribute("name", name);
        return el;
    }

    public static Element writeFormTransition(Element parentEl, String name, String style) {
        Element trEl = parentEl.addElement("transition");
        trEl.addAttribute("name", name);
        trEl.addAttribute("style", style);
        return trEl;
    }

    public static Element writeFormScreen(Element parentEl, String id) {
        Element trEl = parentEl.addElement("screen");
        trEl.addAttribute("id", id);
        return trEl;
    }

    public static Element writeFormScreenParam(Element parentEl, String name, String value) {
        Element trEl = parentEl.addElement("param");
        trEl.addAttribute("name", name);
        trEl.addAttribute("value", value);
        return trEl;
    }

    /*JPDL functions*/

    public static Element writeJpdlCustomElement(Element parentEl, String className, String name) {
        Element el = parentEl.addElement("custom");
        el.addAttribute("class", className);
        el.addAttribute("name", name);
        return el;
    }

    public static Element writeJpdlTransition(Element parentEl, String name, String to) {
        return writeJpdlTransition(parentEl, name, to, false);
    }

    public static Element writeJpdlTransition(Element parentEl, String name, String to, boolean encode) {
        Element trEl = parentEl.addElement("transition");
        trEl.addAttribute("name", name);
        // With encode set, the target name is passed through WfUtils.encodeKey before being
        // stored; the three-argument overload stores it as given.
        trEl.addAttribute("to", encode ? WfUtils.encodeKey(to) : to);
        return trEl;
    }

    public static Element writeJpdlEventListener(Element parentEl, String className) {
        Element lsEl = parentEl.addElement("event-listener");
        lsEl.addAttribute("class", className);
        return lsEl;
    }


    public static Element writeJpdlStringFieldEl(Element parentEl, String name, String value) {

        Element propEl = parentEl.addElement("field");
        propEl.addAttribute("name", name);

        Element valEl = propEl.addElement("string");
        valEl.addAttribute("value", value);

        // The inner string element is returned rather than the field, so further chaining happens
        // under the value.
        return valEl;
    }
}
