/*
 * Message keys for validator errors, and the script names that serve both as SCRIPT_NAME values
 * matched by the result check and as message keys for display names.
 */
package com.telsaria.thesis.core.appfolders.validators;

/**
 * Константы с ключами сообщений и акими-ниб коды
 */
public class ValidatorsConstants {
    public static final String EMPTY_SCRIPT_ERROR_MESSAGE_KEY = "emptyScriptError.body";
    public static final String SCRIPT_EXECUTION_COMPILATION_MESSAGE_KEY = "executionScriptError.body";
    public static final String WRONG_SCRIPT_EXECUTION_RESULT_MESSAGE_KEY = "scriptWrongResult.body";
    public static final String VISIBILITY_SCRIPT_NAME = "visibilityScript";
    public static final String QUANTITY_SCRIPT_NAME = "quantityScript";
    public static final String CARD_SELECT_SCRIPT_NAME = "cardSelectScript";
}
