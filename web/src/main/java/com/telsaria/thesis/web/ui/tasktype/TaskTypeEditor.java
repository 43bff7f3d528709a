/*
 * Editor for a task type and its list of fields. When an item is set, it binds the "categoryDs"
 * and "fieldsDs" datasources. For new items it resets the fields and entity type. It adds a
 * generated "required" checkbox column for fields that may be made required. It also marks the
 * task type as modified whenever a property of any field row changes. Saving first serialises the
 * fields to XML, then shows a notification instead of committing when the TaskmanService reports
 * that a matching task type exists.
 */
package com.telsaria.thesis.web.ui.tasktype;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.TypedEntitiesTools;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.enums.CategoryAttrsPlace;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class TaskTypeEditor<T extends TaskType> extends AbstractEditor<T> {

    /**
     * Assigned in setItem, so both are still null while init runs.
     */
    protected Datasource<TaskType> categoryDs;
    protected CollectionDatasource<FieldInfo, UUID> fieldsDs;

    @Inject
    protected TaskmanService taskmanService;

    @Inject
    protected TmConfig tmConfig;

    @Inject
    protected TextField additionalFieldsTabName;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TypedEntitiesTools typedEntitiesTools;

    @Override
    public void init(Map<String, Object> params) {
        // When category attributes are configured for the main tab, the controls for naming the
        // tab are hidden.
        if (CategoryAttrsPlace.MAIN_TAB.getId().equals(tmConfig.getCategoryAttrsPlace())) {
            getComponentNN("tabNameHBox").setVisible(false);
        }
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);

        T taskType = getItem();
        categoryDs = getDsContext().get("categoryDs");
        // A raw cast is needed because the context lookup does not carry the element and id types.
        fieldsDs = (CollectionDatasource) getDsContext().get("fieldsDs");

        // For a new item, fieldsDs is refreshed after the reset so the table shows the reset list,
        // and the tab name starts from a localized default.
        if (PersistenceHelper.isNew(item)) {
            taskType.resetFields();
            taskType.setEntityType("tm$Task");
            fieldsDs.refresh();
            additionalFieldsTabName.setValue(getMessage("additionalFieldsTabNameDefault"));
        }

        initRequiredColumn();

        // Field edits change FieldInfo objects, not the task type itself, so every property change
        // explicitly flags the category item as modified.
        fieldsDs.addItemPropertyChangeListener(e ->
                ((DatasourceImplementation) categoryDs).modified(categoryDs.getItem())
        );

        // Loads fieldsDs here if nothing has loaded it yet.
        if (Datasource.State.INVALID.equals(fieldsDs.getState())) {
            fieldsDs.refresh();
        }
    }

    protected void initRequiredColumn() {
        Table fieldsTable = (Table) getComponentNN("fieldsTable");
        // Rows whose field cannot be required get an empty label instead of a checkbox.
        fieldsTable.addGeneratedColumn("required", entity -> {
            FieldInfo fieldInfo = (FieldInfo) entity;
            if (canBeRequiredField(fieldInfo)) {
                CheckBox checkBox = componentsFactory.createComponent(CheckBox.class);
                checkBox.setValue(BooleanUtils.isTrue(fieldInfo.getRequired()));
                // The value is written through setValue("required", ...) so the change fires the
                // item property listener registered in setItem.
                checkBox.addValueChangeListener(e ->
                        fieldInfo.setValue("required", e.getValue())
                );
                return checkBox;
            }

            return componentsFactory.createComponent(Label.class);
        });

    }

    /**
     * A field qualifies only if it is not a type-controlled virtual field of Task, is not a
     * boolean datatype property, and appears in Task's type-controlled requirable fields.
     */
    protected boolean canBeRequiredField(FieldInfo fieldInfo) {
        String propertyName = fieldInfo.getName();
        String taskMetaClassName = metadata.getClass(Task.class).getName();

        if (typedEntitiesTools
                .getControlledByTypeVirtualFields(metadata.getClass(Task.class).getName())
                .contains(propertyName)) {
            return false;
        }

        List<String> requiredFields = typedEntitiesTools
                .getControlledByTypeRequirableFields(taskMetaClassName);

        // getPropertyNN requires every field name to be a property of Task.
        MetaProperty metaProperty = metadata.getClassNN(Task.class).getPropertyNN(propertyName);
        // Boolean datatype properties are excluded even when they are listed as requirable.
        if (metaProperty.getRange().isDatatype() && "boolean".equals(metaProperty.getRange().asDatatype().getName())) {
            return false;
        }

        return requiredFields.contains(propertyName);
    }

    @Override
    public void commitAndClose() {
        // Fields are written to XML before the commit so the saved entity carries the current
        // field list.
        getItem().updateFieldsXml();
        // When a duplicate is found, the editor stays open with a notification and nothing is
        // committed.
        if (!taskmanService.isSameTaskTypeExist(getItem())) {
            super.commitAndClose();
        } else {
            showNotification(getMessage("taskTypeWithNameExist"), Frame.NotificationType.HUMANIZED);
        }
    }
}
