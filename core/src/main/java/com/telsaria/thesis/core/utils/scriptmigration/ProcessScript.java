/*
 * Script built from a workflow design script, with id "<design name>___<script name>" and a
 * reference to the entity so edited text can be written back into it.
 */
package com.telsaria.thesis.core.utils.scriptmigration;

import com.telsaria.workflow.core.entity.DesignScript;

class ProcessScript extends Script {
    DesignScript designScript;

    ProcessScript(DesignScript designScript) {
        this(designScript.getContent(), getScriptId(designScript));
        this.designScript = designScript;
    }

    ProcessScript(String text, String id) {
        super(text, id);
    }

    private static String getScriptId(DesignScript script) {
        return script.getDesign().getName()
                + ID_SEPARATOR
                + script.getName();
    }
}
