/*
 * Runs the folder's script inside a persistence transaction, stores its result in the parameter
 * map for later validators, and turns any failure into a localized error naming the script.
 */
package com.telsaria.thesis.core.appfolders.validators;

import com.telsaria.cuba.core.Transaction;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

import static com.telsaria.thesis.core.appfolders.validators.AppFolderValidatorsParams.FOLDER;
import static com.telsaria.thesis.core.appfolders.validators.AppFolderValidatorsParams.SCRIPT_EXECUTION_RESULT;
import static com.telsaria.thesis.core.appfolders.validators.AppFolderValidatorsParams.SCRIPT_NAME;
import static com.telsaria.thesis.core.appfolders.validators.AppFolderValidatorsParams.SCRIPT_TEXT;
import static com.telsaria.thesis.core.appfolders.validators.ValidatorsConstants.SCRIPT_EXECUTION_COMPILATION_MESSAGE_KEY;

/**
 * Исполнение скрипта
 */
public class ScriptExecutionValidator extends AbstractAppFolderValidator {

    public ScriptExecutionValidator() {
    }

    public ScriptExecutionValidator(@Nonnull AppFolderValidator next) {
        super(next);
    }

    @Override
    public void validate(Map<String, Object> params) {
        // Names the script can use: persistence, userSessionSource, metadata and the folder taken
        // from the FOLDER parameter.
        Map<String, Object> binding = new HashMap<>();

        binding.put("persistence", persistence);
        binding.put("userSessionSource", userSessionSource);
        binding.put("metadata", metadata);
        binding.put("folder", FOLDER.getFolder(params));
        String scriptText = SCRIPT_TEXT.getString(params);
        // Text ending in .groovy is treated as the name of a script and run through
        // runGroovyScript, while anything else is evaluated as inline Groovy source.
        boolean folderGroovy = StringUtils.endsWith(scriptText, ".groovy");
        Transaction tx = persistence.createTransaction();
        try {
            Object result = folderGroovy ? scripting.runGroovyScript(scriptText, binding) : scripting.evaluateGroovy(scriptText, binding);
            // Written back into the caller's map, so a validator later in the chain, such as the
            // result type check, can read it.
            SCRIPT_EXECUTION_RESULT.set(params, result);
        } catch (Exception ex) {
            String scriptName = messages.getMessage(getClass(), SCRIPT_NAME.getString(params));
            throw new RuntimeException(messages.formatMessage(getClass(), SCRIPT_EXECUTION_COMPILATION_MESSAGE_KEY, scriptName));
        } finally {
            // Ends the transaction whether the script succeeded or threw.
            tx.end();
        }
        validateNext(params);
    }

}
