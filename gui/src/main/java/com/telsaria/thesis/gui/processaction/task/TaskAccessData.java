/*
 * Decides which task card fields are shown and required and which task actions are enabled.
 * Setting an item fills the per-name field settings from its task type's FieldInfo list; when
 * data-bound components are visited, those settings set the component's and its label's
 * visibility, the required flag and its message. Save and save-and-close are always enabled; the
 * remaining flags come from the task access manager or TmConfig.
 */
package com.telsaria.thesis.gui.processaction.task;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.enums.CategoryAttrsPlace;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.gui.processaction.DefaultCardAccessData;
import com.telsaria.thesis.shared.workflow.permission.TaskAccessManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so one item's field settings are not shared
 * with another.
 */
@Component(TaskAccessData.NAME)
@Scope("prototype")
public class TaskAccessData<T extends Task> extends DefaultCardAccessData<T> {

    public static final String NAME = "thesis_TaskAccessData";

    @Inject
    protected TaskmanService taskmanService;

    /**
     * Field initializers run after the superclass constructor returns, so the inherited
     * configuration is read at that point.
     */
    protected TmConfig tmConfig = configuration.getConfigCached(TmConfig.class);

    protected boolean justCreated;

    public TaskAccessData(Map<String, Object> params) {
        super(params);
        // isTrue turns a missing or null flag into false.
        this.justCreated = BooleanUtils.isTrue((Boolean) params.get("justCreated"));
    }

    @Override
    public TaskAccessManager<T> getAccessManager() {
        return (TaskAccessManager<T>) this.cardAccessManager;
    }

    @Override
    public void setItem(T item) {
        super.setItem(item);
        // Field settings are refreshed after the parent stores the item, so they follow the task
        // type of the item just set.
        refreshFieldInfos(item);
    }

    public void refreshFieldInfos(T item) {
        // Without an accessible task type the existing entries stay as they were.
        if (TsPersistenceHelper.getIfAccessible(item, "taskType") != null) {
            List<FieldInfo> fields = item.getTaskType().getFields();
            for (FieldInfo fieldInfo : fields) {
                fieldInfoByName.put(fieldInfo.getName(), fieldInfo);
            }
        }
    }

    @Override
    protected void visitDatasourceComponent(com.telsaria.cuba.gui.components.Component component,
            Collection<com.telsaria.cuba.gui.components.Component> components, MetaProperty property) {
        FieldInfo fieldInfo = findField(property);

        // Components with no FieldInfo keep their current settings.
        if (fieldInfo == null)
            return;

        // The parentCardAccess field is left untouched unless the thesis.parentCardVisible
        // property is true.
        if("parentCardAccess".equals(fieldInfo.getName()) && !getParentCardVisibleProperty()) {
            return;
        }

        component.setVisible(fieldInfo.getVisible());

        Label label = findLabel(component, components);
        if (label != null)
            label.setVisible(fieldInfo.getVisible());
        if (component instanceof Field) {
            Field field = (Field) component;
            // Required if either the FieldInfo or the entity property demands it, so a FieldInfo
            // cannot relax a mandatory property.
            field.setRequired(fieldInfo.getRequired() || property.isMandatory());
            // The message formats the main pack's "error.requiredValue" with the label text, e.g.
            // a label "Subject" is inserted into that message.
            if (label != null && label.getValue() != null) {
                field.setRequiredMessage(messages.formatMessage(
                        messages.getMainMessagePack(), "error.requiredValue", label.getValue().toString()));
            }
        }
    }

    protected FieldInfo findField(String propertyName) {
        // Returns null instead of failing when no field settings exist.
        if (fieldInfoByName == null){
            return null;
        }
        return fieldInfoByName.get(propertyName);
    }

    public boolean isNew() {
        return getAccessManager().isNew();
    }

    @Override
    public boolean getSaveEnabled() {
        return true;
    }

    @Override
    public boolean getSaveAndCloseEnabled() {
        return true;
    }

    @Override
    public boolean getStartProcessEnabled() {
        return getStartCardProcessEnabled();
    }

    public boolean isPercentCompletionEnabled() {
        return getAccessManager().isPercentCompletionEnabled();
    }

    public boolean getRuntimePropertiesInMainTab() {
        return tmConfig.getCategoryAttrsPlace().equals(CategoryAttrsPlace.MAIN_TAB.getId());
    }

    public boolean getStopObservingButtonVisible() {
        return getAccessManager().isStopObservingAvailable();
    }

    public boolean getRuntimePropertiesInSeparateTab() {
        return tmConfig.getCategoryAttrsPlace().equals(CategoryAttrsPlace.SEPARATE_TAB.getId());
    }

    protected boolean getParentCardVisibleProperty() {
        // Boolean.valueOf is true only for "true" in any case, so a missing property counts as
        // false.
        return Boolean.valueOf(AppContext.getProperty("thesis.parentCardVisible"));
    }
}
