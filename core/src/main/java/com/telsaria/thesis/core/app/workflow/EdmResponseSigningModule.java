/*
 * Compiles a workflow module in which a signing assignment for the configured role signs or
 * refuses a response to a received legal document. init validates the license and the role, then
 * collects the design's outputs. writeJpdlXml emits an entry activity that removes rejection
 * attachments if needed, followed by the signing assignment; its Sign and Refuse transitions
 * update the document's EDM state through a listener, and any extra designer transitions are added
 * to it. writeFormsXml attaches confirmation and refusal screens plus the designer's custom forms,
 * and writeMessages merges localized texts and names for the extra outputs. Without the license
 * the write methods produce nothing.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.thesis.core.app.workflow.common.ModuleCompilationUtils;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.app.design.modules.AssignmentModule;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdmResponseSigningModule extends Module {

    protected static final String EDM_RECEIVING_DIR = "/process/edmReceiving/";
    /**
     * Terminal names the design must connect; Sign and Refuse double as transition names in the
     * emitted signing activity and in its forms.
     */
    protected static final String RESPONSE_SIGN_TRANSITION = "Sign";
    protected static final String RESPONSE_SIGN_REFUSE_TRANSITION = "Refuse";

    protected Messages messages = (Messages) AppBeans.get(Messages.NAME);
    protected LicensingAPI licensingAPI = (LicensingAPI) AppBeans.get("tm_Licensing");
    protected Resources resources = (Resources) AppBeans.get(Resources.NAME);

    protected JSONObject jsOptions;

    protected String description;
    /**
     * Keyed by encoded output name, with the name as the designer typed it as the value; filled by
     * initOutputs and read by writeMessages.
     */
    protected Map<String, String> outputs = new HashMap<>();
    protected String signerRole;
    /**
     * Filled lazily by getTransitionsMap; writeJpdlXml relies on getTransitionDstName having
     * created it before custom transitions are added.
     */
    protected Map<String, String> transitionsMap;

    @Override
    public void init(Context context) throws DesignCompilationException {
        // Role errors are collected here and thrown after the role check, so a blank signer role
        // stops compilation.
        StringBuilder error = new StringBuilder();
        super.init(context);

        try {

            if (!licensingAPI.getLegalDocIntegrationEnabled()) {
                throw new DesignCompilationException(messages.getMessage(EdmResponseSigningModule.class, "exception.noEdmLicense"));
            }

            signerRole = jsValue.optString("role");

            if (StringUtils.trimToNull(signerRole) == null) {
                if (error.length() != 0)
                    error.append("<br />");
                error.append(messages.formatMessage(AssignmentModule.class, "exception.noRole", caption));
            }
            if (error.length() > 0)
                throw new DesignCompilationException(error.toString());

            // description stays null without options; writeMessages then writes an empty
            // description.
            jsOptions = jsValue.optJSONObject("options");
            if (jsOptions != null) {
                description = jsOptions.optString("description");
            }
            // Outputs are read only after the role check passes, so a blank role reports no output
            // errors.
            initOutputs();
        } catch (JSONException e) {
            throw new DesignCompilationException(e);
        }
    }

    /**
     * Each entry of the optional outputs array needs a name, and a missing name or a non-object
     * entry aborts with a compilation error. Names that are equal after encoding keep the last
     * entry.
     */
    protected void initOutputs() throws DesignCompilationException {
        JSONArray jsOutputs = jsValue.optJSONArray("outputs");
        if (jsOutputs != null) {
            try {
                for (int i = 0; i < jsOutputs.length(); i++) {
                    JSONObject jsOut = jsOutputs.getJSONObject(i);
                    String outName = jsOut.getString("name");
                    outputs.put(WfUtils.encodeKey(outName), outName);
                }
            } catch (JSONException e) {
                throw new DesignCompilationException(e);
            }
        }
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return parentEl;
        }

        // writeJpdlXml, writeFormsXml and writeMessages derive this name the same way, so forms
        // and messages attach to the activity emitted here.
        String edmResponseSigningActivityName = getActivityNameWithPrefix("ResponseSigning");
        String responseSignActivityName = getTransitionDstName(RESPONSE_SIGN_TRANSITION);
        String responseSignRefuseActivityName = getTransitionDstName(RESPONSE_SIGN_REFUSE_TRANSITION);


        // Both the Sign and Refuse terminals must be connected; if either lacks a destination,
        // compilation fails.
        if (responseSignActivityName == null || responseSignRefuseActivityName == null)
            throw new DesignCompilationException(messages.formatMessage(AssignmentModule.class, "exception.emptyTransition", caption));

        // The entry activity takes the module's own name and continues via Accept to the signing
        // step.
        Element el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "process.edmReceiving.activity.RemoveSignatureRejectionAttachmentsIfNeededActivity", name);
        ModuleCompilationUtils.writeJpdlTransition(el, "Accept", edmResponseSigningActivityName);

        el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "com.telsaria.thesis.core.activity.doc.SigningAssigner", edmResponseSigningActivityName);
        writeJpdlStringPropertyEl(el, "role", signerRole);
        // Each outcome transition carries an EdmStateUpdater listener that is told which process
        // variable holds the state to set: edmStateAfterSign for Sign and edmStateAfterSignRefuse
        // for Refuse.
        Element trEl = ModuleCompilationUtils.writeJpdlTransition(el, RESPONSE_SIGN_TRANSITION, responseSignActivityName);
        Element lsEl = ModuleCompilationUtils.writeJpdlEventListener(trEl, "process.listeners.EdmStateUpdater");
        ModuleCompilationUtils.writeJpdlStringFieldEl(lsEl, "edmStateVariableName", "edmStateAfterSign");

        trEl = ModuleCompilationUtils.writeJpdlTransition(el, RESPONSE_SIGN_REFUSE_TRANSITION, responseSignRefuseActivityName);
        lsEl = ModuleCompilationUtils.writeJpdlEventListener(trEl, "process.listeners.EdmStateUpdater");
        ModuleCompilationUtils.writeJpdlStringFieldEl(lsEl, "edmStateVariableName", "edmStateAfterSignRefuse");

        // Every other design transition is added to the signing activity under its encoded
        // terminal name; transitionsMap is non-null here because getTransitionDstName built it
        // above.
        for (Transition transition : transitions) {
            if (isCustomTransition(transition.srcTerminal)) {
                transitionsMap.put(WfUtils.encodeKey(transition.srcTerminal), transition.dstName);
                ModuleCompilationUtils.writeJpdlTransition(el, WfUtils.encodeKey(transition.srcTerminal), transition.dstName);
            }
        }

        return parentEl;
    }

    /**
     * True for any terminal other than Sign and Refuse; writeMessages also applies this test to
     * encoded output keys.
     */
    protected boolean isCustomTransition(String srcTerminal) {
        return !RESPONSE_SIGN_TRANSITION.equals(srcTerminal)
                && !RESPONSE_SIGN_REFUSE_TRANSITION.equals(srcTerminal);
    }

    @Override
    public void writeFormsXml(Element rootEl) throws DesignCompilationException {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }

        String edmResponseSigningActivityName = getActivityNameWithPrefix("ResponseSigning");
        Element formActivity = ModuleCompilationUtils.writeFormActivity(rootEl, edmResponseSigningActivityName);
        // Sign shows two screens with success styling: a confirmation, then the signature form,
        // which hides attachments, makes a comment optional and requires a signature.
        Element formTransition = ModuleCompilationUtils.writeFormTransition(formActivity, RESPONSE_SIGN_TRANSITION, "wf-success");
        ModuleCompilationUtils.writeFormScreen(formTransition, "edm-response-signature-confirm.form");
        Element formScreen = ModuleCompilationUtils.writeFormScreen(formTransition, "edm-response-signature.form");
        ModuleCompilationUtils.writeFormScreenParam(formScreen, "attachmentsVisible", "false");
        ModuleCompilationUtils.writeFormScreenParam(formScreen, "commentRequired", "false");
        ModuleCompilationUtils.writeFormScreenParam(formScreen, "signatureRequired", "true");
        // Refuse uses failure styling and a single screen that hides attachments and requires a
        // comment.
        formTransition = ModuleCompilationUtils.writeFormTransition(formActivity, RESPONSE_SIGN_REFUSE_TRANSITION, "wf-failure");
        formScreen = ModuleCompilationUtils.writeFormScreen(formTransition, "response-signature-refuse.form");
        ModuleCompilationUtils.writeFormScreenParam(formScreen, "attachmentsVisible", "false");
        ModuleCompilationUtils.writeFormScreenParam(formScreen, "commentRequired", "true");

        writeFormsForCustomTransitionXml(rootEl);
    }

    /**
     * Reads options.forms.list from the design and returns quietly when any level is missing or
     * the list is empty. Each entry needs name, transition and properties, while transitionStyle
     * is optional. Each form is written under the matching transition of the signing activity,
     * with the transition name encoded as in writeJpdlXml.
     */
    public void writeFormsForCustomTransitionXml(Element rootEl) throws DesignCompilationException {
        // Read from jsValue here, not from the jsOptions field set by init.
        JSONObject jsOptions = jsValue.optJSONObject("options");
        if (jsOptions == null)
            return;

        StringBuilder error = new StringBuilder();
        try {
            JSONObject jsForms = jsOptions.optJSONObject("forms");
            if (jsForms == null)
                return;
            JSONArray jsFormsList = jsForms.optJSONArray("list");
            if (jsFormsList == null || jsFormsList.length() == 0)
                return;

            String edmResponseSigningActivityName = getActivityNameWithPrefix("ResponseSigning");
            for (int i = 0; i < jsFormsList.length(); i++) {
                JSONObject jsForm = jsFormsList.getJSONObject(i);
                String formName = jsForm.getString("name");
                String transition = WfUtils.encodeKey(jsForm.getString("transition"));
                String transitionStyle = jsForm.optString("transitionStyle");
                JSONObject jsProperties = jsForm.getJSONObject("properties");
                // A form that fails to compile does not stop the loop; its message is collected so
                // that all form errors are reported together, joined by <br />.
                try {
                    context.getFormCompiler().writeFormEl(ModuleCompilationUtils.getTransitionEl(rootEl, edmResponseSigningActivityName, transition), formName, transitionStyle, jsProperties, context.getDesign());
                } catch (DesignCompilationException e) {
                    if (error.length() != 0)
                        error.append("<br />");
                    error.append(e.getMessage());
                }
            }
        } catch (JSONException e) {
            // A malformed entry, such as one without a name or properties, aborts all remaining
            // forms, and the message includes the module caption.
            throw new DesignCompilationException("Unable to compile forms for module " + caption, e);
        }

        if (error.length() > 0)
            throw new DesignCompilationException(error.toString());
    }

    protected String getActivityNameWithPrefix(String activityName) {
        return ModuleCompilationUtils.getActivityNameWithPrefix(activityName, name);
    }

    /**
     * Built once from the design transitions and cached; keys are encoded terminal names and
     * values are destination activity names.
     */
    protected Map<String, String> getTransitionsMap() {
        if (transitionsMap == null) {
            transitionsMap = new HashMap<>();
            for (Transition transition : transitions) {
                transitionsMap.put(WfUtils.encodeKey(transition.srcTerminal), transition.dstName);
            }
        }
        return transitionsMap;
    }

    @Nullable
    protected String getTransitionDstName(String transitionName) {
        return getTransitionsMap().get(transitionName);
    }

    /**
     * writeMessages merges only resource keys whose first dot-separated part is ResponseSigning.
     */
    protected List<String> getLocalizedPropertiesNames() {
        return Arrays.asList("ResponseSigning");
    }

    @Override
    public void writeMessages(Properties properties, String lang) {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }

        super.writeMessages(properties, lang);

        List<String> propertiesForInclude = getLocalizedPropertiesNames();

        // Chooses messages.properties for "en" and messages_<lang>.properties otherwise, for
        // example messages_de.properties for "de".
        String fileName = "messages";
        if (!lang.equals("en"))
            fileName += "_" + lang;
        fileName += ".properties";
        try {
            Properties subProcProperties = new Properties();
            subProcProperties.load(new StringReader(getContent(fileName)));
            for (String key : subProcProperties.stringPropertyNames()) {
                // For module name M, key ResponseSigning.caption has base ResponseSigning and is
                // stored as M_ResponseSigning.caption; keys with other bases are skipped.
                String keyBase = key.split("\\.")[0];
                if (propertiesForInclude.contains(keyBase))
                    properties.setProperty(name + "_" + key, subProcProperties.getProperty(key));
            }
        } catch (IOException e) {
            // Wrapped as unchecked because writeMessages declares no checked exceptions; only the
            // message text is kept.
            throw new IllegalStateException(e.getMessage());
        }

        String edmResponseSigningActivityName = getActivityNameWithPrefix("ResponseSigning");
        // The description key is written in every licensed case, as an empty string when no
        // description was given.
        if (!StringUtils.isBlank(description)) {
            properties.setProperty(edmResponseSigningActivityName + ".description", description);
        } else {
            properties.setProperty(edmResponseSigningActivityName + ".description", "");
        }
        // For each custom output, both the activity key and its .Result key get the output name as
        // the designer wrote it. For an output named Forward whose encoded key is K, both ACT.K
        // and ACT.K.Result hold Forward.
        for (Map.Entry<String, String> entry : outputs.entrySet()) {
            if (isCustomTransition(entry.getKey())) {
                properties.setProperty(edmResponseSigningActivityName + "." + entry.getKey(), entry.getValue());
                properties.setProperty(edmResponseSigningActivityName + "." + entry.getKey() + ".Result", entry.getValue());
            }
        }
    }

    protected String getContent(String resName) {
        return resources.getResourceAsString(getResPath(resName));
    }

    protected String getResPath(String resName) {
        return EDM_RECEIVING_DIR + resName;
    }
}
