/*
 * When a mobile client changes a task's name, fills an empty full description with that name.
 * handle passes only taskName changes to taskNameChanged. That method looks up the fullDescr
 * property among those the metadata manager lists as available to unload for the event's entity.
 * If the current description is blank, it sends the property back in the result with the new name
 * as its value.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.event.handler;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardChangeEventHandlingResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.StringPropertyValue;
import com.telsaria.thesis.core.entity.Task;

import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;

import org.apache.commons.lang.StringUtils;

@ManagedBean("thesis_taskChangeEventHandler")
public class TaskChangeEventHandler extends AbstractCardChangeEventHandler {

    public static final String NAME = "thesis_taskChangeEventHandler";

    public static final String TASK_NAME_PROPERTY = "taskName";
    public static final String TASK_FULL_DESCR_PROPERTY = "fullDescr";

    @Override
    protected Class<?> getEntityClass() {
        return Task.class;
    }

    @Override
    protected List<String> getAffectedPropertyNames() {
        // taskName is the only property handle responds to, so it is the only one reported as
        // affected.
        return Lists.newArrayList(TASK_NAME_PROPERTY);
    }

    @Override
    protected List<String> getOfflineDisabledPropertyNames() {
        return Lists.newArrayList();
    }

    @Override
    public void handle(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result) {
        String changedPropertyName = changeEvent.getChangedProperty();
        if (TASK_NAME_PROPERTY.equals(changedPropertyName)) {
            taskNameChanged((String) changeEvent.getNewValue(), changeEvent, result);
        }
    }

    protected void taskNameChanged(String value, CardPropertyChangeEvent cardChangeEvent,
                                   CardChangeEventHandlingResult result) {
        Map<String, CardProperty> propertiesAvailableToUnloadMap = mobileClientMetadataManager
                .getCardPropertiesMapAvailableToUnload(cardChangeEvent.getEntityName());
        CardProperty taskFullDescrProperty = propertiesAvailableToUnloadMap.get(TASK_FULL_DESCR_PROPERTY);
        if (taskFullDescrProperty != null) {
            // The view is set to the card view whenever the property is found, even when the
            // description is not blank and the property is not added to the result.
            taskFullDescrProperty.setView(CardProperty.CARD_VIEW);
            // Example: the name is changed to "Prepare report" with an empty or whitespace
            // description, so fullDescr is returned as "Prepare report"; with a description of
            // "Draft", nothing is added to the result.
            String fullDescr = (String) cardChangeEvent.getPropertyValues().get(TASK_FULL_DESCR_PROPERTY);
            if (StringUtils.isBlank(fullDescr)) {
                taskFullDescrProperty.setValue(new StringPropertyValue(value));
                result.getPropertyValues().add(taskFullDescrProperty);
            }
        }
    }
}
