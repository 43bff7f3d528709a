/*
 * Compiles a workflow module that generates response-signing attachments for received legal
 * documents and routes generation errors to a retry step assigned to a curator role. init reads
 * the role, the signRefuse flag and an optional description from the design JSON, and fails when
 * the license is off or the role is blank. writeJpdlXml then emits three linked activities,
 * writeFormsXml delegates to the parent, and writeMessages merges localized texts from the
 * edmReceiving resource directory. Without the license the write methods return without output, so
 * only init reports the missing license.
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

public class EdmResponseSigningAttachmentsGenerationModule extends Module {

    /**
     * Resource directory prefixed to message file names, so messages_ru.properties is read from
     * /process/edmReceiving/messages_ru.properties.
     */
    protected static final String EDM_RECEIVING_DIR = "/process/edmReceiving/";
    /**
     * Design terminal whose destination follows a successful generation; the same string is also
     * the transition name in the emitted activities.
     */
    protected static final String GENERATION_SUCCESS_TRANSITION = "Ok";

    protected Messages messages = (Messages) AppBeans.get(Messages.NAME);
    protected LicensingAPI licensingAPI = (LicensingAPI) AppBeans.get("tm_Licensing");
    protected Resources resources = (Resources) AppBeans.get(Resources.NAME);

    protected JSONObject jsOptions;
    protected String description;
    protected String curatorRole;
    protected boolean signRefuse;
    /**
     * Built lazily from the design transitions on first lookup, keyed by encoded source terminal
     * name, with the destination activity name as value.
     */
    protected Map<String, String> transitionsMap;

    @Override
    public void init(Context context) throws DesignCompilationException {
        // Role errors are collected here and thrown, so a blank curator role stops compilation.
        StringBuilder error = new StringBuilder();
        super.init(context);

        try {

            if (!licensingAPI.getLegalDocIntegrationEnabled()) {
                throw new DesignCompilationException(messages.getMessage(EdmResponseSigningAttachmentsGenerationModule.class, "exception.noEdmLicense"));
            }

            curatorRole = jsValue.optString("role");
            signRefuse = jsValue.optBoolean("signRefuse");

            if (StringUtils.trimToNull(curatorRole) == null) {
                if (error.length() != 0)
                    error.append("<br />");
                error.append(messages.formatMessage(AssignmentModule.class, "exception.noRole", caption));
            }

            if (error.length() != 0)
                throw new DesignCompilationException(error.toString());

            // Options are optional; without them description stays null and writeMessages writes
            // an empty description.
            jsOptions = jsValue.optJSONObject("options");
            if (jsOptions != null) {
                description = jsOptions.optString("description");
            }

        } catch (JSONException e) {
            // A JSONException raised while reading the design is rethrown as a compilation error,
            // so callers see one exception type.
            throw new DesignCompilationException(e);
        }
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return parentEl;
        }

        String edmResponseSigningAttachmentsGenerationActivityName = getActivityNameWithPrefix("EdmResponseSigningAttachmentsGeneration");
        String edmResponseSigningAttachmentsGenerationRetryActivityName = getActivityNameWithPrefix("EdmResponseSigningAttachmentsGenerationRetry");
        // The module's Ok terminal must be connected to a destination; otherwise compilation fails
        // with the empty-transition message.
        String generationSuccessActivityName = getTransitionDstName(GENERATION_SUCCESS_TRANSITION);

        if (generationSuccessActivityName == null)
            throw new DesignCompilationException(messages.formatMessage(AssignmentModule.class, "exception.emptyTransition", caption));

        // The entry activity takes the module's own name, receives signRefuse, and continues via
        // Accept to the generation step.
        Element el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "process.edmReceiving.activity.EdmReceivingStarAttachmentGenerationActivity", name);
        writeJpdlBooleanPropertyEl(el, "signRefuse", signRefuse);

        ModuleCompilationUtils.writeJpdlTransition(el, "Accept", edmResponseSigningAttachmentsGenerationActivityName);
        // The generation step waits as a system assignment; Ok leads to the designer's destination
        // and Error leads to the retry step.
        el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "com.telsaria.thesis.core.activity.doc.SystemAssignmentWaitingActivity", edmResponseSigningAttachmentsGenerationActivityName);
        ModuleCompilationUtils.writeJpdlTransition(el, GENERATION_SUCCESS_TRANSITION, generationSuccessActivityName);
        ModuleCompilationUtils.writeJpdlTransition(el, "Error", edmResponseSigningAttachmentsGenerationRetryActivityName);

        // The retry step is assigned to the curator role and has only an Ok transition, to the
        // same destination as a successful first attempt.
        el = ModuleCompilationUtils.writeJpdlCustomElement(parentEl, "com.telsaria.thesis.core.activity.doc.SystemAssignmentWaitingActivity", edmResponseSigningAttachmentsGenerationRetryActivityName);
        writeJpdlStringPropertyEl(el, "role", curatorRole);

        ModuleCompilationUtils.writeJpdlTransition(el, GENERATION_SUCCESS_TRANSITION, generationSuccessActivityName);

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

        List<String> propertiesForInclude = getLocalizedPropertiesNames();

        // Picks the language file: "en" uses messages.properties, and any other language, for
        // example "ru", uses messages_ru.properties.
        String fileName = "messages";
        if (!lang.equals("en"))
            fileName += "_" + lang;
        fileName += ".properties";
        try {
            Properties subProcProperties = new Properties();
            subProcProperties.load(new StringReader(getContent(fileName)));
            for (String key : subProcProperties.stringPropertyNames()) {
                // Only keys whose part before the first dot names one of this module's activities
                // are copied, prefixed with the module name and an underscore; for module name M,
                // key EdmResponseSigningAttachmentsGenerationRetry.description becomes
                // M_EdmResponseSigningAttachmentsGenerationRetry.description.
                String keyBase = key.split("\\.")[0];
                if (propertiesForInclude.contains(keyBase))
                    properties.setProperty(name + "_" + key, subProcProperties.getProperty(key));
            }
        } catch (IOException e) {
            // A read failure becomes an unchecked exception carrying only the original message,
            // since writeMessages declares no checked exceptions.
            throw new IllegalStateException(e.getMessage());
        }

        String edmResponseSigningAttachmentsGenerationActivityName = getActivityNameWithPrefix("EdmResponseSigningAttachmentsGeneration");
        // The description key is always written here, as an empty string when the designer gave
        // none.
        if (!StringUtils.isBlank(description)) {
            properties.setProperty(edmResponseSigningAttachmentsGenerationActivityName + ".description", description);
        } else {
            properties.setProperty(edmResponseSigningAttachmentsGenerationActivityName + ".description", "");
        }
    }

    /**
     * Base names of this module's activities; writeMessages keeps only resource keys that start
     * with one of these.
     */
    protected List<String> getLocalizedPropertiesNames() {
        return Arrays.asList(
                "EdmResponseSigningAttachmentsGeneration",
                "EdmResponseSigningAttachmentsGenerationRetry"
        );
    }

    protected String getContent(String resName) {
        return resources.getResourceAsString(getResPath(resName));
    }

    protected String getResPath(String resName) {
        return EDM_RECEIVING_DIR + resName;
    }

    /**
     * Built once and cached; later calls reuse the first result.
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

    /**
     * Returns null when no design transition leaves from the given terminal.
     */
    @Nullable
    protected String getTransitionDstName(String transitionName) {
        return getTransitionsMap().get(transitionName);
    }

    /**
     * writeJpdlXml and writeMessages both use this helper with the same module name, so activity
     * names in the JPDL and in the messages agree.
     */
    protected String getActivityNameWithPrefix(String activityName) {
        return ModuleCompilationUtils.getActivityNameWithPrefix(activityName, name);
    }
}
