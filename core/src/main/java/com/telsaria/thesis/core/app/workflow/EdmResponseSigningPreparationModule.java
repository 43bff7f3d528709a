/*
 * Compiles one EDM receiving step of a workflow design into JPDL nodes that prepare a document for
 * signing a response, plus localized messages for those nodes. init reads the curator role and
 * options from the design JSON and rejects the step when the legal-document integration licence is
 * off or the role is blank. writeJpdlXml, writeFormsXml and writeMessages emit nothing when that
 * licence is off. Node names are derived from the module name, and the two outgoing destinations
 * come from the design's transitions, looked up through a lazily built map.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for generating JPDL for preparation to response signing for EDM process
 */
@SuppressWarnings({"unused"})
public class EdmResponseSigningPreparationModule extends Module {

    // Resource folder for this step's message files; getResPath appends a file name, e.g.
    // /process/edmReceiving/messages.properties.
    protected static final String EDM_RECEIVING_DIR = "/process/edmReceiving/";

    // Terminal names the designer must connect; writeJpdlXml looks both up and also reuses them as
    // the transition names on the ResponseSigningDecider node.
    protected static final String PREPARED_TO_RESPONSE_SIGN_TRANSITION = "SignatureRequired";
    protected static final String RESPONSE_SIGN_NOT_REQUIRED_TRANSITION = "SignatureNotRequired";

    protected Messages messages = AppBeans.get(Messages.NAME);
    protected LicensingAPI licensingAPI = AppBeans.get("tm_Licensing");
    protected Resources resources = AppBeans.get(Resources.NAME);

    protected JSONObject jsOptions;

    protected String description;
    protected String curatorRole;
    // Set from options.isRemoveOtherCurators; when true an extra role-removal node is placed in
    // front of the decider.
    protected boolean isRemoveCurators;

    // Cache built on first use by getTransitionsMap; null until then.
    protected Map<String, String> transitionsMap;

    @Override
    public void init(Context context) throws DesignCompilationException {
        // Collects validation messages joined by <br /> so several problems could be reported in
        // one exception; only the role check adds to it here.
        StringBuilder error = new StringBuilder();
        super.init(context);

        try {
            // The licence is checked first, so an unlicensed design fails before any JSON is
            // validated.
            if (!licensingAPI.getLegalDocIntegrationEnabled()) {
                throw new DesignCompilationException(messages.getMessage(EdmResponseSigningPreparationModule.class, "exception.noEdmLicense"));
            }
            curatorRole = jsValue.optString("role");
            // trimToNull treats null, empty and whitespace-only roles alike as missing.
            if (StringUtils.trimToNull(curatorRole) == null) {
                if (error.length() != 0) error.append("<br />");
                error.append(messages.formatMessage(AssignmentModule.class, "exception.noRole", caption));
            }
            if (error.length() != 0) {
                throw new DesignCompilationException(error.toString());
            }
            // options is optional; without it description stays null and isRemoveCurators stays
            // false.
            jsOptions = jsValue.optJSONObject("options");
            if (jsOptions != null) {
                description = jsOptions.optString("description");
                isRemoveCurators = jsOptions.optBoolean("isRemoveOtherCurators");
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as design compilation failures so callers handle one
            // exception type.
            throw new DesignCompilationException(e);
        }
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        // Without the licence nothing is emitted and parentEl is returned unchanged.
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return parentEl;
        }

        // All node names are derived from the module name so several instances of this step can
        // coexist in one process.
        String switchToPreparationActivityName = getActivityNameWithPrefix("SwitchToPreparation");
        String edmResponseSigningPreparationActivityName = getActivityNameWithPrefix("EdmResponseSigningPreparation");
        String edmResponseSigningPreparationRetryActivityName = getActivityNameWithPrefix("EdmResponseSigningPreparationRetry");
        String switchToResponseSigningActivityName = getActivityNameWithPrefix("SwitchToResponseSigning");

        String preparedToResponseSignActivityName = getTransitionDstName(PREPARED_TO_RESPONSE_SIGN_TRANSITION);
        String responseSignNotRequiredActivityName = getTransitionDstName(RESPONSE_SIGN_NOT_REQUIRED_TRANSITION);

        // Both designer transitions are required; a missing one aborts compilation with the step's
        // caption in the message.
        if (preparedToResponseSignActivityName == null || responseSignNotRequiredActivityName == null) {
            throw new DesignCompilationException(messages.formatMessage(AssignmentModule.class, "exception.emptyTransition", caption));
        }

        Element el;
        // Whichever node comes first gets the plain module name, so transitions pointing at this
        // step enter there: the role-removal node when curators are removed, otherwise the
        // decider.
        if (Boolean.TRUE.equals(isRemoveCurators)) {
            el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "process.edmReceiving.activity.RemoveOtherUserRolesActivity", name);
            // The removal node gets curatorRole as roleCode and always continues to the decider
            // via Accept.
            writeJpdlStringPropertyEl(el, "roleCode", curatorRole);
            ModuleCompilationUtils.writeJpdlTransition(el, "Accept", switchToPreparationActivityName);

            el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl,
                    "process.edmReceiving.activity.EdmReceivingPrepareDecider", switchToPreparationActivityName);
        } else {
            el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl,
                    "process.edmReceiving.activity.EdmReceivingPrepareDecider", name);
        }
        // The decider either sends the document to preparation or, when it is already prepared,
        // straight to the signing switch.
        ModuleCompilationUtils.writeJpdlTransition(el, "toPreparation", edmResponseSigningPreparationActivityName);
        ModuleCompilationUtils.writeJpdlTransition(el, "alreadyPrepared", switchToResponseSigningActivityName);

        // The first preparation attempt has no role property; on Error it moves to the retry node
        // rather than ending.
        el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "com.telsaria.thesis.core.activity.doc.SystemAssignmentWaitingActivity",
                edmResponseSigningPreparationActivityName);
        ModuleCompilationUtils.writeJpdlTransition(el, "Ok", switchToResponseSigningActivityName);
        ModuleCompilationUtils.writeJpdlTransition(el, "Error", edmResponseSigningPreparationRetryActivityName);

        // The retry node carries curatorRole and has only an Ok exit, so the flow leaves
        // preparation only once it succeeds.
        el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "com.telsaria.thesis.core.activity.doc.SystemAssignmentWaitingActivity",
                edmResponseSigningPreparationRetryActivityName);
        writeJpdlStringPropertyEl(el, "role", curatorRole);
        ModuleCompilationUtils.writeJpdlTransition(el, "Ok", switchToResponseSigningActivityName);

        el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "process.resolution.activity.ResponseSigningDecider", switchToResponseSigningActivityName);
        ModuleCompilationUtils.writeJpdlTransition(el, PREPARED_TO_RESPONSE_SIGN_TRANSITION, preparedToResponseSignActivityName);
        // Only the not-required branch gets a listener, which sets edmState to INBOUND_FINISHED
        // when that transition is taken.
        Element trEl = ModuleCompilationUtils.writeJpdlTransition(el, RESPONSE_SIGN_NOT_REQUIRED_TRANSITION, responseSignNotRequiredActivityName);
        Element lsEl = ModuleCompilationUtils.writeJpdlEventListener(trEl, "process.listeners.EdmStateUpdater");
        ModuleCompilationUtils.writeJpdlStringFieldEl(lsEl, "edmState", "INBOUND_FINISHED");

        return parentEl;
    }

    // Maps each encoded source terminal to its destination node name; with duplicate terminals the
    // last transition wins. It is built once, so transitions must be complete before the first
    // call.
    protected Map<String, String> getTransitionsMap() {
        if (transitionsMap == null) {
            transitionsMap = new HashMap<>();
            for (Transition transition : transitions) {
                transitionsMap.put(WfUtils.encodeKey(transition.srcTerminal), transition.dstName);
            }
        }
        return transitionsMap;
    }

    protected String getActivityNameWithPrefix(String activityName) {
        return ModuleCompilationUtils.getActivityNameWithPrefix(activityName, name);
    }

    // Returns null when the designer left the terminal unconnected; callers must check.
    @Nullable
    protected String getTransitionDstName(String transitionName) {
        return getTransitionsMap().get(transitionName);
    }

    @Override
    public void writeFormsXml(Element rootEl) throws DesignCompilationException {
        // Skips the inherited form output when unlicensed, matching writeJpdlXml.
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }
        super.writeFormsXml(rootEl);
    }

    @Override
    public void writeMessages(Properties properties, String lang) {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }
        super.writeMessages(properties, lang);

        // Only keys whose part before the first dot is one of these node names are copied.
        List<String> propertiesForInclude = getLocalizedPropertiesNames();

        // Builds the bundle name: en gives messages.properties, ru gives messages_ru.properties;
        // lang must be non-null.
        String fileName = "messages";
        if (!lang.equals("en"))
            fileName += "_" + lang;
        fileName += ".properties";
        try {
            Properties subProcProperties = new Properties();
            subProcProperties.load(new StringReader(getContent(fileName)));
            for (String key : subProcProperties.stringPropertyNames()) {
                // Example: EdmResponseSigningPreparationRetry.description has base
                // EdmResponseSigningPreparationRetry, so it is copied as
                // <name>_EdmResponseSigningPreparationRetry.description.
                String keyBase = key.split("\\.")[0];
                if (propertiesForInclude.contains(keyBase)) {
                    properties.setProperty(name + "_" + key, subProcProperties.getProperty(key));
                }
            }
        } catch (IOException e) {
            // Load failures surface as an unchecked exception carrying only the message, since
            // this method declares no checked exceptions.
            throw new IllegalStateException(e.getMessage());
        }

        String edmResponseSigningPreparationActivityName = getActivityNameWithPrefix("EdmResponseSigningPreparation");
        // The description key is always written, empty when the designer gave none, and after the
        // loop so it overrides a copied key of the same name.
        if (!StringUtils.isBlank(description))
            properties.setProperty(edmResponseSigningPreparationActivityName + ".description", description);
        else
            properties.setProperty(edmResponseSigningPreparationActivityName + ".description", "");
    }

    // Node names whose messages writeMessages copies; overriding this changes which keys are
    // included.
    protected List<String> getLocalizedPropertiesNames() {
        return Arrays.asList("EdmResponseSigningPreparation", "EdmResponseSigningPreparationRetry");
    }

    protected String getContent(String resName) {
        return resources.getResourceAsString(getResPath(resName));
    }

    protected String getResPath(String resName) {
        return EDM_RECEIVING_DIR + resName;
    }
}
