/*
 * Access rules for task pattern cards, as a prototype-scoped bean built from a parameter map.
 * Setting the item reloads the field list of the item's task type. Components bound to a
 * datasource, and their labels, are then shown or hidden by matching property names against that
 * list. Only save-and-close is offered, plain save is disabled, and comparison is switched off.
 */
package com.telsaria.thesis.web.ui.taskpattern;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.gui.processaction.DefaultCardAccessData;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(TaskPatternAccessData.NAME)
@Scope("prototype")
public class TaskPatternAccessData<T extends TaskPattern> extends DefaultCardAccessData<T> {

    public static final String NAME = "thesis_TaskPatternAccessData";

    /**
     * Null when the item's task type is not accessible; findField then returns null and every
     * field stays visible.
     */
    protected List<FieldInfo> fieldInfos;

    public TaskPatternAccessData(Map<String, Object> params) {
        super(params);
    }

    @Override
    public void setItem(T item) {
        super.setItem(item);
        // Runs after the parent has stored the item, so the field list matches the current item.
        refreshFieldInfos(item);
    }

    public void refreshFieldInfos(AbstractTask taskPattern) {
        // A null item is rejected with an IllegalStateException rather than leaving the previous
        // field infos in place.
        if (taskPattern == null)
            throw new IllegalStateException("Task not found in param$ITEM");

        // The task type is read through getIfAccessible first, so a type that is not accessible
        // yields no field list instead of being dereferenced.
        if (TsPersistenceHelper.getIfAccessible(taskPattern, "taskType") != null) {
            fieldInfos = taskPattern.getTaskType().getFields();
        } else {
            fieldInfos = null;
        }
    }

    protected void visitDatasourceComponent(com.telsaria.cuba.gui.components.Component component,
            Collection<com.telsaria.cuba.gui.components.Component> components, MetaProperty property) {
        // The parentCardAccess component is left untouched unless the thesis.parentCardVisible
        // property is true. When it is true, that component goes through the same field check as
        // any other.
        if (property.getName().equals("parentCardAccess")) {
            if (!getParentCardVisibleProperty())
                return;
        }

        FieldInfo fieldInfo = findField(property);
        // A property with no matching field info stays visible; for example, with no task type
        // every component and label is shown.
        component.setVisible(fieldInfo == null || fieldInfo.getVisible());
        Label label = findLabel(component, components);
        if (label != null)
            label.setVisible(fieldInfo == null || fieldInfo.getVisible());
    }

    public boolean getSaveEnabled() {
        return false;
    }

    public boolean getSaveAndCloseEnabled() {
        return true;
    }

    protected FieldInfo findField(MetaProperty property) {
        if (fieldInfos == null)
            return null;

        // Linear scan by exact name; if names repeat, the first match wins.
        for (FieldInfo fieldInfo : fieldInfos) {
            if (fieldInfo.getName().equals(property.getName()))
                return fieldInfo;
        }

        return null;
    }

    protected boolean getParentCardVisibleProperty() {
        // Boolean.valueOf yields true only for the text true in any letter case; an absent
        // property gives false.
        return Boolean.valueOf(AppContext.getProperty("thesis.parentCardVisible"));
    }

    @Override
    public boolean isComparisonEnable() {
        return false;
    }
}
