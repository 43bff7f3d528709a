/*
 * Read-only variant of the document resolution form, used to show the resolution and planned
 * finish date without letting them be edited. Only the field list differs: the resolution comes
 * first, as a plain multiline string, followed by the date, and both are marked `readonly`. The
 * commit is inherited, so a card in `ResolutionProcessing` is accepted without changes.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.form;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.entity.Proc;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class MobileClientDocResolutionProcessingForm extends MobileClientDocResolutionForm {
    @Override
    public List<Map<String, Object>> buildFormFields(Proc process, Element screenElement) {
        // Labels use the same message keys as the editable form, looked up against the runtime
        // class.
        Messages messages = AppBeans.get(Messages.class);
        List<Map<String, Object>> fields = Lists.newArrayList();

        Map<String, Object> resolutionFieldMap = Maps.newLinkedHashMap();
        resolutionFieldMap.put("name", RESOLUTION_FIELD_NAME);
        resolutionFieldMap.put("loc_name", messages.getMessage(getClass(), "MobileClientCustomResolutionForm.resolution"));
        resolutionFieldMap.put("type", "string");
        resolutionFieldMap.put("multiline", true);
        resolutionFieldMap.put("readonly", true);
        fields.add(resolutionFieldMap);

        Map<String, Object> finishDatePlan = Maps.newLinkedHashMap();
        finishDatePlan.put("name", FINISH_DATE_PLAN_FIELD_NAME);
        finishDatePlan.put("loc_name", messages.getMessage(getClass(), "MobileClientCustomResolutionForm.finishDatePlan"));
        finishDatePlan.put("type", "date");
        finishDatePlan.put("readonly", true);
        fields.add(finishDatePlan);

        return fields;
    }
}
