/*
 * Compiles one EDM sending step of a workflow design into JPDL nodes that prepare a document for
 * signing before it is sent, plus localized messages for them. init requires the legal-document
 * integration licence and a non-blank curator role, and reads an optional description.
 * writeJpdlXml emits a decider named after the module that either starts preparation or goes
 * straight to the node connected to the designer's Ok terminal; a failed preparation moves to a
 * retry node assigned to the curator role. writeJpdlXml, writeFormsXml and writeMessages emit
 * nothing when the licence is off.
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
 * Class for generating JPDL for preparation for sending to EDM for EDM process
 */
@SuppressWarnings({"unused"})
public class EdmSendingSigningPreparationModule extends Module {

    protected static final String EDM_SENDING_DIR = "/process/edmSending/";

    // Designer terminal whose connected node receives the document once preparation is done or was
    // already done.
    protected static final String PREPARATION_SUCCESS_TRANSITION = "Ok";

    protected Messages messages = AppBeans.get(Messages.NAME);
    protected LicensingAPI licensingAPI = AppBeans.get("tm_Licensing");
    protected Resources resources = AppBeans.get(Resources.NAME);

    protected JSONObject jsOptions;

    protected String description;
    protected String curatorRole;

    // Cache built on first use by getTransitionsMap; null until then.
    protected Map<String, String> transitionsMap;

    @Override
    public void init(Context context) throws DesignCompilationException {
        // Accumulates validation messages joined by <br />; here only the role check can add one.
        StringBuilder error = new StringBuilder();
        super.init(context);

        try {
            // The licence is checked before the role, so an unlicensed design fails without role
            // validation.
            if (!licensingAPI.getLegalDocIntegrationEnabled()) {
                throw new DesignCompilationException(messages.getMessage(EdmSendingSigningPreparationModule.class, "exception.noEdmLicense"));
            }
            curatorRole = jsValue.optString("role");
            if (StringUtils.trimToNull(curatorRole) == null) {
                if (error.length() != 0) error.append("<br />");
                error.append(messages.formatMessage(AssignmentModule.class, "exception.noRole", caption));
            }
            if (error.length() != 0) {
                throw new DesignCompilationException(error.toString());
            }
            // Without options, description stays null and writeMessages writes an empty
            // description.
            jsOptions = jsValue.optJSONObject("options");
            if (jsOptions != null) {
                description = jsOptions.optString("description");
            }
        } catch (JSONException e) {
            throw new DesignCompilationException(e);
        }
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return parentEl;
        }

        String edmSendingSigningPreparationActivityName = getActivityNameWithPrefix("EdmSendingSigningPreparation");
        String edmSendingSigningPreparationRetryActivityName = getActivityNameWithPrefix("EdmSendingSigningPreparationRetry");

        // Null when the designer left Ok unconnected, which aborts compilation below.
        String preparationSuccessActivityName = getTransitionDstName(PREPARATION_SUCCESS_TRANSITION);

        if (preparationSuccessActivityName == null) {
            throw new DesignCompilationException(messages.formatMessage(AssignmentModule.class, "exception.emptyTransition", caption));
        }

        // The decider takes the plain module name so transitions into this step land on it.
        Element el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl,
                "process.edmSending.activity.EdmSendingPrepareDecider", name);
        ModuleCompilationUtils.writeJpdlTransition(el, "toPreparation", edmSendingSigningPreparationActivityName);
        // An already prepared document skips both preparation nodes.
        ModuleCompilationUtils.writeJpdlTransition(el, "alreadyPrepared", preparationSuccessActivityName);

        // The first attempt has no role property; on Error it hands over to the retry node.
        el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "com.telsaria.thesis.core.activity.doc.SystemAssignmentWaitingActivity",
                edmSendingSigningPreparationActivityName);
        ModuleCompilationUtils.writeJpdlTransition(el, "Ok", preparationSuccessActivityName);
        ModuleCompilationUtils.writeJpdlTransition(el, "Error", edmSendingSigningPreparationRetryActivityName);

        el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "com.telsaria.thesis.core.activity.doc.SystemAssignmentWaitingActivity",
                edmSendingSigningPreparationRetryActivityName);
        // The retry node is assigned to curatorRole and exits only through Ok, so the flow
        // continues only after a successful preparation.
        writeJpdlStringPropertyEl(el, "role", curatorRole);
        ModuleCompilationUtils.writeJpdlTransition(el, "Ok", preparationSuccessActivityName);

        return parentEl;
    }

    @Override
    public void writeFormsXml(Element rootEl) throws DesignCompilationException {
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

        // Only keys whose part before the first dot names one of these nodes are copied, prefixed
        // with the module name.
        List<String> propertiesForInclude = getLocalizedPropertiesNames();

        // en yields messages.properties, any other language messages_<lang>.properties; lang must
        // be non-null.
        String fileName = "messages";
        if (!lang.equals("en"))
            fileName += "_" + lang;
        fileName += ".properties";
        try {
            Properties subProcProperties = new Properties();
            subProcProperties.load(new StringReader(getContent(fileName)));
            for (String key : subProcProperties.stringPropertyNames()) {
                String keyBase = key.split("\\.")[0];
                if (propertiesForInclude.contains(keyBase)) {
                    properties.setProperty(name + "_" + key, subProcProperties.getProperty(key));
                }
            }
        } catch (IOException e) {
            // An IO failure becomes an unchecked exception carrying only the message.
            throw new IllegalStateException(e.getMessage());
        }

        String edmSendingSigningPreparationActivityName = getActivityNameWithPrefix("EdmSendingSigningPreparation");
        // Always set, empty when blank, and after the loop so it wins over a copied key with the
        // same name.
        if (!StringUtils.isBlank(description))
            properties.setProperty(edmSendingSigningPreparationActivityName + ".description", description);
        else
            properties.setProperty(edmSendingSigningPreparationActivityName + ".description", "");
    }

    protected List<String> getLocalizedPropertiesNames() {
        return Arrays.asList("EdmSendingSigningPreparation", "EdmSendingSigningPreparationRetry");
    }

    protected String getContent(String resName) {
        return resources.getResourceAsString(getResPath(resName));
    }

    protected String getResPath(String resName) {
        return EDM_SENDING_DIR + resName;
    }

    // Maps encoded source terminal to destination; built once with the last duplicate winning, so
    // transitions must be final before the first call.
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

    protected String getActivityNameWithPrefix(String activityName) {
        return ModuleCompilationUtils.getActivityNameWithPrefix(activityName, name);
    }
}
