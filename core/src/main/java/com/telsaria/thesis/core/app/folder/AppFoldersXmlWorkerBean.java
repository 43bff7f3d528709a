/*
 * Converts between process app folder XML and workflow objects. The XML is a folder element with
 * optional entity, roles/role and conditions/condition children, each condition holding a process
 * code, an isIncludeStates attribute and optional states/state names. The parse and get methods
 * read that XML back into role names and ProcCondition objects, loading processes and states
 * through ProcessInfoAPI. The generate and add methods write it from roles and conditions, or
 * rebuild it from an existing element. canAdd and canAddConditionElement guard the writers against
 * null or empty input, which makes them silently add nothing.
 */
package com.telsaria.thesis.core.app.folder;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.thesis.core.app.workflow.ProcessInfoAPI;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcCondition;
import com.telsaria.workflow.core.entity.ProcState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(AppFoldersXmlWorkerBean.NAME)
public class AppFoldersXmlWorkerBean {

    public static final String NAME = "thesis_AppFoldersXmlWorkerBean";

    private static final Logger logger = LoggerFactory.getLogger(AppFoldersXmlWorkerBean.class);

    /**
     * Resolves process codes and state names into persisted Proc and ProcState objects while
     * conditions are parsed.
     */
    @Inject
    protected ProcessInfoAPI processInfoAPI;

    /**
     * Parses the string into a document and reads role names from its root element.
     */
    public Set<String> parseRoleNames(String procAppFolderXml) {
        try {
            Document doc = Dom4j.readDocument(procAppFolderXml);
            Element rootElem = doc.getRootElement();
            return getRoleNames(rootElem);
        } catch (RuntimeException e) {
            logger.error("can not parse string : " + procAppFolderXml, e);
        }
        return Collections.emptySet();
    }

    /**
     * Returns trimmed, non-blank texts of role children under roles; duplicates collapse in the
     * set, and a missing roles element or no role children gives an empty immutable set.
     */
    public Set<String> getRoleNames(@Nonnull Element folder) {
        Element rolesEl = folder.element("roles");
        if (rolesEl != null) {
            List<Element> roles = Dom4j.elements(rolesEl, "role");
            if (CollectionUtils.isNotEmpty(roles)) {
                Set<String> roleNames = new HashSet<>(roles.size());
                for (Element role : roles) {
                    String roleName = role.getTextTrim();
                    if (StringUtils.isNotBlank(roleName)) {
                        roleNames.add(roleName);
                    }
                }
                return roleNames;
            }
        }
        return Collections.emptySet();
    }

    /**
     * Same flow as parseRoleNames, but returns parsed conditions; on failure it returns an empty
     * set, while getConditions returns an empty list when there is nothing to parse.
     */
    public Collection<ProcCondition> parseConditions(String procAppFolderXml) {
        try {
            Document doc = Dom4j.readDocument(procAppFolderXml);
            Element rootElem = doc.getRootElement();
            return getConditions(rootElem);
        } catch (RuntimeException e) {
            logger.error("can not parse string : " + procAppFolderXml, e);
        }
        return Collections.emptySet();
    }

    /**
     * Conditions with a blank process code, or whose code loads no process, are dropped without a
     * log entry.
     */
    public Collection<ProcCondition> getConditions(@Nonnull Element folder) {
        Element conditionsEl = folder.element("conditions");
        if (conditionsEl == null) {
            return Collections.emptyList();
        }
        List<Element> conditionElements = Dom4j.elements(conditionsEl, "condition");
        if (CollectionUtils.isEmpty(conditionElements)) {
            return Collections.emptyList();
        }
        ArrayList<ProcCondition> conditions = new ArrayList<>(conditionElements.size());
        // One buffer is reused for every condition and cleared before each; the state list handed
        // to the loader is built from it.
        List<String> stateNames = new ArrayList<>(16);
        for (Element condition : conditionElements) {
            String procCode = condition.elementTextTrim("process");
            // A missing attribute counts as true, and parseBoolean yields true only for "true" in
            // any case, so isIncludeStates="yes" gives false.
            boolean isIncludeStates = Boolean.parseBoolean(condition.attributeValue("isIncludeStates", "true"));
            if (StringUtils.isNotEmpty(procCode)) {
                Proc proc = processInfoAPI.loadProcByCode(procCode, "_local");
                if (proc != null) {
                    ProcCondition procCondition = new ProcCondition();
                    procCondition.setInExpr(isIncludeStates);
                    procCondition.setProc(proc);
                    stateNames.clear();
                    // Without a states element, setStates is never called, so the condition keeps
                    // whatever states a new ProcCondition starts with; a states element whose
                    // entries are all blank gives an explicit empty list instead.
                    if (condition.element("states") != null) {
                        List<Element> stateElements = Dom4j.elements(condition.element("states"), "state");
                        for (Element stateEl : stateElements) {
                            String stateName = stateEl.getTextTrim();
                            if (StringUtils.isNotBlank(stateName)) {
                                stateNames.add(stateName);
                            }
                        }
                        if (stateNames.isEmpty()) {
                            procCondition.setStates(Collections.<ProcState>emptyList());
                        } else {
                            procCondition.setStates(processInfoAPI.loadProcStatesInclusively(procCondition.getProc(), stateNames));
                        }
                    }
                    conditions.add(procCondition);
                }
            }
        }
        return conditions;
    }

    /**
     * Builds a new folder document from the arguments; a null or empty entity, roles or conditions
     * argument simply leaves that child out.
     */
    public String generateProcAppFolderXml(String entity, Collection<Role> roles, Collection<ProcCondition> conditions) {
        DocumentFactory factory = DOMDocumentFactory.getInstance();
        Element folderEl = factory.createElement("folder");
        Document doc = factory.createDocument(folderEl);
        addElementToFolder(folderEl, "entity", entity);
        addRolesToFolder(folderEl, roles);
        addConditionsToFolder(folderEl, conditions);
        return doc.asXML();
    }

    /**
     * Rebuilds the folder XML keeping only entity, roles and conditions, with all texts trimmed. A
     * condition without a process child is dropped, and isIncludeStates is copied only when
     * present. For example, a condition holding a process child " P1 " and no attribute comes out
     * as process "P1" with no attribute, which getConditions later reads as true.
     */
    public String generateProcAppFolderXml(Element folder) {
        if (folder == null) {
            return "";
        }
        DocumentFactory factory = DOMDocumentFactory.getInstance();
        Element folderEl = factory.createElement("folder");
        Document doc = factory.createDocument(folderEl);
        Element entity = folder.element("entity");
        Element roles = folder.element("roles");
        Element conditions = folder.element("conditions");
        if (entity != null) {
            folderEl.addElement("entity").setText(entity.getTextTrim());
        }
        if (roles != null) {
            Element currentBranchElement = folderEl.addElement("roles");
            for (Element role : Dom4j.elements(roles, "role")) {
                currentBranchElement.addElement("role").setText(role.getTextTrim());
            }
        }
        if (conditions != null) {
            Element currentBranchElement = folderEl.addElement("conditions");
            for (Element condition : Dom4j.elements(conditions, "condition")) {
                Element process = condition.element("process");
                if (process != null) {
                    Element newCondition = currentBranchElement.addElement("condition");
                    newCondition.addElement("process").setText(process.getTextTrim());
                    Attribute isIncludeStates = condition.attribute("isIncludeStates");
                    if (isIncludeStates != null) {
                        newCondition.addAttribute("isIncludeStates", isIncludeStates.getValue());
                    }
                    Element states = condition.element("states");
                    if (states != null) {
                        Element newStates = newCondition.addElement("states");
                        for (Element state : Dom4j.elements(states, "state")) {
                            newStates.addElement("state").setText(state.getTextTrim());
                        }
                    }
                }
            }
        }
        return Dom4j.writeDocument(doc, true);
    }

    /**
     * Appends one text child only when the folder, the element name and the text are all
     * non-empty.
     */
    public Element addElementToFolder(Element folder, String elementName, String textValue) {
        if (canAdd(folder, elementName, textValue)) {
            folder.addElement(elementName).addText(textValue);
        }
        return folder;
    }

    /**
     * Writes a roles element once the collection is non-empty, but skips null roles and roles with
     * empty names, so an empty roles element can result.
     */
    public Element addRolesToFolder(Element folder, Collection<Role> roles) {
        if (canAdd(folder, roles)) {
            Element rolesEl = folder.addElement("roles");
            for (Role role : roles) {
                if (role != null && StringUtils.isNotEmpty(role.getName())) {
                    rolesEl.addElement("role").addText(role.getName());
                }
            }
        }
        return folder;
    }

    /**
     * Each condition written carries its process code and isIncludeStates; states are written only
     * when the condition's state list is non-empty.
     */
    public Element addConditionsToFolder(Element folder, Collection<ProcCondition> conditions) {
        if (canAdd(folder, conditions)) {
            Element conditionsEl = folder.addElement("conditions");
            for (ProcCondition pc : conditions) {
                if (canAddConditionElement(pc)) {
                    Element condition = conditionsEl.addElement("condition");

                    condition.addElement("process").addText(pc.getProc().getCode());
                    // Written even when false, so a later read does not fall back to the true
                    // default.
                    condition.addAttribute("isIncludeStates", Boolean.toString(pc.getInExpr()));

                    if (CollectionUtils.isNotEmpty(pc.getStates())) {
                        Element states = condition.addElement("states");
                        for (ProcState state : pc.getStates()) {
                            if (state != null && StringUtils.isNotEmpty(state.getName())) {
                                states.addElement("state").addText(state.getName());
                            }
                        }
                    }
                }
            }
        }
        return folder;
    }

    /**
     * A condition is written only if it has a process with a non-empty code, because the process
     * element is required when the XML is read back.
     */
    protected boolean canAddConditionElement(ProcCondition pc) {
        return pc != null && pc.getProc() != null && StringUtils.isNotEmpty(pc.getProc().getCode());
    }

    protected boolean canAdd(Element folder, Collection c) {
        return folder != null && CollectionUtils.isNotEmpty(c);
    }

    protected boolean canAdd(Element folder, String elementName, String textValue) {
        return folder != null && StringUtils.isNotEmpty(elementName) && StringUtils.isNotEmpty(textValue);
    }
}
