/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.base.action;

import java.util.Map;

import org.dom4j.Element;

/**
 * One step of a process action's form chain, defined by an element of the process's forms
 * definition: it runs before the transition (a form asking for input) or after it.
 */
public abstract class FormManager {

    protected final Element element;
    protected final String activity;
    protected final String transition;
    protected final FormManagerChain managerChain;
    protected final boolean before;
    protected final boolean after;

    public FormManager(Element element, String activity, String transition, FormManagerChain managerChain) {
        this.element = element;
        this.activity = activity;
        this.transition = transition;
        this.managerChain = managerChain;
        this.before = Boolean.parseBoolean(element.attributeValue("before", "true"));
        this.after = Boolean.parseBoolean(element.attributeValue("after", "false"));
    }

    public boolean isBefore() {
        return before;
    }

    public boolean isAfter() {
        return after;
    }

    /** Runs the step before the transition; it must end with managerChain.doManagerBefore(...) or fail(). */
    public abstract void doBefore(String comment, Map<String, Object> params);

    /** Runs the step after the transition. */
    public void doAfter(Map<String, Object> params) {
    }

    public FormManagerChain getManagerChain() {
        return managerChain;
    }
}
