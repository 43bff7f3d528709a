/*
 * Mobile form for entering a document resolution: a planned finish date plus a required resolution
 * text. On commit it checks that the card is a `Doc` and skips all work when the card is already
 * in `ResolutionProcessing`. Otherwise it pulls both values from `commitData`, sets the `move`
 * process variable to "Ok", uses the resolution as the comment, and merges the updated document in
 * its own transaction. Bad input is reported by throwing `UnresolvableConflictException`, not by
 * returning false.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.form;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.app.mobile.rest.app.action.UnresolvableConflictException;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class MobileClientDocResolutionForm extends AbstractMobileClientProcessForm {
    public static final String RESOLUTION_FIELD_NAME = "resolution";
    public static final String FINISH_DATE_PLAN_FIELD_NAME = "finishDatePlan";

    @Override
    public List<Map<String, Object>> buildFormFields(Proc process, Element screenElement) {
        List<Map<String, Object>> fields = Lists.newArrayList();

        Map<String, Object> finishDatePlan = Maps.newLinkedHashMap();
        finishDatePlan.put("name", FINISH_DATE_PLAN_FIELD_NAME);
        finishDatePlan.put("loc_name", getMsg("MobileClientCustomResolutionForm.finishDatePlan"));
        finishDatePlan.put("type", "date");
        fields.add(finishDatePlan);

        Map<String, Object> resolutionFieldMap = Maps.newLinkedHashMap();
        resolutionFieldMap.put("name", RESOLUTION_FIELD_NAME);
        resolutionFieldMap.put("loc_name", getMsg("MobileClientCustomResolutionForm.resolution"));
        // The `typicalResolutionSelect` type, together with `multiline`, tells the client how to
        // render this field.
        resolutionFieldMap.put("type", "typicalResolutionSelect");
        resolutionFieldMap.put("multiline", true);
        resolutionFieldMap.put("required", true);
        fields.add(resolutionFieldMap);

        return fields;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleFormCommit(HandlerExecutionVariables variables, Element screenElement) {
        Card card = variables.getCard();

        // A card of the wrong type is a hard conflict, not a validation failure.
        if (!(card instanceof Doc)) {
            throw new UnresolvableConflictException(getMsg("MobileClientDocResolutionForm.invalidCardType"));
        }
        Doc doc = (Doc) card;

        // A card already in `ResolutionProcessing` is accepted as is, before `commitData` is read,
        // so nothing is parsed, validated or saved.
        if (WfUtils.isCardInState(doc, "ResolutionProcessing")) {
            return true;
        }

        List<Map<String, Object>> commitData = (List<Map<String, Object>>) variables.getVariable("commitData");
        if (CollectionUtils.isEmpty(commitData)) {
            // Nothing submitted means the commit is rejected, and no exception is thrown.
            return false;
        }

        String resolution = null;
        Date finishDatePlan = null;
        // The loop does not break, so if a field name repeats, its last entry wins.
        for (Map<String, Object> parameterFieldsMap : commitData) {
            if (RESOLUTION_FIELD_NAME.equals(parameterFieldsMap.get("name"))) {
                resolution = (String) parameterFieldsMap.get("value");
            }
            if (FINISH_DATE_PLAN_FIELD_NAME.equals(parameterFieldsMap.get("name"))) {
                String dateString = (String) parameterFieldsMap.get("value");
                // The date pattern comes from the mobile REST configuration; a blank value clears
                // the planned date to null.
                String dateFormat = AppBeans.get(Configuration.class).getConfig(MobileRestAPIConfig.class).getDateFormat();

                try {
                    finishDatePlan = StringUtils.isBlank(dateString) ? null : new SimpleDateFormat(dateFormat).parse(dateString);
                } catch (Exception e) {
                    throw new UnresolvableConflictException(getMsg("MobileClientDocResolutionForm.incorrectFinishDatePlanFormat"));
                }
            }
        }

        if (StringUtils.isBlank(resolution)) {
            throw new UnresolvableConflictException(getMsg("MobileClientDocResolutionForm.resolutionRequired"));
        }

        Map<String, Object> processVariables = Maps.newHashMap();
        processVariables.put("move", "Ok");
        // `card` and `doc` are the same instance, so variables kept as initial process variables
        // end up on the object merged below.
        setProcessVariables(card, processVariables);

        variables.setComment(resolution);
        doc.setResolution(resolution);
        doc.setFinishDatePlan(finishDatePlan);
        // The merge runs in a separate transaction after the in-memory fields are set, and the
        // method then returns true.
        AppBeans.get(Persistence.class).getTransaction().execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                em.merge(doc);
            }
        });

        return true;
    }
}
