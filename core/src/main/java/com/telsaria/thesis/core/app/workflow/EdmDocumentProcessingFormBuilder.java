/*
 * Extends the transition form with a fixed form id. When legal document integration is licensed,
 * it also adds the signer role and the buyer-title flag taken from the design properties.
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

public class EdmDocumentProcessingFormBuilder extends TransitionFormBuilder {

    protected LicensingAPI licensingAPI = (LicensingAPI) AppBeans.get("tm_Licensing");
    protected Messages messages = (Messages) AppBeans.get(Messages.NAME);

    @Override
    public Element writeFormEl(Element parentEl, JSONObject jsProperties) throws DesignCompilationException {
        Element el = super.writeFormEl(parentEl, jsProperties);

        el.addAttribute("id", "edm-document-processing.form");

        // Without the license, the form keeps only the parent's output and the id; with it, a
        // blank signerRole stops compilation.
        if (this.licensingAPI.getLegalDocIntegrationEnabled()) {
            String signerRole = jsProperties.optString("signerRole");
            if (StringUtils.isBlank(signerRole)) {
                throw new DesignCompilationException(messages.getMessage(EdmDocumentProcessingFormBuilder.class,
                        "exception.noEdmSignerRoleReceiving"));
            }
            addFormParam(el, "signerRole", signerRole);
            // optBoolean yields false when the property is missing, so the parameter is then
            // written as "false".
            addFormParam(el, "generateBuyerTitles", Boolean.toString(jsProperties.optBoolean("generateBuyerTitles")));
        }

        return el;
    }
}
