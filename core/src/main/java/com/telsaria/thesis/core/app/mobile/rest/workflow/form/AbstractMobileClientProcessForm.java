/*
 * Shared base for mobile process forms: it builds the form's field descriptors and signature
 * settings, and reads form values back on commit. Screen settings come from `param` child elements
 * of the screen XML element, read through `getParameterElement` and the typed value getters. Field
 * descriptors are insertion-ordered maps with keys such as `name`, `loc_name`, `type` and
 * `required`. On commit, submitted values arrive as the `commitData` list of name/value maps, and
 * `setCommentVariable` takes the comment from it. `setProcessVariables` chooses where process
 * variables go, based on whether the card's process has started.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.form;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.app.SignatureWorker;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.dom4j.Element;
import org.dom4j.XPath;

public abstract class AbstractMobileClientProcessForm implements MobileClientProcessForm {
    protected static final String COMMENT_FIELD_NAME = "comment";
    protected static final String COMMENT_REQUIRED_PARAM = "commentRequired";
    protected static final String SIGN_CARD_PARAM = "signCard";

    @Override
    public Map<String, Object> buildSignatureSettings(Proc process, Element screenElement) {
        Map<String, Object> signaturesSettings = Maps.newLinkedHashMap();
        // Signing is enabled only when a subclass reports signatures as available and
        // `SignatureWorker` has them switched on; because of the short-circuit, the worker is not
        // looked up at all when `isSignatureAvailable` is false.
        boolean signEnabled = isSignatureAvailable() && AppBeans.get(SignatureWorker.class).getUseSignature();

        signaturesSettings.put("sign_enabled", signEnabled);
        // `sign_card` needs signing enabled and a `signCard` param whose value is "true"; a
        // missing param counts as false.
        signaturesSettings.put("sign_card", signEnabled && getBooleanParameterValue(getParameterElement(screenElement, SIGN_CARD_PARAM), false));
        return signaturesSettings;
    }

    /**
     * Subclasses override this to offer signing; here it keeps `sign_enabled` and `sign_card`
     * false.
     */
    protected boolean isSignatureAvailable() {
        return false;
    }

    @Override
    public boolean handleFormCommit(HandlerExecutionVariables variables, Element screenElement) {
        setCommentVariable(variables);
        return true;
    }

    protected void addCommentField(List<Map<String, Object>> fields, boolean commentRequired) {
        Map<String, Object> fieldsMap = Maps.newLinkedHashMap();
        fieldsMap.put("name", COMMENT_FIELD_NAME);
        fieldsMap.put("loc_name", getMsg("AbstractMobileClientProcessForm.comment"));
        fieldsMap.put("type", "string");
        fieldsMap.put("required", commentRequired);
        fields.add(fieldsMap);
    }

    protected void addEnumField(List<Map<String, Object>> fields, String name,
                                String locName, List<Map<String, Object>> items) {
        Map<String, Object> enumFieldMap = Maps.newLinkedHashMap();
        enumFieldMap.put("name", name);
        enumFieldMap.put("loc_name", locName);
        enumFieldMap.put("type", "enum");
        enumFieldMap.put("enum", items);

        fields.add(enumFieldMap);
    }

    protected Map<String, Object> createEnumFieldItem(Object key, String value) {
        Map<String, Object> item = Maps.newLinkedHashMap();
        item.put("key", key);
        item.put("value", value);
        return item;
    }

    protected Element getCommentRequiredElement(Element screenElement) {
        return getParameterElement(screenElement, COMMENT_REQUIRED_PARAM);
    }

    /**
     * Matches direct children whose local name is `param` (any namespace) with the given `name`
     * attribute, and returns the first match, or null when none exists.
     */
    protected Element getParameterElement(Element screenElement, String parameterName) {
        XPath xPath = screenElement.createXPath(
                "*[local-name()='param' and @name='" + parameterName + "']");
        return (Element) Iterables.getFirst(xPath.selectNodes(screenElement), null);
    }

    /**
     * `Boolean.valueOf` yields true only for "true" in any case, so value="yes" or a missing
     * `value` attribute gives false; `defaultValue` applies only when the element itself is
     * absent.
     */
    protected boolean getBooleanParameterValue(Element element, boolean defaultValue) {
        return element == null ? defaultValue :
                Boolean.valueOf(element.attributeValue("value"));
    }

    /**
     * A present element without a `value` attribute returns null, not `defaultValue`.
     */
    protected String getStringParameterValue(Element element, String defaultValue) {
        return element == null ? defaultValue :
                element.attributeValue("value");
    }

    @SuppressWarnings("unchecked")
    protected void setCommentVariable(HandlerExecutionVariables variables) {
        // `commitData` is the submitted list of maps, each holding a field `name` and its `value`.
        List<Map<String, Object>> data = (List<Map<String, Object>>) variables.getVariable("commitData");
        // When `commitData` is null or empty, the comment on `variables` is left unchanged.
        if (CollectionUtils.isNotEmpty(data)) {
            // get comment value from commitData
            String comment = "";
            // The first entry named `comment` wins; if there is none, the comment is set to an
            // empty string.
            for (Map<String, Object> parameterFieldsMap : data) {
                String name = (String)parameterFieldsMap.get("name");
                if (COMMENT_FIELD_NAME.equals(name)) {
                    comment = (String)parameterFieldsMap.get("value");
                    break;
                }
            }
            variables.setComment(comment);
        }
    }

    /**
     * Before the process has started (no process id), variables are collected on the card as
     * initial process variables. The map is copied on first use and merged with `putAll`
     * afterwards, so repeated keys are overwritten. Once the process is running, they go to the
     * workflow worker.
     */
    protected void setProcessVariables(Card card, Map<String, Object> variables) {
        if (card.getJbpmProcessId() == null) {
            if (card.getInitialProcessVariables() == null) {
                card.setInitialProcessVariables(new HashMap<>(variables));
            } else {
                card.getInitialProcessVariables().putAll(variables);
            }
        } else {
            WfWorkerAPI wfWorkerAPI = AppBeans.get("workflow_WfWorker");
            wfWorkerAPI.setProcessVariables(card, variables);
        }
    }

    protected String getMsg(String msgKey) {
        // The message is looked up against the runtime subclass, not this abstract class.
        return AppBeans.get(Messages.class).getMessage(getClass(), msgKey);
    }
}
