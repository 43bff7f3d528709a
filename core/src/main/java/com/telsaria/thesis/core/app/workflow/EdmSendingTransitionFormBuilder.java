/*
 * Builds the XML form for a workflow transition that sends a document. It adds a fixed id to the
 * inherited form output. When legal document integration is licensed, it also adds the signer role
 * and the signing-preparation flag taken from the designer's JSON properties, and a blank signer
 * role then stops design compilation.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.workflow.core.app.design.forms.TransitionFormBuilder;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.json.JSONObject;

public class EdmSendingTransitionFormBuilder extends TransitionFormBuilder {
    protected LicensingAPI licensingAPI = AppBeans.get("tm_Licensing");
    protected Messages messages = AppBeans.get("cuba_Messages");

    @Override
    public Element writeFormEl(Element parentEl, JSONObject jsProperties) throws DesignCompilationException {
        Element el = super.writeFormEl(parentEl, jsProperties);
        el.addAttribute("id", "edmSendingTransitionForm");
        // Without the integration enabled, neither param is written and a missing signer role goes
        // unchecked.
        if (licensingAPI.getLegalDocIntegrationEnabled()) {
            String signerRole = jsProperties.optString("signerRole");
            if (StringUtils.isBlank(signerRole)) {
                throw new DesignCompilationException(messages.getMessage(
                        EdmSendingTransitionFormBuilder.class,
                        "exception.noEdmSignerRole"));
            }
            addFormParam(el, "signerRole", signerRole);
            // optBoolean yields false for an absent key, so the param is then written as "false"
            // rather than left out.
            addFormParam(el, "signingPreparation", Boolean.toString(jsProperties.optBoolean("signingPreparation")));
        }
        return el;
    }
}
