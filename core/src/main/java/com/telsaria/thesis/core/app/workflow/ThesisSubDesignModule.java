/*
 * Writes a sub-design into the parent process jPDL. It reads the sub-design's own jPDL file and
 * finds the custom activity that its start transition leads to, removing that activity and keeping
 * the target of that activity's transition. It then merges the remaining sub-design and adds the
 * link element with that target.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.workflow.core.app.design.modules.SubDesignModule;
import com.telsaria.workflow.core.entity.DesignFile;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ThesisSubDesignModule extends SubDesignModule {

    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        DesignFile designFile = getDesignFile("jpdl", "");
        Document document =  Dom4j.readDocument(designFile.getContent());
        Element subDesign = document.getRootElement();
        String transitionTo = findTransitionTo(subDesign);
        // findTransitionTo runs first, so the detached custom activity is no longer in the tree
        // that processSubDesignJpdl merges.
        processSubDesignJpdl(parentEl, subDesign);
        addSubDesignElement(parentEl, transitionTo);
        return parentEl;
    }

    protected String findTransitionTo(Element subDesign) {
        // The sub-design must have a start element with a transition that has a "to" attribute.
        // When no custom element has that name, "" is returned and nothing is detached.
        String nextBlock = subDesign.element("start").element("transition").attribute("to").getValue();
        List<Element> elements = subDesign.elements("custom");
        for (Element element : elements) {
            if (nextBlock.equals(element.attribute("name").getValue())) {
                element.detach();
                return getAttributeWithPrefix(element.element("transition"), "to");
            }
        }

        return "";
    }
}
