/*
 * Derives a display name for the entity supplied by an EntityHandler, returning "none" when no
 * suitable text exists. Cards are named by their kind: task patterns by pattern name, tasks by a
 * localized "Task" label plus number and name, and other cards by their description. When a card
 * has no usable description, contracts and simple documents use their document kind plus a
 * registration number or plain number. Contact-type entities use their name attribute, and task
 * groups use their template name or ordinary name.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Individual;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.workflow.core.entity.Card;

import org.apache.commons.lang.StringUtils;

public class ZipNameHandler {
    protected EntityHandler handler;
    protected Messages messages;

    public ZipNameHandler(EntityHandler handler) {
        this.handler = handler;
        messages = AppBeans.get(Messages.class);
    }

    /**
     * The entity is read from the handler on every call, so the result follows whatever entity the
     * handler currently returns.
     */
    public String getZipName() {
        Entity entity = handler.getEntity();

        if (entity instanceof Card) {
            // Task patterns and tasks are tested before the generic card branch, so their own
            // naming wins even over a card description.
            if (entity instanceof TaskPattern) {
                TaskPattern pattern = (TaskPattern) entity;
                return StringUtils.defaultIfBlank(pattern.getPatternName(), "none");
            } else if (entity instanceof Task) {
                Task task = (Task) entity;
                // Example: number 12 and task name "Review" give the Task message followed by " №
                // 12 Review". A missing number or name is dropped together with its leading space.
                return messages.getMessage(Task.class, "Task")
                        + (task.getNum() != null ? " № " + task.getNum() : "")
                        + (task.getTaskName() != null ? " " + task.getTaskName() : "");
            } else {
                Card card = (Card) entity;
                // The description is used only if the property is accessible on the loaded
                // instance and is not blank.
                if (TsPersistenceHelper.isPropertyAccessible(card, "description") &&
                        StringUtils.isNotBlank(card.getDescription())) {
                    return card.getDescription();
                } else if (card instanceof Contract) {
                    Contract contract = (Contract) card;
                    // A non-blank registration number wins over the plain number. Example: kind
                    // "Letter", blank registration number and number 7 give "Letter № 7"; with
                    // neither number set, only the kind name remains.
                    return contract.getDocKind().getInstanceName()
                            + (StringUtils.isBlank(contract.getRegNo()) ?
                            (contract.getNumber() != null ? " № " + contract.getNumber() : "") :
                            " № " + contract.getRegNo());
                } else if (card instanceof SimpleDoc) {
                    SimpleDoc simpleDoc = (SimpleDoc) card;
                    return simpleDoc.getDocKind().getInstanceName()
                            + (StringUtils.isBlank(simpleDoc.getRegNo()) ?
                            (simpleDoc.getNumber() != null ? " № " + simpleDoc.getNumber() : "") :
                            " № " + simpleDoc.getRegNo());
                } else
                    return "none";
            }
        } else if (entity instanceof Company ||
                entity instanceof Individual ||
                entity instanceof Organization ||
                entity instanceof Correspondent) {
            // All four contact types are read through the generic "name" attribute, and a blank
            // name becomes "none".
            return StringUtils.defaultIfBlank((String) entity.getValue("name"), "none");
        } else if (entity instanceof TaskGroup) {
            TaskGroup taskGroup = (TaskGroup) entity;
            // A template group prefers its template name. A non-template group, or a template
            // whose template name is blank, uses the plain name, and a blank plain name gives
            // "none".
            if (taskGroup.getTemplate() && StringUtils.isNotBlank(taskGroup.getTemplateName())) {
                return taskGroup.getTemplateName();
            } else if (StringUtils.isNotBlank(taskGroup.getName())) {
                return taskGroup.getName();
            } else {
                return "none";
            }
        }
        return "none";
    }

    /**
     * Supplies the entity to be named, so callers decide where that entity comes from each time a
     * name is needed.
     */
    public interface EntityHandler {
        Entity getEntity();
    }
}
