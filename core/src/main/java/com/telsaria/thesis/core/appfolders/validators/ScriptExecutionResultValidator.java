/*
 * Checks the type of the result that an earlier script run stored under SCRIPT_EXECUTION_RESULT,
 * choosing the rule by SCRIPT_NAME, and throws a localized error on a mismatch before passing the
 * parameters on.
 */
package com.telsaria.thesis.core.appfolders.validators;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

import static com.telsaria.thesis.core.appfolders.validators.AppFolderValidatorsParams.SCRIPT_EXECUTION_RESULT;
import static com.telsaria.thesis.core.appfolders.validators.AppFolderValidatorsParams.SCRIPT_NAME;
import static com.telsaria.thesis.core.appfolders.validators.ValidatorsConstants.CARD_SELECT_SCRIPT_NAME;
import static com.telsaria.thesis.core.appfolders.validators.ValidatorsConstants.QUANTITY_SCRIPT_NAME;
import static com.telsaria.thesis.core.appfolders.validators.ValidatorsConstants.VISIBILITY_SCRIPT_NAME;
import static com.telsaria.thesis.core.appfolders.validators.ValidatorsConstants.WRONG_SCRIPT_EXECUTION_RESULT_MESSAGE_KEY;

/**
 * Проверка типа результата исполнения скрипта
 */
public class ScriptExecutionResultValidator extends AbstractAppFolderValidator {

    public ScriptExecutionResultValidator() {
    }

    public ScriptExecutionResultValidator(@Nonnull AppFolderValidator next) {
        super(next);
    }

    @Override
    public void validate(Map<String, Object> params) {
        Object result = SCRIPT_EXECUTION_RESULT.get(params);
        String message = messages.getMessage(getClass(), WRONG_SCRIPT_EXECUTION_RESULT_MESSAGE_KEY);
        // Switching on a String means a null script name throws NullPointerException here, and
        // names not listed fall to default and are not checked.
        switch (SCRIPT_NAME.getString(params)) {
            case CARD_SELECT_SCRIPT_NAME:
                // Card selection scripts must return a Collection, and null fails this test.
                if (!(result instanceof Collection)) {
                    throw new RuntimeException(messages.formatMessage(getClass(), message, messages.getMessage(getClass(), CARD_SELECT_SCRIPT_NAME)));
                }
                break;
            case QUANTITY_SCRIPT_NAME:
                // Quantity scripts must return a Number, so 5 or 2.5 pass while null or the string
                // "5" fail.
                if (!(result instanceof Number)) {
                    throw new RuntimeException(messages.formatMessage(getClass(), message, messages.getMessage(getClass(), QUANTITY_SCRIPT_NAME)));
                }
                break;
            case VISIBILITY_SCRIPT_NAME:
                // Visibility scripts may return null or a Boolean, and any other type is rejected.
                if (result != null && !(result instanceof Boolean)) {
                    throw new RuntimeException(messages.formatMessage(getClass(), message, messages.getMessage(getClass(), VISIBILITY_SCRIPT_NAME)));
                }
                break;
            default:

        }

        // Reached only when no case threw, including the default case.
        validateNext(params);
    }

}
