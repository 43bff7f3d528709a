/*
 * Stops the chain with an error when the script text parameter is blank, and otherwise passes the
 * same parameters on to the next validator.
 */
package com.telsaria.thesis.core.appfolders.validators;

import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

import static com.telsaria.thesis.core.appfolders.validators.AppFolderValidatorsParams.SCRIPT_NAME;
import static com.telsaria.thesis.core.appfolders.validators.AppFolderValidatorsParams.SCRIPT_TEXT;
import static com.telsaria.thesis.core.appfolders.validators.ValidatorsConstants.EMPTY_SCRIPT_ERROR_MESSAGE_KEY;

/**
 * Пусты ли скрипты
 */
public class EmptyScriptValidator extends AbstractAppFolderValidator {

    public EmptyScriptValidator() {
    }

    public EmptyScriptValidator(@Nonnull AppFolderValidator next) {
        super(next);
    }

    @Override
    public void validate(Map<String, Object> params) {
        // A null or empty map skips this check and the rest of the chain too, since validateNext
        // is not reached.
        if (MapUtils.isEmpty(params))
            return;

        String text = SCRIPT_TEXT.getString(params);
        if (StringUtils.isBlank(text)) {
            // The script name parameter is used as a message key to get its display name, which
            // fills the error template.
            throw new RuntimeException(messages.formatMessage(getClass(), EMPTY_SCRIPT_ERROR_MESSAGE_KEY, messages.getMessage(getClass(), SCRIPT_NAME.getString(params))));
        }


        validateNext(params);
    }
}
