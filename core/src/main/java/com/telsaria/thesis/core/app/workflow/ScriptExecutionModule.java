/*
 * Compiles a script-execution node of a process design into its workflow activity. init reads the
 * node's script name and rejects a blank one. It then resolves a generated script file name, which
 * is required, and a path to a .groovy file, which is optional. writeJpdlXml writes those two
 * values as string properties on the node's element. init must run before writeJpdlXml, because
 * the written values come from fields that init fills.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.entity.DesignScript;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ScriptExecutionModule extends Module {

    /**
     * Taken from scriptNamesMap by script name. init throws when it is null, so after a successful
     * init it is set.
     */
    protected String scriptFileName;

    /**
     * Set only when the design holds a script with the same name whose trimmed content ends with
     * .groovy. It stays null otherwise.
     */
    protected String scriptPath;

    @Override
    public void init(Context context) throws DesignCompilationException {
        super.init(context);

        // Names the activity class run for this node. It is assigned after super.init, so this
        // value is the one in force afterwards.
        activityClassName = "com.telsaria.thesis.core.activity.doc.ScriptExecution";
        
        // The script name is read from the node itself first and only then from its options
        // object; if options is absent the fallback is skipped.
        String scriptName = jsValue.optString("script");
        if (StringUtils.isEmpty(scriptName) && jsValue.optJSONObject("options") != null) {
            scriptName = jsValue.optJSONObject("options").optString("script");
        }
        
        Messages messages = AppBeans.get(Messages.class);
        // A whitespace-only name is rejected too, because trimToNull turns it into null.
        if (StringUtils.trimToNull(scriptName) == null) {
            throw new DesignCompilationException(messages.formatMessage(getClass(), "exception.noScript", new Object[] {caption}));
        }

        // The loop never breaks, so if several scripts match the name, the last one wins. For
        // example, content " lib/a.groovy " with a matching name sets scriptPath to
        // "lib/a.groovy".
        for (DesignScript script : context.getDesign().getScripts()) {
            if (ObjectUtils.equals(script.getName(), scriptName) && StringUtils.isNotEmpty(script.getContent())
                    && script.getContent().trim().endsWith(".groovy")) {
                scriptPath = script.getContent().trim();
            }
        }

        // The name must match a map key exactly, including any surrounding spaces that passed the
        // blank check above.
        scriptFileName = scriptNamesMap.get(scriptName);

        // Fails compilation when the name has no entry in scriptNamesMap. The message carries the
        // HTML-escaped caption and the script name.
        if (scriptFileName == null) {
            throw new DesignCompilationException(
                    messages.formatMessage(getClass(), "exception.decisionScriptNotFound", new Object[] { StringEscapeUtils.escapeHtml(caption), scriptName }
            ));
        }
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        Element startEl = super.writeJpdlXml(parentEl);

        // Each property is written only when its value is non-empty. A node without a matching
        // .groovy script therefore gets a scriptName property but no scriptPath property.
        if (!StringUtils.isEmpty(scriptFileName)) {
            writeJpdlStringPropertyEl(startEl, "scriptName", scriptFileName);
        }

        if (StringUtils.isNotEmpty(scriptPath)) {
            writeJpdlStringPropertyEl(startEl, "scriptPath", scriptPath);
        }

        return startEl;
    }
}
