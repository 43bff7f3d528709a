/* Stand-in for the framework (workflow core tier): a module running another compiled design, written from the project's callers. */
package com.telsaria.workflow.core.app.design.modules;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.entity.DesignFile;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Puts the compiled JPDL of another design (option "design": its id) into the process: its activities are
 * copied with the module's name as prefix, its end states lead on along the module's own output, and the
 * module's element leads into the sub-design.
 */
public class SubDesignModule extends Module {

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        DesignFile designFile = getDesignFile("jpdl", "");
        Element subDesign;
        try {
            subDesign = org.dom4j.DocumentHelper.parseText(designFile.getContent()).getRootElement();
        } catch (org.dom4j.DocumentException e) {
            throw new DesignCompilationException(e);
        }
        Element start = subDesign.element("start");
        String transitionTo = start == null || start.element("transition") == null ? ""
                : getAttributeWithPrefix(start.element("transition"), "to");
        processSubDesignJpdl(parentEl, subDesign);
        addSubDesignElement(parentEl, transitionTo);
        return parentEl;
    }

    /** The compiled file of the sub-design of that type and name. */
    protected DesignFile getDesignFile(String type, String name) throws DesignCompilationException {
        String designId = jsOptions == null ? null : jsOptions.optString("design", null);
        if (designId == null) {
            throw new DesignCompilationException("Sub-design of " + caption + " is not set");
        }
        List<DesignFile> files = AppBeans.get(Persistence.class).callInTransaction(em ->
                em.createQuery("select f from wf$DesignFile f where f.design.id = :design and f.type = :type"
                        + " and f.name = :name", DesignFile.class)
                        .setParameter("design", UUID.fromString(designId))
                        .setParameter("type", type)
                        .setParameter("name", name)
                        .getResultList());
        if (files.isEmpty()) {
            throw new DesignCompilationException("Sub-design of " + caption + " is not compiled");
        }
        return files.get(0);
    }

    /**
     * Copies the sub-design's activities (all but start and end) into the process with prefixed names; a
     * transition to one of its end states goes to the target of the module's first output instead.
     */
    protected void processSubDesignJpdl(Element parentEl, Element subDesign) {
        List<String> ends = new ArrayList<>();
        for (Element end : subDesign.elements("end")) {
            ends.add(end.attributeValue("name"));
        }
        String exit = transitions.isEmpty() ? null : transitions.get(0).dstName;
        for (Element el : subDesign.elements()) {
            if ("start".equals(el.getName()) || "end".equals(el.getName())) {
                continue;
            }
            Element copy = el.createCopy();
            copy.addAttribute("name", getAttributeWithPrefix(el, "name"));
            for (Element transition : copy.elements("transition")) {
                String to = transition.attributeValue("to");
                transition.addAttribute("to", ends.contains(to) && exit != null ? exit : name + "_" + to);
            }
            parentEl.add(copy);
        }
    }

    /** The module's own element: a decision with its one transition, leading into the sub-design. */
    protected void addSubDesignElement(Element parentEl, String transitionTo) {
        Element el = parentEl.addElement("decision");
        el.addAttribute("name", name);
        writeJpdlTransition(el, "out", transitionTo);
    }

    /** The attribute's value with the module's name as prefix. */
    protected String getAttributeWithPrefix(Element element, String attribute) {
        return name + "_" + element.attributeValue(attribute);
    }
}
