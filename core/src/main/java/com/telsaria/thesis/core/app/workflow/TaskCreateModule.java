/*
 * Compiles a task-creation node of a process design into its workflow activity. init reads the
 * node's options, treating a missing options object as empty. It may rename the node from the
 * options name, resolves an optional script file name and collects the node's named outputs.
 * writeMessages then adds message entries for each output, and writeJpdlXml writes role,
 * task-name, transition, flag and script properties onto the node element. Both writers read
 * fields that init sets, so init must run first.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskCreateModule extends Module {

    /**
     * Null when no script is given or the name has no entry in scriptNamesMap. Unlike
     * ScriptExecutionModule, an unknown script name does not fail compilation here.
     */
    protected String scriptFileName;
    /**
     * Never null after init, because a missing options object is replaced with an empty one.
     */
    protected JSONObject jsOptions;
    /**
     * Maps each output's encoded key to its original name. Outputs whose names encode to the same
     * key keep only the last name.
     */
    protected Map<String, String> outputs = new HashMap<>();

    @Override
    public void init(Context context) throws DesignCompilationException {
        super.init(context);
        activityClassName = "com.telsaria.thesis.core.activity.task.TaskCreateActivity";
        // A node without options is treated as having empty options.
        jsOptions = jsValue.optJSONObject("options");
        if (jsOptions == null) {
            jsOptions = new JSONObject();
        }

        // A non-blank options name overrides both the node's caption and its key. The key is the
        // encoded name, and it becomes the prefix that writeMessages uses.
        String caption = jsOptions.optString("name");
        if (!StringUtils.isBlank(caption)) {
            this.name = WfUtils.encodeKey(caption);
            this.caption = caption;
        }

        // Reset before the lookup, so a node without a usable script ends up with null.
        this.scriptFileName = null;
        if (jsOptions != null) {
            String scriptName = jsOptions.optString("script");
            // Whitespace-only script names are ignored. Any other name is looked up exactly as
            // given.
            if (StringUtils.trimToNull(scriptName) != null) {
                this.scriptFileName = scriptNamesMap.get(scriptName);
            }
        }
        initOutputs();
    }

    protected void initOutputs() throws DesignCompilationException {
        // Outputs are read from the node itself, not from its options. A node without an outputs
        // array adds nothing.
        JSONArray jsOutputs = jsValue.optJSONArray("outputs");
        if (jsOutputs != null) {
            try {
                for (int i = 0; i < jsOutputs.length(); i++) {
                    JSONObject jsOut = jsOutputs.getJSONObject(i);
                    String outName = jsOut.getString("name");
                    outputs.put(WfUtils.encodeKey(outName), outName);
                }
            } catch (JSONException e) {
                // An entry that is not an object, or an output without a name, makes getJSONObject
                // or getString throw JSONException. That exception is rethrown as a compilation
                // failure.
                throw new DesignCompilationException(e);
            }
        }
    }

    @Override
    public void writeMessages(Properties properties, String locale) {
        super.writeMessages(properties, locale);

        // For each output, two keys are written under the node key, and both hold the output's
        // original name. With node key N and output key K, the keys are N.K and N.K.Result.
        for (Map.Entry<String, String> entry : outputs.entrySet())  {
            properties.setProperty(name + "." + entry.getKey(), entry.getValue());
            properties.setProperty(name + "." + entry.getKey() + ".Result", entry.getValue());
        }
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        Element startEl = super.writeJpdlXml(parentEl);

        // roleInitiator, roleExecutor and the first taskName come from the node itself. The
        // properties after them come from options.
        if (!StringUtils.isEmpty(jsValue.optString("roleInitiator"))) {
            writeJpdlStringPropertyEl(startEl, "roleInitiator", jsValue.optString("roleInitiator"));
        }

        if (!StringUtils.isEmpty(jsValue.optString("roleExecutor"))) {
            writeJpdlStringPropertyEl(startEl, "roleExecutor", jsValue.optString("roleExecutor"));
        }

        if (!StringUtils.isEmpty(jsValue.optString("taskName"))) {
            writeJpdlStringPropertyEl(startEl, "taskName", jsValue.optString("taskName"));
        }

        if (!StringUtils.isEmpty(jsOptions.optString("roleController"))) {
            writeJpdlStringPropertyEl(startEl, "roleController", jsOptions.optString("roleController"));
        }

        if (!StringUtils.isEmpty(jsOptions.optString("roleObserver"))) {
            writeJpdlStringPropertyEl(startEl, "roleObserver", jsOptions.optString("roleObserver"));
        }

        // An options taskName is written after any node-level taskName written above.
        if (!StringUtils.isEmpty(jsOptions.optString("taskName"))) {
            writeJpdlStringPropertyEl(startEl, "taskName", jsOptions.optString("taskName"));
        }

        // Transition names are stored encoded with WfUtils.encodeKey, the same encoding that init
        // applies to node and output keys.
        if (!StringUtils.isEmpty(jsOptions.optString("transitionAtTheCancelTask"))) {
            writeJpdlStringPropertyEl(startEl, "transitionAtTheCancelTask",
                    WfUtils.encodeKey(jsOptions.optString("transitionAtTheCancelTask")));
        }

        if (!StringUtils.isEmpty(jsOptions.optString("transitionAtTheEndTask"))) {
            writeJpdlStringPropertyEl(startEl, "transitionAtTheEndTask",
                    WfUtils.encodeKey(jsOptions.optString("transitionAtTheEndTask")));
        }

        boolean oneOfTheExecutors;
        // optBoolean gives false for a missing key. The flag is written only when it is true and
        // is never written as false. The same holds for waitCompletion below.
        oneOfTheExecutors = jsOptions.optBoolean("oneOfTheExecutors");
        if (oneOfTheExecutors) {
            writeJpdlBooleanPropertyEl(startEl, "oneOfTheExecutors", true);
        }

        boolean waitCompletion;
        waitCompletion = jsOptions.optBoolean("waitCompletion");
        if (waitCompletion) {
            writeJpdlBooleanPropertyEl(startEl, "waitCompletion", true);
        }

        // Empty when init resolved no script. In that case no scriptName property is written.
        if (!StringUtils.isEmpty(scriptFileName)) {
            writeJpdlStringPropertyEl(startEl, "scriptName", scriptFileName);
        }

        return startEl;
    }

}
