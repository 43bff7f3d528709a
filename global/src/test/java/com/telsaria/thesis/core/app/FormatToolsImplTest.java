/*
 * Checks how FormatToolsImpl addresses a user and builds a mail link. The user helper fills a bare
 * TsUser with a login, names and e-mail, and each test compares the formatter's output for a
 * Russian and an English locale.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.TsUser;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FormatToolsImplTest {

    /**
     * Made from the language code alone, which is enough for the formatter's Russian branch.
     */
    private static final Locale RU = new Locale("ru");

    private final FormatToolsImpl tools = new FormatToolsImpl();

    private static TsUser user(String login, String name, String firstName, String middleName, String email) {
        TsUser user = new TsUser();
        user.setLogin(login);
        user.setName(name);
        user.setFirstName(firstName);
        user.setMiddleName(middleName);
        user.setEmail(email);
        return user;
    }

    @Test
    void appealByFirstAndMiddleNameInRussianAndByFirstNameOtherwise() {
        // In Russian the appeal is first plus middle name; in English it is the first name alone.
        TsUser user = user("ivanov", "Иванов И.П.", "Иван", "Петрович", null);
        assertEquals("Иван Петрович", tools.formatAppeal(user, RU));
        assertEquals("Иван", tools.formatAppeal(user, Locale.ENGLISH));

        TsUser noMiddleName = user("petrov", "Петров П.", "Пётр", null, null);
        // With no middle name the Russian appeal falls back to the name field as a whole.
        assertEquals("Петров П.", tools.formatAppeal(noMiddleName, RU), "Russian needs both names, else the full name");
    }

    @Test
    void userWithoutNamesIsAddressedByLogin() {
        // Empty name, blank first name and empty e-mail: every form falls back to the login, and
        // formatMailTo gives plain text with no anchor.
        TsUser user = user("jdoe", "", " ", null, "");
        assertEquals("jdoe", tools.formatAppeal(user, RU));
        assertEquals("jdoe", tools.formatAppeal(user, Locale.ENGLISH));
        assertEquals("jdoe", tools.formatMailTo(user, Locale.ENGLISH), "no e-mail: no link");
    }

    @Test
    void mailToLinkCarriesTheEmailAndOfficialName() {
        TsUser user = user("ivanov", "Иванов И.П.", "Иван", "Петрович", "ivanov@example.org");
        assertEquals("<a href=\"mailto:ivanov@example.org\">Иванов И.П.</a>", tools.formatMailTo(user, RU));
        // A null date formats as an empty string, not an error.
        assertEquals("", tools.formatDate(null, RU));
    }
}
