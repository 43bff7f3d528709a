/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.form;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.gui.base.action.FormManager;
import com.telsaria.workflow.gui.base.action.FormManagerChain;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds the form chain of a process action from the process's forms definition
 * ({@code forms.xml} in the process's path, or else {@code process/<jbpm key>}: {@code <activity name><transition
 * name>steps}, the start's in {@code <start>steps}). A process without such a definition gives a chain with no steps.
 */
@org.springframework.stereotype.Component(FormManagerChainBuilder.NAME)
public class FormManagerChainBuilder {

    public static final String NAME = "workflow_FormManagerChainBuilder";

    public FormManagerChain build(Card card, String actionName) {
        String activity = actionName;
        String transition = null;
        int dot = actionName == null ? -1 : actionName.lastIndexOf('.');
        if (dot > 0) {
            activity = actionName.substring(0, dot);
            transition = actionName.substring(dot + 1);
        }
        FormManagerChain chain = new FormManagerChain(activity, transition);
        chain.setCard(card);
        Element root = readForms(card == null ? null : card.getProc());
        if (root == null) {
            return chain;
        }
        if ("START_PROCESS_ACTION".equals(actionName)) {
            // the start's steps: <start>steps</start>
            Element start = root.element("start");
            for (Element elem : start == null ? java.util.Collections.<Element>emptyList() : start.elements()) {
                FormManager manager = createFormManager(elem, activity, null, chain, false);
                if (manager != null) {
                    chain.addManager(manager);
                }
            }
            return chain;
        }
        for (Element activityEl : root.elements("activity")) {
            if (!activityEl.attributeValue("name", "").equals(activity)) {
                continue;
            }
            for (Element transitionEl : activityEl.elements("transition")) {
                String name = transitionEl.attributeValue("name");
                if (transition != null && !transition.equals(name)) {
                    continue;
                }
                for (Element elem : transitionEl.elements()) {
                    FormManager manager = createFormManager(elem, activity, name, chain, false);
                    if (manager != null) {
                        chain.addManager(manager);
                    }
                }
            }
        }
        return chain;
    }

    protected Element readForms(Proc proc) {
        if (proc == null || proc.getJbpmProcessKey() == null) {
            return null;
        }
        Resources resources = AppBeans.get(Resources.NAME);
        String path = proc.getProcessPath() != null ? proc.getProcessPath() : "process/" + proc.getJbpmProcessKey();
        try (InputStream stream = resources.getResourceAsStream(path + "/forms.xml")) {
            if (stream == null) {
                return null;
            }
            Document document = Dom4j.readDocument(stream);
            return document.getRootElement();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the forms of process " + proc.getJbpmProcessKey(), e);
        }
    }

    /**
     * The step an element of the forms definition stands for: a screen to open ({@code <screen id>}) or
     * an element naming a FormManager class in its "class" attribute; null for anything else.
     */
    protected FormManager createFormManager(Element elem, String activity, String transition,
                                            FormManagerChain managerChain, boolean dependent) {
        if ("screen".equals(elem.getName())) {
            return new com.telsaria.workflow.gui.base.action.ScreenFormManager(elem, activity, transition, managerChain);
        }
        String className = elem.attributeValue("class");
        if (className == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(className);
            if (!FormManager.class.isAssignableFrom(cls)) {
                return null;
            }
            return (FormManager) cls.getConstructor(Element.class, String.class, String.class, FormManagerChain.class)
                    .newInstance(elem, activity, transition, managerChain);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create form manager " + className, e);
        }
    }
}
