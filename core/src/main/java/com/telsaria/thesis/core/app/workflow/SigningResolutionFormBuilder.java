/*
 * Extends the resolution form written for a node. When the node's properties set digitalSignature,
 * the form gets the signature form id and the signature parameters. The requiredAttachmentTypes
 * parameter is added whether or not the flag is set.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.workflow.core.app.design.forms.ResolutionFormBuilder;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import org.dom4j.Element;
import org.json.JSONObject;

public class SigningResolutionFormBuilder extends ResolutionFormBuilder {

    @Override
    public Element writeFormEl(Element parentEl, JSONObject jsProperties) throws DesignCompilationException {
        Element formEl = super.writeFormEl(parentEl, jsProperties);

        boolean digitalSignature = jsProperties.optBoolean("digitalSignature", false);

        if (digitalSignature) {
            // dom4j's addAttribute replaces the value of an existing attribute of the same name,
            // so the form id becomes the signature variant.
            formEl.addAttribute("id", "resolution-signature.form");

            boolean signCard = jsProperties.optBoolean("signCard", false);
            // signCard is written only when it is true. A false or missing value adds no
            // parameter.
            if (signCard) {
                addFormParam(formEl, "signCard", Boolean.TRUE.toString());
            }

            // optString falls back to its default for an absent key, so these two parameters are
            // added even when the node leaves them unset.
            addFormParam(formEl, "signatureRequired", jsProperties.optString("signatureRequired"));
            addFormParam(formEl, "signatureRequiredForEdm", jsProperties.optString("signatureRequiredForEdm"));
        }

        // Outside the digitalSignature branch, so plain resolution forms carry this parameter too.
        addFormParam(formEl, "requiredAttachmentTypes", jsProperties.optString("requiredAttachmentTypes"));

        return formEl;
    }
}
