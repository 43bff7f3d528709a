/*
 * Checks how FormatterHelper.localizeErrorMsg turns server error texts into user messages. The
 * language comes from the shared WriterController configuration, set to English before all tests
 * and restored by the one test that changes it.
 */
package com.telsaria.thesis.reminderfx.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FormatterHelperTest {

    private static final String BUNDLE = "com.telsaria.thesis.reminderfx.resources.messages";

    @BeforeAll
    static void english() {
        WriterController.getInstance().getReminderConfig().setLocale("en");
    }

    /**
     * Unquoted CSV values are trimmed, so the padding only aligns the columns. The rows show that
     * a text with a more specific marker, such as failedLogin or Read timed out, gets its own key
     * even though it also contains [401].
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "HTTP 401 Unauthorized: Access denied                                 | webServiceClient_Access_denied",
            "[401] jespa: The account is not found                                | webServiceClient_jespa_account_not_found",
            "[401] jespa: The supplied credentials are invalid                    | webServiceClient_jespa_wrong_credentials",
            "[401] jespa: The referenced account is currently locked out          | webServiceClient_jespa_account_blocked",
            "[401] jespa: NETLOGON failure                                        | webServiceClient_jespa_settings_error",
            "Unauthorized [401]                                                   | webServiceClient_other_401_cause",
            "failedLogin: Unauthorized [401]                                      | webServiceClient_Error_Bad_Login",
            "Read timed out while waiting for [401]                               | webServiceClient_ReadTimeout_Error",
            "Not Found [404]                                                      | webServiceClient_Error_404",
            "Connection refused                                                   | webServiceClient_Error_Msg"})
    void serverAnswersBecomeTheChosenMessages(String serverMessage, String key) {
        // The expected text is read from the English bundle, so the test does not depend on the
        // wording of the translations.
        assertEquals(ResourceBundle.getBundle(BUNDLE, Locale.ENGLISH, new UTF8Control()).getString(key),
                FormatterHelper.localizeErrorMsg(serverMessage));
    }

    @Test
    void aLockedUserMessageIsShownAsTheServerWroteIt() {
        // This text is returned just as it stands.
        String msg = "Login failed: User is blocked since 01.02.2024";
        assertEquals(msg, FormatterHelper.localizeErrorMsg(msg));
    }

    @Test
    void messagesFollowTheConfiguredLanguage() {
        WriterController.getInstance().getReminderConfig().setLocale("ru");
        try {
            assertEquals("Доступ запрещён.", FormatterHelper.localizeErrorMsg("HTTP 401: Access denied"));
        } finally {
            // Restores English for the other tests, which share the singleton's locale.
            WriterController.getInstance().getReminderConfig().setLocale("en");
        }
    }
}
